/*
 * Builds one landscape page with a measurement body covering both the pre and post phases of a
 * spirometry recording. The constructor adds the no-leads group, the supports methods filter by
 * recording type, lead group and data, and attach adds the page from createPage. The data check is
 * the broadest of these formats: any single FVC, SVC or MVV value from either phase qualifies.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.report.component.MeasurementBody;
import ch.schiller.recording.spiro.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_PRE_POST_MEASUREMENTS_1PAGE
    extends AbstractSpiroReportFormat
{
	public static final String KEY = "PRE_POST_MEASUREMENTS_1PAGE";

	public Report_PRE_POST_MEASUREMENTS_1PAGE()
    {
		super( KEY);
		
		// This is the only group registered, so supportsLeadGroup accepts it and rejects any group
		// missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_PRE_POST_MEASUREMENTS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// attach does not check supportsReportData before building the page.
		context.addPage( createPage( reportData));
	}

	@Override
	public boolean supportsRecordingType(
		final ERecordingType recordingType)
	{
		return (recordingType == ERecordingType.Spirometry);
	}

	@Override
	public boolean supportsLeadGroup(
		final ELeadGroup leadGroup)
	{
		// A null group is rejected before the lookup.
		if (leadGroup == null)
		{
			return false;
		}

		return this.supportedLeadGroups.contains( leadGroup);
	}

	@Override
	public boolean supportsReportData(
		final ReportData reportData)
	{
		// The cast throws ClassCastException unless the recording data is an ISpiroReportModel.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// There are six checks, pre then post, and the first present value ends the evaluation.
		// For example, a recording with only post MVV fails the first five and passes the last, so
		// the result is true. Only when all six are absent does the method return false.
		return reportModel.getPreFVC().isPresent()
			|| reportModel.getPreSVC().isPresent()
			|| reportModel.getPreMVV().isPresent()
			|| reportModel.getPostFVC().isPresent()
			|| reportModel.getPostSVC().isPresent()
			|| reportModel.getPostMVV().isPresent();
	}

	/*
	 * private
	 */

	private ReportPage createPage(
		final ReportData reportData)
	{
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		final List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
		fragments.addAll( getGeneralFragments( reportData));
		fragments.add( new MeasurementHeader( reportData.getReportConfig(), reportModel.getEventList()));
		// PrePost makes the measurement body cover both phases.
		fragments.add( new MeasurementBody( reportData.getReportConfig(), ESpirometryDataType.PrePost));
		// The watermark is appended after the body, as the last fragment.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

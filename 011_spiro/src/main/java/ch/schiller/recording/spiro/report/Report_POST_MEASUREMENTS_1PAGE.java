/*
 * Builds one landscape page with a post-phase measurement body for a spirometry recording. The
 * constructor adds the no-leads group, the supports methods filter by recording type, lead group
 * and data, and attach adds the page assembled by createPage. Unlike the single-test formats, this
 * one applies when any of the post FVC, SVC or MVV values exists.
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

public class Report_POST_MEASUREMENTS_1PAGE
    extends AbstractSpiroReportFormat
{
	public static final String KEY = "POST_MEASUREMENTS_1PAGE";

	public Report_POST_MEASUREMENTS_1PAGE()
    {
		super( KEY);
		
		// The only group registered here; supportsLeadGroup accepts it and rejects any group
		// missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_POST_MEASUREMENTS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// The page is built and added without checking supportsReportData.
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
		// A null group never matches.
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
		// The cast throws ClassCastException if the recording data is of another type.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// The checks stop at the first present value. For example, with no post FVC but a post
		// SVC, the result is true without looking at MVV. Pre-phase values are never consulted.
		return reportModel.getPostFVC().isPresent()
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
		// MeasurementBody rather than a single-test body, limited to Post data.
		fragments.add( new MeasurementBody( reportData.getReportConfig(), ESpirometryDataType.Post));
		// Appended last, after the header and body.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

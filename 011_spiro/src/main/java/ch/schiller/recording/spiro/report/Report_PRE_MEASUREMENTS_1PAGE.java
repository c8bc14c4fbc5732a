/*
 * Builds one landscape page with a pre-phase measurement body for a spirometry recording. The
 * constructor registers the no-leads group, the supports methods decide whether the format
 * applies, and attach adds the single page that createPage composes. The format applies when any
 * of the pre FVC, SVC or MVV values is present.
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

public class Report_PRE_MEASUREMENTS_1PAGE 
	extends AbstractSpiroReportFormat
{
	public static final String KEY = "PRE_MEASUREMENTS_1PAGE";

	public Report_PRE_MEASUREMENTS_1PAGE()
    {
		super( KEY);
		
		// No other group is added here, so supportsLeadGroup accepts the no-leads group and
		// rejects any group missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_PRE_MEASUREMENTS_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// No data check happens here; the page is built whether or not supportsReportData would
		// pass.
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
		// A null group returns false.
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
		// A non-spiro recording model makes this cast throw ClassCastException.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// Any one pre test is enough. For example, if pre FVC and pre SVC are absent but pre MVV
		// is present, the result is true. Post values do not count, even if all of them exist.
		return reportModel.getPreFVC().isPresent()
			|| reportModel.getPreSVC().isPresent()
			|| reportModel.getPreMVV().isPresent();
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
		// Pre limits the measurement body to pre-phase data.
		fragments.add( new MeasurementBody( reportData.getReportConfig(), ESpirometryDataType.Pre));
		// The watermark is the final fragment in the list.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

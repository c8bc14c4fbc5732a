/*
 * Builds one landscape page that shows MVV for both the pre and post phases of a spirometry
 * recording. The constructor registers the no-leads group, the supports methods filter candidates,
 * and attach adds the single page from createPage. The format is accepted when either phase has an
 * MVV value, so the body may have to draw a page with one phase missing.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.report.component.MVVBody;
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

public class Report_MVV_PRE_POST_1PAGE
    extends AbstractSpiroReportFormat
{
	public static final String KEY = "MVV_PRE_POST_1PAGE";

	public Report_MVV_PRE_POST_1PAGE()
    {
		super( KEY);
		
		// Adding only the no-leads group makes supportsLeadGroup accept that group and reject any
		// group missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_MVV_PRE_POST_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// attach adds exactly one page and does not check the data itself.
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
		// A null group yields false.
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
		// The cast throws ClassCastException for recording data that is not an ISpiroReportModel.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// Either phase is enough. For example, with pre MVV absent and post MVV present, the first
		// test is false, the second is true, and the result is true. Only when both are absent is
		// the result false.
		return reportModel.getPreMVV().isPresent()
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
		// PrePost asks the MVV body for both phases on one page.
		fragments.add( new MVVBody( reportData.getReportConfig(), ESpirometryDataType.PrePost));
		// The watermark is appended after the body, as the last fragment.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

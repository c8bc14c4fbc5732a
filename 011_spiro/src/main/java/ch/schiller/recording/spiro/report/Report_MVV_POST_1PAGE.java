/*
 * Builds one landscape page that shows the post-phase MVV result of a spirometry recording. The
 * constructor registers the no-leads group. The three supports methods decide whether the format
 * fits a recording type, a lead group and a data set. attach then adds the single page that
 * createPage assembles. Whether the format is offered depends only on a post MVV value being
 * present.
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

public class Report_MVV_POST_1PAGE
    extends AbstractSpiroReportFormat
{
	public static final String KEY = "MVV_POST_1PAGE";

	public Report_MVV_POST_1PAGE()
    {
		super( KEY);
		
		// This is the only group added here, so supportLeadGroup can accept it, and any group
		// missing from the inherited set is rejected.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_MVV_POST_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// attach does not check supportsReportData itself, so the page is built from whatever data
		// it is given.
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
		// A null group returns false before the set is queried.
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
		// The cast throws ClassCastException if the recording data is not an ISpiroReportModel.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// True only when post MVV is present; a recording with only pre MVV does not qualify.
		return reportModel.getPostMVV().isPresent();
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
		// Post tells the MVV body to draw the post-phase data.
		fragments.add( new MVVBody( reportData.getReportConfig(), ESpirometryDataType.Post));
		// The watermark is added last, after the general, header and body fragments.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

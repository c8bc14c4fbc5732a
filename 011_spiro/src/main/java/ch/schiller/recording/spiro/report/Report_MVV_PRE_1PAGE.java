/*
 * Builds one landscape page for the pre-phase MVV result of a spirometry recording. The
 * constructor adds the no-leads group. The supports methods filter by recording type, lead group
 * and data, and attach adds the one page built by createPage. The format applies only when a pre
 * MVV value exists.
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

public class Report_MVV_PRE_1PAGE
    extends AbstractSpiroReportFormat
{
	public static final String KEY = "MVV_PRE_1PAGE";

	public Report_MVV_PRE_1PAGE()
    {
		super( KEY);
		
		// The no-leads group is the only group added, so supportsLeadGroup returns true for it and
		// false for any group missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_MVV_PRE_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// No data check happens here; the page is assembled whether or not supportsReportData
		// would accept the data.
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
		// A null group is rejected outright instead of being passed to contains.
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
		// The cast fails with ClassCastException when the recording data is not a spiro model.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// Only pre MVV counts, so a recording that holds only post MVV returns false.
		return reportModel.getPreMVV().isPresent();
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
		// Pre restricts the MVV body to pre-phase data.
		fragments.add( new MVVBody( reportData.getReportConfig(), ESpirometryDataType.Pre));
		// The watermark fragment goes at the end of the list handed to ReportPage.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

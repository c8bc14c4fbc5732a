/*
 * Builds one landscape page with the post-phase SVC result and a quality section for a spirometry
 * recording. The constructor adds the no-leads group, the supports methods filter candidates, and
 * attach adds the single page that createPage builds. This page also carries a QualityBody
 * fragment. The format applies only when post SVC is present.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.report.component.MeasurementHeader;
import ch.schiller.recording.spiro.report.component.QualityBody;
import ch.schiller.recording.spiro.report.component.SVCBody;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_SVC_POST_1PAGE 
	extends AbstractSpiroReportFormat
{
	public static final String KEY = "SVC_POST_1PAGE";

	public Report_SVC_POST_1PAGE()
    {
		super( KEY);
		
		// The only group added; any group missing from the inherited set makes supportsLeadGroup
		// return false.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_SVC_POST_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// attach adds the page without checking supportsReportData.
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
		// Null returns false.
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
		// A recording model of another type makes this cast throw ClassCastException.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// Only post SVC is checked, so a recording with pre SVC alone does not qualify.
		return reportModel.getPostSVC().isPresent();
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
		// Post limits the SVC body to post-phase data.
		fragments.add( new SVCBody( reportData.getReportConfig(), ESpirometryDataType.Post));
		// The quality fragment gets Post as its data type together with both SVC step types,
		// Pre_SVC and Post_SVC. In the pre-phase SVC format the two step types are the same and
		// only the data type differs.
		fragments.add( new QualityBody( reportData.getReportConfig(), ESpirometryDataType.Post,
			ESpirometryStepType.Pre_SVC, ESpirometryStepType.Post_SVC));
		// The watermark goes on after the quality fragment, as the last fragment.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

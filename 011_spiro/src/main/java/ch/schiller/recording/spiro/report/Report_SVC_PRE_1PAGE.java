/*
 * Builds one landscape page with the pre-phase SVC result and a quality section for a spirometry
 * recording. The constructor registers the no-leads group, the supports methods decide whether the
 * format applies, and attach adds the single page from createPage. Besides the header and SVC
 * body, the page carries a QualityBody fragment. The format applies only when pre SVC is present.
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

public class Report_SVC_PRE_1PAGE 
	extends AbstractSpiroReportFormat
{
	public static final String KEY = "SVC_PRE_1PAGE";

	public Report_SVC_PRE_1PAGE()
    {
		super( KEY);
		
		// No other group is added, so supportsLeadGroup accepts the no-leads group and rejects any
		// group missing from the inherited set.
		this.supportedLeadGroups.add( ELeadGroup.LeadGroup_NoLeads);
    }

	@Override
	public String getDisplayName(
		final Locale locale)
	{
		return I18N.translate( Report_SVC_PRE_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(
		final IReportContext context,
		final ReportData reportData)
	{
		// The page is built without checking supportsReportData first.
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
		// The cast throws ClassCastException if the recording data is not a spiro model.
		final ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();

		// Only pre SVC matters; post SVC or any other pre test alone gives false.
		return reportModel.getPreSVC().isPresent();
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
		// Pre limits the SVC body to pre-phase data.
		fragments.add( new SVCBody( reportData.getReportConfig(), ESpirometryDataType.Pre));
		// Pre is the data type here, while both Pre_SVC and Post_SVC are passed as step types, the
		// same pair the post-phase SVC format uses.
		fragments.add( new QualityBody( reportData.getReportConfig(), ESpirometryDataType.Pre,
			ESpirometryStepType.Pre_SVC, ESpirometryStepType.Post_SVC));
		// The watermark is added last, after the quality fragment.
		fragments.add( new WatermarkLayer( reportData.getReportConfig()));

		return new ReportPage( EOrientation.LANDSCAPE, fragments);
	}
}

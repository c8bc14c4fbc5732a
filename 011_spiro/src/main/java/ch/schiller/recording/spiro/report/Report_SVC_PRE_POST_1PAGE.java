/*
 * Builds a one-page landscape spirometry report that shows slow vital capacity results before and
 * after. The format is offered only for spirometry recordings and the no-leads lead group. It also
 * requires that at least one of the pre or post SVC steps is present. attach adds exactly one
 * page, built by createPage from the general fragments, a measurement header, an SVC body and a
 * quality body for the Pre_SVC and Post_SVC steps, with the watermark layer appended last.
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

public class Report_SVC_PRE_POST_1PAGE extends AbstractSpiroReportFormat
{
	public static final String KEY = "SVC_PRE_POST_1PAGE";

	public Report_SVC_PRE_POST_1PAGE()
	{
		super(KEY);
		// Registering the no-leads group here is what lets supportsLeadGroup accept it; any other
		// group, and null, is rejected.
		supportedLeadGroups.add(
				ELeadGroup.LeadGroup_NoLeads);
	}

	@Override
	public String getDisplayName(Locale locale)
	{
		return I18N.translate(Report_SVC_PRE_POST_1PAGE.class, getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData)
	{
		context.addPage(
				createPage(reportData));
	}

	@Override
	public boolean supportsRecordingType(ERecordingType recordingType)
	{
		return recordingType == ERecordingType.Spirometry;
	}

	@Override
	public boolean supportsLeadGroup(ELeadGroup leadGroup)
	{
		if (leadGroup == null) {
			return false;
		}
		return supportedLeadGroups.contains(
				leadGroup);
	}

	@Override
	public boolean supportsReportData(ReportData reportData)
	{
		// The cast assumes the recording data is an ISpiroReportModel; any other type throws
		// ClassCastException before either step is checked.
		ISpiroReportModel reportModel = (ISpiroReportModel)reportData.getRecordingData();
		return reportModel.getPreSVC().isPresent() || reportModel.getPostSVC().isPresent();
	}

	private ReportPage createPage(ReportData reportData)
	{
		// The model is needed only for the event list that feeds the measurement header.
		final ISpiroReportModel reportModel = (ISpiroReportModel) reportData.getRecordingData();
		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.addAll(
				getGeneralFragments(
						reportData));
		fragments.add(
				new MeasurementHeader(
						reportData.getReportConfig(),
						reportModel.getEventList()));
		fragments.add(
				new SVCBody(
						reportData.getReportConfig(),
						ESpirometryDataType.PrePost));
		fragments.add(
				new QualityBody(
						reportData.getReportConfig(),
						ESpirometryDataType.PrePost,
						ESpirometryStepType.Pre_SVC,
						ESpirometryStepType.Post_SVC));
		fragments.add(
				new WatermarkLayer(
						reportData.getReportConfig()));
		return new ReportPage(
				EOrientation.LANDSCAPE,
				fragments);
	}

}

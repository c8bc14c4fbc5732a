/*
 * Prints a landscape summary report that lists the events selected from the rhythm recording, 40
 * per page. attach asks the report configuration which events of the recording's event list are
 * selected. It cuts that list into slices of at most 40 and builds one page per slice. Each page
 * carries patient, interpretation and measurement headers above a SummaryBody, which also receives
 * the index of its first line. needsCoverPage asks for a cover page when the interpretation does
 * not fit.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.recording.rhythmecg.report.component.MeasurementHeader;
import ch.schiller.recording.rhythmecg.report.component.SummaryBody;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report format to show simple summary ECG report without trend data, capable to print the Interpretation Statements . Print a given list
 * of events observed from the given rhythm.
 */
public class Report_RECG_SUMMARY_1PAGE extends AbstractRhythmReportFormat {

  /**
   * The key of this report format.
   */
  public static final String KEY = "RECG_SUMMARY_1PAGE";

  /**
   * Events per page; also the step of the running line index handed to each page.
   */
  private static final int NUMBER_OF_LINES = 40;

  /**
   * Creates a new summary report format.
   */
  public Report_RECG_SUMMARY_1PAGE() {
    super(KEY);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
    supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

  }

  public String getDisplayName(final Locale locale) {
    return I18N.translate(Report_RECG_SUMMARY_1PAGE.class, getKey(), locale);
  }

  public void attach(final IReportContext ctx, final ReportData reportData) {
    final IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();

    final List<Event> selectedEvents = reportData.getReportConfig().getSelectedEvents(recordingData.getEventList());

    // With no events the second branch gives 0 / 40 + 1 = 1, so one empty page is still produced.
    // 80 events give exactly 2 pages, and 45 events also give 2.
    final int numberOfPages =
      (selectedEvents.size() > 0 && selectedEvents.size() % NUMBER_OF_LINES == 0) ? selectedEvents.size() / NUMBER_OF_LINES : selectedEvents
        .size() / NUMBER_OF_LINES + 1;
    for (int i = 0; i < numberOfPages; i++) {
      final int from = i * NUMBER_OF_LINES;
      // to is a count, not an end index. For 45 events the second page has from = 40 and to = 45 %
      // 40 = 5, so it gets subList(40, 45).
      final int to = (from + NUMBER_OF_LINES) > selectedEvents.size() ? selectedEvents.size() % NUMBER_OF_LINES : NUMBER_OF_LINES;
      // The line index is the number of events on earlier pages: 0, 40, 80 and so on.
      ctx.addPage(createPage(reportData, selectedEvents.subList(from, from + to), (NUMBER_OF_LINES * i)));
    }
  }

  @Override
  public boolean needsCoverPage(final IGraphicsContext graphicsContext, final ReportData reportData) {
    // A cover page is needed when doesInterpretationFit, called with 7 and 100, reports no fit.
    return !doesInterpretationFit(graphicsContext, reportData, 7, 100);
  }

  private ReportPage createPage(final ReportData reportData, final List<Event> eventsPerPage, final int lineIdx) {

    final List<AbstractReportComponent> reportFragments = new ArrayList<>();

    reportFragments.add(new DefaultHeader(reportData.getReportConfig()));
    reportFragments.add(new PatientRecordingInformation(reportData.getReportConfig()));
    reportFragments.add(new InterpretationHeader(reportData.getReportConfig()));
    reportFragments.add(new MeasurementHeader(reportData.getReportConfig()));
    reportFragments.add(new SummaryBody(reportData.getReportConfig(), eventsPerPage, lineIdx));
    reportFragments.add(new WatermarkLayer(reportData.getReportConfig()));

    return new ReportPage(EOrientation.LANDSCAPE, reportFragments);
  }
}

/*
 * Prints one page of the continuous defibrillator ECG strip as numberOfCurvesPerPage rows of
 * millisPerCurve each, with the impedance curve optionally drawn over the same rows. draw walks
 * the rows, moves a time offset forward by one row each step, and hands each row to drawDefiCurve
 * and drawImpedanceCurve. It then adds the scale, filter, time-range and lead-name labels. When
 * the event list holds matching resuscitation start and end events, each curve is first drawn in a
 * pale color across the whole row and then redrawn in its normal color through a
 * ResuscitationSampleListView. The page number set in the constructor fixes which time window the
 * page shows.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.ETimeScaleFormat;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.ContinuousConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 * Component to print the defbirillator and impedance ecg.
 * </p>
 * 
 */
public final class Continuous1LeadDefi extends AbstractRhythm {

  /**
   * The pale colors are used for the full curve when resuscitation events exist, so the parts that
   * the overlay redraws in the normal color stand out.
   */
  private static final Color DEFI_CURVE_NO_RESUSCITATION = new Color(200, 200, 200);
  private static final Color DEFI_CURVE = Color.BLACK;

  private static final Color IMPEDANCE_CURVE = Color.BLUE;
  private static final Color IMPEDANCE_CURVE_NO_RESUSCITATION = new Color(170, 202, 255);

  private final WaveScale rhythmScale;
  private final WaveScale impedanceScale;

  /**
   * Page 1 starts at time 0, and page p covers (p-1)*numberOfCurvesPerPage*millisPerCurve up to
   * p*numberOfCurvesPerPage*millisPerCurve milliseconds.
   */
  private final int pageNumber;
  private final int numberOfCurvesPerPage;
  private final long millisPerCurve;
  private final boolean drawImpedance;

  /**
   * Create a Continuous1LeadDefi to draw one or two 1-leads.
   */
  public Continuous1LeadDefi(ReportConfig config, WaveScale defiScale, WaveScale impedanceScale,
      int pageNumber, int numberOfCurvesPerPage, long millisPerCurve, boolean drawImpedance) {
    super(config, 270, 175);
    this.rhythmScale = defiScale;
    this.impedanceScale = impedanceScale;
    this.pageNumber = pageNumber;
    this.numberOfCurvesPerPage = numberOfCurvesPerPage;
    this.millisPerCurve = millisPerCurve;
    this.drawImpedance = drawImpedance;
  }

  @Override
  public void draw(IGraphicsContext gfx, ReportData reportData) throws IOException {
    IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
    // Ten units are held back from the height and the rest is split evenly between the rows, e.g.
    // a height of 175 with 3 rows gives 55 per row.
    float leadSectionHeight = (getHeight() - 10) / numberOfCurvesPerPage;
    // Start of this page's window in milliseconds from the recording start, e.g. page 2 with 3
    // rows of 10000 ms starts at 30000, and the loop moves it to 40000 and then 50000 for the next
    // rows.
    long offset = ((pageNumber - 1) * numberOfCurvesPerPage * millisPerCurve);

    for (int curveNumber = 0; curveNumber < numberOfCurvesPerPage; curveNumber++) {
      // The presence checks are needed because drawDefiCurve and drawImpedanceCurve call get() on
      // these Optionals.
      if (recordingData.getDefiSampleData().isPresent()) {
        drawDefiCurve(gfx, recordingData, leadSectionHeight, offset, curveNumber);
      }

      if (drawImpedance && recordingData.getImpedanceSampleData().isPresent()) {
        drawImpedanceCurve(gfx, recordingData, leadSectionHeight, offset, curveNumber);
      }
      offset += millisPerCurve;
    }

    // The scale symbol and filter text are drawn only for the defi curve, and the filter text
    // comes from the defi sample metadata.
    if (recordingData.getDefiSampleData().isPresent()) {
      drawScaleSymbol(gfx, 0, getHeight() / 2f,
          rhythmScale.getMillimeterPerSecond() / 10f, rhythmScale.getYScale());
      drawScaleLabel(gfx, 5, 2, rhythmScale.toDisplayString(getLocale()), DEFI_CURVE);
      drawFilterLabel(gfx, 2,
          recordingData.getDefiSampleData().get().getMetaData().getFilterAsDisplayText(false, getConfig().getLocale()));
    }
    if (drawImpedance && recordingData.getImpedanceSampleData().isPresent()) {
      drawScaleLabel(gfx, 40, 2, impedanceScale.toDisplayString(getLocale()), IMPEDANCE_CURVE);
    }

    // This is the same window the row offsets cover, shown as clock times from the recording
    // start, e.g. page 2 with 3 rows of 10000 ms is labelled from 30000 to 60000 ms.
    long startTime = (pageNumber - 1) * numberOfCurvesPerPage * millisPerCurve;
    long endTime = pageNumber * numberOfCurvesPerPage * millisPerCurve;
    String lowerTime = ETimeScaleFormat.formatMillisecondsAsTime(reportData.getRecording().getStartTime(), startTime);
    String upperTime = ETimeScaleFormat.formatMillisecondsAsTime(reportData.getRecording().getStartTime(), endTime);
    drawContinuousTimeLabel(gfx, lowerTime + " - " + upperTime);
    drawLeadNameLabel(gfx, recordingData, EECGSignal.ECG_DEFI, EECGSignal.DEFI_DELTA_Z1, reportData.getReportConfig().getLocale());
  }

  private void drawDefiCurve(IGraphicsContext gfx, IRescueReportModel recordingData, float leadSectionHeight,
      long offset, int curveNumber) throws IOException {
    ContinuousConfig continuousConfig = new ContinuousConfig(rhythmScale, false, true, true, true);
    continuousConfig.setAmplitudeLimit(leadSectionHeight);
    continuousConfig.setLineColor(
        hasRecuscitationEvents(recordingData.getEventList()) ? DEFI_CURVE_NO_RESUSCITATION : DEFI_CURVE);
    // The y value is the middle of row curveNumber, counted from the top edge, e.g. with height
    // 175 and 55 per row, row 0 gets 142.5 and row 2 gets 32.5.
    drawContinousLead(gfx, PM_MARKER,
        recordingData.getDefiSampleData().get().getSampleList(EECGSignal.ECG_DEFI), recordingData.getEventList(),
        recordingData.getRecording().getStartTime(), offset, offset + millisPerCurve, 15,
        getHeight() - 5 - (curveNumber * leadSectionHeight + leadSectionHeight / 2),
        continuousConfig);

    // The overlay uses the same row window and position as the pale curve, so the resuscitation
    // parts land exactly on top of it.
    if (hasRecuscitationEvents(recordingData.getEventList())) {
      // Draw defi during resuscitation over view
      continuousConfig.setLineColor(DEFI_CURVE);
      drawContinousLead(gfx, PM_MARKER,
          new ResuscitationSampleListView(
              recordingData.getDefiSampleData().get().getSampleList(EECGSignal.ECG_DEFI), recordingData.getEventList()),
          recordingData.getEventList(), recordingData.getRecording().getStartTime(), offset, offset + millisPerCurve,
          15,
          getHeight() - 5 - (curveNumber * leadSectionHeight + leadSectionHeight / 2), continuousConfig);
    }
  }

  private void drawImpedanceCurve(IGraphicsContext gfx, IRescueReportModel recordingData,
      float leadSectionHeight, long offset, int curveNumber) throws IOException {
    ContinuousConfig continuousConfig = new ContinuousConfig(impedanceScale, false, true, true, true);
    continuousConfig.setAmplitudeLimit(leadSectionHeight);
    continuousConfig.setLineColor(
        hasRecuscitationEvents(recordingData.getEventList()) ? IMPEDANCE_CURVE_NO_RESUSCITATION : IMPEDANCE_CURVE);

    drawContinousLead(gfx, NO_MARKER,
        recordingData.getImpedanceSampleData().get().getSampleList(EECGSignal.DEFI_DELTA_Z1), recordingData.getEventList(),
        recordingData.getRecording().getStartTime(), offset, offset + millisPerCurve, 15,
        getHeight() - 5 - (curveNumber * leadSectionHeight + leadSectionHeight / 2),
        continuousConfig);

    // Unlike the defi curve, this overlay is drawn whether or not resuscitation events exist, and
    // it reuses the config after only changing the color.
    continuousConfig.setLineColor(IMPEDANCE_CURVE);
    drawContinousLead(gfx, NO_MARKER,
        new ResuscitationSampleListView(
            recordingData.getImpedanceSampleData().get().getSampleList(EECGSignal.DEFI_DELTA_Z1), recordingData.getEventList()),
        recordingData.getEventList(), recordingData.getRecording().getStartTime(), offset, offset + millisPerCurve, 15,
        getHeight() - 5 - (curveNumber * leadSectionHeight + leadSectionHeight / 2), continuousConfig);
  }

  private void drawLeadNameLabel(IGraphicsContext gfx, IRescueReportModel recordingData, EECGSignal defi, EECGSignal impedance,
      Locale locale) throws IOException {
    gfx.beginText();
    gfx.setNonstrokingColor(DEFI_CURVE);
    gfx.setTextMatrix(getAbsX(), getAbsY());
    gfx.setLeading(9.6f);
    gfx.setFont(IGraphicsContext.EFontType.BOLD, 8);
    gfx.newLineAtOffset(28, getHeight() + 1);
    gfx.showText(defi.getDisplayName(locale));

    // This is the same condition draw uses for the impedance curve, so the label names only the
    // curves that were drawn.
    if (drawImpedance && recordingData.getImpedanceSampleData().isPresent()) {
      gfx.showText(", ");
      gfx.setNonstrokingColor(IMPEDANCE_CURVE);
      gfx.showText(impedance.getDisplayName(locale));
    }
    gfx.endText();
  }

  /**
   * Returns true only with at least one start event and exactly as many end events, e.g. 2 starts
   * and 1 end give false, so the curves keep their normal colors and the defi curve gets no
   * overlay.
   */
  private boolean hasRecuscitationEvents(IEventList eventList) {
    List<Event> startEvents = eventList.getEvents(EEventType.RESUSCITATION_START);
    List<Event> endEvents = eventList.getEvents(EEventType.RESUSCITATION_END);

    return !startEvents.isEmpty() && startEvents.size() == endEvents.size();
  }
}

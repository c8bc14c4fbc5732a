package ch.schiller.recording.rescue.report.component;

import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.recording.rescue.analyze.AedInterval;
import ch.schiller.recording.rescue.analyze.CCInterval;
import ch.schiller.recording.rescue.analyze.ICCCycle;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Draws the colored intervals on the top em 2D ECG curves
 *
 */
public final class ColoredIntervalsLayer extends AbstractRhythm {

  /**
   * One filled band on the curve strip; times are in the same milliseconds as the CC cycles and
   * intervals.
   */
  private static class Rectangle {
    private final Color color;
    private final int startTime;
    private final int endTime;

    public Rectangle(int startTime, int endTime, ECCRectangleType type) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.color = getColor(type);
    }

    public int getStartTime() {
      return startTime;
    }

    public int getEndTime() {
      return endTime;
    }

    public Color getColor() {
      return color;
    }

    /**
     * NoCompression and None have no color, so building a Rectangle with them throws.
     */
    private Color getColor(ECCRectangleType type) {
      switch (type) {
        case Adequate:
          return new Color(238, 245, 226);
        case Inaccurate:
          return new Color(255, 241, 193);
        case Bad:
          return new Color(252, 218, 222);
        case Analysis:
          return new Color(224, 234, 245);
        case ElectrodeDisconnected:
          return new Color(235, 235, 235);
        default:
          throw new IllegalArgumentException("Type not supported:" + type);
      }
    }
  }
  private final int numberOfCurvesPerPage;
  private final long millisPerCurve;
  private long startTime;
  private long endTime;

  /**
   * Draw color intervals on the 2D ecg curves (one page).
   * 
   * @param config report config
   * @param width width of the component
   * @param height height of the component
   * @param pageNumber number of the page in the defibrillator continuous strip (starting with 1)
   * @param numberOfCurvesPerPage number of 2D curves on one page
   * @param millisPerCurve number of milliseconds of one curve
   */
  public ColoredIntervalsLayer(ReportConfig config, float width, float height, int pageNumber,
      int numberOfCurvesPerPage, long millisPerCurve) {
    super(config, 0, 0, width, height);

    this.numberOfCurvesPerPage = numberOfCurvesPerPage;
    this.millisPerCurve = millisPerCurve;

    // Both terms are promoted to long. Example: 3 curves of 10000 ms give a page span of 30000 ms,
    // so page 2 covers 30000 to 60000.
    long distanceBetweenStartStop = numberOfCurvesPerPage * millisPerCurve;
    startTime = (pageNumber - 1) * distanceBetweenStartStop;
    endTime = startTime + distanceBetweenStartStop;
  }

  /**
   * Draw color intervals for one defibrillator event.
   * 
   * @param config report config
   * @param absX x of the position where this component should be drawn
   * @param absY y of the position where this component should be drawn (up-left corner)
   * @param width width of the component
   * @param height height of the component
   * @param selectedEvent draw color intervals for this event
   * @param millisPerCurve number of milliseconds of one curve
   */
  public ColoredIntervalsLayer(ReportConfig config, float absX, float absY, float width, float height,
      Event selectedEvent, long millisPerCurve) {
    super(config, absX, absY, width, height);

    this.numberOfCurvesPerPage = 1;
    this.millisPerCurve = millisPerCurve;

    // This is a window of one curve centered on the event. Example: a timestamp of 20000 with
    // 10000 ms per curve gives 15000 to 25000. The start may be negative until draw clamps it.
    startTime = selectedEvent.getTimestamp() - (millisPerCurve / 2);
    endTime = selectedEvent.getTimestamp() + (millisPerCurve / 2);
  }

  @Override
  public void draw(IGraphicsContext gfx, ReportData reportData) throws IOException {
    IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
    // The length comes from the defi sample data, or from the filtered rhythm list when there is none.
    final IImmutableSampleList2D waves = recordingData.getDefiSampleData().orElse(recordingData.getFilteredRhythmSampleList());
    SamplingFrequency samplingFrequency = waves.getMetaData().getSamplingFrequency();

    int rhithmLength = (int) samplingFrequency.getMillisecondsForSamples(
        waves.getSampleCount());

    // The clamped values are written back to the fields, so later calls to drawRectangles and draw
    // use the trimmed window.
    startTime = Math.max(0, startTime);
    endTime = Math.min(rhithmLength, endTime);

    List<Rectangle> rectangles = new ArrayList<>();
    for (ICCCycle cycle : recordingData.getCCIntervention().getCCCycles()) {
      // Only cycles that overlap the window are used. Their intervals can still reach past it and
      // are clipped in drawRectangles.
      if (cycle.getStartTime() < endTime && cycle.getEndTime() > startTime) {
        Optional<AedInterval> analyzeInterval = cycle.getAnalyzeInterval();
        if (analyzeInterval.isPresent()) {
          rectangles.add(new Rectangle(analyzeInterval.get().getStartTime(),
              analyzeInterval.get().getEndTime(), ECCRectangleType.Analysis));
        }

        for (CCInterval interval : cycle.getCCIntervals()) {
          if (interval.isAdequateCC()) {
            rectangles.add(
                new Rectangle(interval.getStartTime(), interval.getEndTime(), ECCRectangleType.Adequate));
          } else if (interval.isInaccurateCC()) {
            rectangles.add(
                new Rectangle(interval.getStartTime(), interval.getEndTime(), ECCRectangleType.Inaccurate));
          } else if (interval.isBadCC()) {
            rectangles.add(
                new Rectangle(interval.getStartTime(), interval.getEndTime(), ECCRectangleType.Bad));
          } else {
            // A single unclassified interval aborts drawing for the whole page.
            throw new IllegalStateException("CC interval must adequate, inaccurate or bad");
          }
        }

        for (AedInterval interval : cycle.getElectrodeDisconnectedIntervals()) {
          rectangles.add(new Rectangle(interval.getStartTime(), interval.getEndTime(),
              ECCRectangleType.ElectrodeDisconnected));
        }
      }
    }
    drawRectangles(gfx, rectangles);
  }

  private void drawRectangles(IGraphicsContext gfx, List<Rectangle> rectangles) throws IOException {
    for (Rectangle rectangle : rectangles) {
      if (rectangle.getStartTime() < endTime && rectangle.getEndTime() > startTime) {
        // The rectangle is clipped to the window and shifted to window-relative time. Example:
        // with a window starting at 30000, a rectangle from 28000 to 33000 becomes 0 to 3000.
        int relStartTime = (int) (Math.max(startTime, rectangle.getStartTime()) - startTime);
        int relEndTime = (int) (Math.min(endTime, rectangle.getEndTime()) - startTime);
        int duration = relEndTime - relStartTime;

        // Example with 10000 ms per curve: relative time 23000 is on curve 2, starting 3000 ms
        // into it.
        int lineIndex = getLineIndex(relStartTime);
        float x = (relStartTime % millisPerCurve) * getMmPerMs();
        float pixelsToDraw = duration * getMmPerMs();

        // A rectangle longer than the rest of the curve wraps onto the next curves. After the
        // first segment, each segment starts at the left edge.
        while (pixelsToDraw > 0) {
          float availablePixels = getWidth() - 20 - x;
          float width = Math.min(pixelsToDraw, availablePixels);
          float y = getHeight() - lineIndex * getLineHeight();
          gfx.setNonstrokingColor(rectangle.getColor());
          // 15 units of left margin plus the 20 units removed from the width keep bands inside the
          // curve area.
          gfx.addRect(getAbsX() + 10 + 5 + x, getAbsY() - getLineHeight() - 5 + y, width, getLineHeight());
          gfx.fill();
          x = 0;
          pixelsToDraw -= width;
          lineIndex++;
        }
      }
    }
  }

  private float getMmPerMs() {
    // 20 units of width are not used by curves. Example: a width of 270 and 10000 ms give 0.025
    // per ms.
    return (getWidth() - 20) / (float) millisPerCurve;
  }

  private float getLineHeight() {
    // 5 pixel ecg mark, ecg mark 10 pixel high
    float curveAreaHeight = getHeight() - 10;
    // This matches leadSectionHeight in Continuous1LeadDefi, so bands line up with the drawn
    // curves.
    return curveAreaHeight / numberOfCurvesPerPage;
  }

  private int getLineIndex(int time) {
    return (int) (time / millisPerCurve);
  }
}

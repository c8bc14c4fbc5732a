package ch.schiller.recording.exercise.report.component.chart;

import java.awt.Color;

/**
 * Data class to store background modification for a chart interval. Interval is specified by a start and end time with a given
 * background step color.
 */
public final class ChartStepBackground {

   /**
    * The times are in x-axis units. SummaryChart multiplies them by xScale. There is no check that
    * startTime is not after endTime.
    */
   private final int startTime;
   private final int endTime;
   private final Color stepColor;

   public ChartStepBackground(int startTime, int endTime, Color stepColor) {
      this.startTime = startTime;
      this.endTime = endTime;
      this.stepColor = stepColor;
   }

   public int getStartTime() {
      return startTime;
   }

   public int getEndTime() {
      return endTime;
   }

   public Color getStepColor() {
      return stepColor;
   }

}

/*
 * Holds the ST amplitude and ST slope sample curves for an ST chart, plus the background sections
 * from AbstractChartData; both curves stay null until their setters are called.
 */
package ch.schiller.recording.exercise.report.component.chart;

import ch.schiller.reporting.component.chart.SampleCurve;

public final class ChartSTData extends AbstractChartData {

   private SampleCurve stAmplitude;
   private SampleCurve stSlopeCurve;

   public SampleCurve getStAmplitude() {
      return stAmplitude;
   }

   public void setStAmplitude(SampleCurve stAmplitude) {
      this.stAmplitude = stAmplitude;
   }

   public SampleCurve getStSlopeCurve() {
      return stSlopeCurve;
   }

   public void setStSlopeCurve(SampleCurve stSlopeCurve) {
      this.stSlopeCurve = stSlopeCurve;
   }

}

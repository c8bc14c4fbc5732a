/*
 * Draws the live volume-over-time trace on this layer's canvas. Each sample's index, shifted by
 * sampleOffset, becomes a time in seconds and its SPIRO_VOLUME value becomes a volume; both are
 * mapped to display coordinates and joined into one stroked path.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;

public final class OnlineVtLayer extends AbstractSpirometryLayer {

   public OnlineVtLayer(final NumberAxis xAxis, final NumberAxis yAxis) {
      super(xAxis, yAxis);
   }

   public void draw(final ISampleList2D data, final int sampleOffset) {
      int volumeSignalIdx = data.getMetaData().getSignalIdx(EECGSignal.SPIRO_VOLUME);
      Resolution volumeResolution = data.getMetaData().getSignalMetaData(volumeSignalIdx).getResolution();

      GraphicsContext context = getGraphicsContext2D();
      // save/restore keeps the stroke settings applied by updateStroke from carrying over to later
      // drawing on this context, even if drawing throws.
      context.save();
      try {
         updateStroke();
         context.beginPath();

         boolean firstSample = true;
         int max = data.getSampleCount();
         for (int sampleIdx = 0; sampleIdx < max; sampleIdx++) {

            // toNanos returns a long, so the product is computed in long arithmetic. For example,
            // a 2 ms sample duration is 2,000,000 ns, so global sample 250 maps to 0.5 s.
            double timeInSeconds = ((sampleOffset + sampleIdx) * data.getMetaData().getSamplingFrequency().getSampleDuration().toNanos()) / 1000000000.0;
            double volume = volumeResolution.convertDoubleToResolution(data.getValue(sampleIdx, volumeSignalIdx), Resolution.ONE);
            double x = getXDisplayPosition(timeInSeconds);
            double y = yAxis.getDisplayPosition(volume);

            if (firstSample) {
               context.moveTo(x, y);
               firstSample = false;
            } else {
               context.lineTo(x, y);
            }
         }
         context.stroke();

      } finally {
         context.restore();
      }
   }

   private double getXDisplayPosition(final double timeInSeconds) {
      return ((timeInSeconds - xAxis.getLowerBound())) * xAxis.getScale();
   }

}

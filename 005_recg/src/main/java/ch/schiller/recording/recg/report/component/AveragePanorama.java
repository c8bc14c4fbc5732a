/*
 * Draws averaged beats in one row across the full width, above three user-selected rhythm strips.
 * draw reads the first average list and the first filtered rhythm list from the resting ECG model.
 * drawAverages splits the width into equal columns, one per entry of the signals list, and
 * drawAverageLeadCentered trims each average to the middle part that fits its column. The rhythm
 * leads come from the config's three selected rhythm settings and are stacked below a fixed top.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractRhythm;
import ch.schiller.reporting.component.RhythmConfig;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

public final class AveragePanorama extends AbstractRhythm
{
   /**
    * Together 130 units: a 32.5 strip for the averages and 97.5 for three rhythm rows of 32.5
    * each.
    */
   private static final float       AVERAGE_AREA_HEIGHT = 32.5f;
   private static final float       RHYTHM_AREA_HEIGHT  = 97.5f;

   private final WaveScale          averageScale;
   private final WaveScale          rhythmScale;
   private final List<ISignal>      signals;

   public AveragePanorama(final ReportConfig config, final WaveScale averageScale, final WaveScale rhythmScale, final List<ISignal> signals)
   {
      super(config);
      this.averageScale = averageScale;
      this.rhythmScale = rhythmScale;
      this.signals = signals;
   }

   @Override
   public void draw(final IGraphicsContext content, final ReportData reportData) throws IOException
   {
      final IRestingEcgReportModel restingEcgData = (IRestingEcgReportModel) reportData.getRecordingData();
      drawAverages(content, restingEcgData.getAverage10sSampleList(0));
      drawScaleSymbol(content, 0, 120, this.averageScale.getMillimeterPerSecond() / 10f, this.averageScale.getYScale());
      drawScaleLabel(content, 5, 110, this.averageScale.toDisplayString(getLocale()));

      drawRhythms(content, restingEcgData.getFilteredRhythm10sSampleList(0));
      // 53.75 is the centre of the middle rhythm row, 102.5 - 32.5 - 16.25.
      drawScaleSymbol(content, 0, 53.75f, this.rhythmScale.getMillimeterPerSecond() / 10f, this.rhythmScale.getYScale());
      drawScaleLabel(content, 5, 2, this.rhythmScale.toDisplayString(getLocale()));
      drawFilterLabel(content, 2, restingEcgData.getFilteredRhythm10sSampleList(0).getMetaData().getFilterAsDisplayText(false, getConfig().getLocale()));

      drawCategoryLabel(content, restingEcgData.getRecording().getCategory());
   }

   private void drawAverages(final IGraphicsContext content, final IImmutableSampleList2D averageSamples) throws IOException
   {
      final float hgap = 1f;
      // The width minus 5 on each side and the gaps between columns is split evenly. A width of
      // 190 with 12 signals gives (190 - 10 - 11) / 12 ≈ 14.08 per column. An empty signals list
      // draws nothing because the loop does not run.
      final float columnWidth = (getWidth() - 5 - 5 - ((this.signals.size() - 1) * hgap)) / this.signals.size();
      for (int signalIdx = 0; signalIdx < this.signals.size(); signalIdx++)
      {
         final float x = 5 + ((columnWidth + hgap) * signalIdx);
         // All averages share one baseline: the middle of the 32.5 strip, below the 5-unit top
         // margin.
         final float y = getHeight() - 5 - (AVERAGE_AREA_HEIGHT / 2);
         drawAverageLeadCentered(content, averageSamples.getSampleList(this.signals.get(signalIdx)), x, y, columnWidth, new RhythmConfig(this.averageScale));
      }
   }

   private void drawAverageLeadCentered(final IGraphicsContext content, final ISampleList samples, final float x, final float y, final float width,
      final RhythmConfig config) throws IOException
   {
      // The width divided by millimetres per second gives the visible time; a width of 15 at 50
      // mm/s gives 300 ms. The sampling frequency then turns that time into a sample count.
      final long maxSamplesToDisplay = samples.getSignalMetaData().getSamplingFrequency()
         .getSamplesForMilliseconds((long) (width * 1000f / this.averageScale.getMillimeterPerSecond()));
      // The fraction to drop from each end so the shown window is centred. 600 samples with a
      // 150-sample window give (600 - 150) / 2 / 600 = 0.375, so 0.375 to 0.625 is drawn. A list
      // shorter than the window gives a negative value, which is clamped to 0 so the whole beat is
      // drawn.
      final float cutoff = Math.max(0, (samples.getSampleCount() - maxSamplesToDisplay) / 2f / samples.getSampleCount());
      drawLeadWithLabelAndMarkers(content, AVERAGE_MARKER, samples, cutoff, (1f - cutoff), x, y, config);
   }

   private void drawRhythms(final IGraphicsContext content, final IImmutableSampleList2D rhythmSamples) throws IOException
   {
      // Three equal rows of 32.5 below a top at 102.5, centred at 86.25, 53.75 and 21.25.
      final float leadSectionHeight = ((RHYTHM_AREA_HEIGHT / 3));

      drawLeadWithLabelAndMarkers(content, PM_MARKER, getSampleList(rhythmSamples, getConfig().getSelectedRhythm1()), 0, 1, 10,
         (102.5f) - ((0 * leadSectionHeight) + (leadSectionHeight / 2)), new RhythmConfig(this.rhythmScale));
      drawLeadWithLabelAndMarkers(content, PM_MARKER, getSampleList(rhythmSamples, getConfig().getSelectedRhythm2()), 0, 1, 10,
         (102.5f) - ((1 * leadSectionHeight) + (leadSectionHeight / 2)), new RhythmConfig(this.rhythmScale));
      drawLeadWithLabelAndMarkers(content, PM_MARKER, getSampleList(rhythmSamples, getConfig().getSelectedRhythm3()), 0, 1, 10,
         (102.5f) - ((2 * leadSectionHeight) + (leadSectionHeight / 2)), new RhythmConfig(this.rhythmScale));
   }

}

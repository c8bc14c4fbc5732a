/*
 * Draws averaged beats in a grid of two rows and six columns, above two user-selected rhythm
 * strips. draw converts the signal count to a lead group, which drawAverages accepts only for 9 or
 * 12 leads. drawAverages then places each average in its grid cell, and drawAverageLeadCentered
 * trims it to the centre of its column. The rhythm leads come from the config's first two selected
 * rhythm settings. Scale symbols, scale labels, the filter label and the category label are added
 * around them.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.ecg.ELeadGroup;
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

public final class AverageWide extends AbstractRhythm
{
   /**
    * Each area holds two rows of 32.5 units.
    */
   private static final float       AVERAGE_AREA_HEIGHT = 65;
   private static final float       RHYTHM_AREA_HEIGHT  = 65;

   private final WaveScale          averageScale;
   private final WaveScale          rhythmScale;
   private final List<ISignal>      signals;

   public AverageWide(final ReportConfig config, final WaveScale averageScale, final WaveScale rhythmScale, final List<ISignal> signals)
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

      // Any lead group other than 9 or 12 makes drawAverages throw IllegalArgumentException before
      // any part of this component is drawn.
      drawAverages(content, restingEcgData.getAverage10sSampleList(0), ELeadGroup.fromNumberOfLeads(this.signals.size()));
      // height - 5 - 32.5 is the border between the two average rows, so the symbol sits level
      // with the middle of the grid.
      drawScaleSymbol(content, 0, getHeight() - 5 - 32.5f, this.averageScale.getMillimeterPerSecond() / 10f, this.averageScale.getYScale());
      drawScaleLabel(content, 5, 77, this.averageScale.toDisplayString(getLocale()));

      drawRhythms(content, restingEcgData.getFilteredRhythm10sSampleList(0));
      // 37.5 is the border between the two rhythm rows: 70 - 32.5.
      drawScaleSymbol(content, 0, 37.5f, this.rhythmScale.getMillimeterPerSecond() / 10f, this.rhythmScale.getYScale());
      drawScaleLabel(content, 5, 2, this.rhythmScale.toDisplayString(getLocale()));
      drawFilterLabel(content, 2, restingEcgData.getFilteredRhythm10sSampleList(0).getMetaData().getFilterAsDisplayText(false, getConfig().getLocale()));

      drawCategoryLabel(content, restingEcgData.getRecording().getCategory());
   }

   private void drawAverages(final IGraphicsContext content, final IImmutableSampleList2D averageSamples, final ELeadGroup leadGroup) throws IOException
   {
      // We currently support 9 and 12 leads only
      if (leadGroup != ELeadGroup.LeadGroup_09 && leadGroup != ELeadGroup.LeadGroup_12)
         throw new IllegalArgumentException("Only 9 and 12 leads are supported"); //$NON-NLS-1$

      // One config is shared by all average cells because they all use the same scale.
      final RhythmConfig config = new RhythmConfig(this.averageScale);
      final float leadSectionHeight = (AVERAGE_AREA_HEIGHT / 2f);
      final float hgap = 2;
      // The width minus 10 on each side and five 2-unit gaps is split over six columns; a width of
      // 190 gives (190 - 20 - 10) / 6 ≈ 26.67.
      final float columnWidth = (getWidth() - 10 - 10 - (5 * hgap)) / 6;
      for (int rowIdx = 0; rowIdx < 2; rowIdx++)
      {
         for (int colIdx = 0; colIdx < 6; colIdx++)
         {
            // Signals fill the grid row by row, so index 7 is row 1, column 1. With 9 leads the
            // second row holds only three cells, and entries past the twelfth are never drawn.
            final int signalIdx = (rowIdx * 6) + colIdx;
            if (signalIdx < this.signals.size())
            {
               final float x = 10 + ((columnWidth + hgap) * colIdx);
               // Row centres lie 16.25 and 48.75 below the 5-unit top margin.
               final float y = (getHeight() - 5 - ((rowIdx * leadSectionHeight) + (leadSectionHeight / 2)));
               drawAverageLeadCentered(content, averageSamples.getSampleList(this.signals.get(signalIdx)), x, y, columnWidth, config);
            }
         }
      }
   }

   private void drawAverageLeadCentered(final IGraphicsContext content, final ISampleList samples, final float x, final float y, final float width,
      final RhythmConfig config) throws IOException
   {
      // Uses the same centring as AveragePanorama. The column width at the average scale's speed
      // gives the visible time and sample count. The cutoff then removes an equal fraction from
      // each end, clamped at 0 when the beat is shorter than the column.
      final long maxSamplesToDisplay = samples.getSignalMetaData().getSamplingFrequency()
         .getSamplesForMilliseconds((long) (width * 1000f / this.averageScale.getMillimeterPerSecond()));
      final float cutoff = Math.max(0, (samples.getSampleCount() - maxSamplesToDisplay) / 2f / samples.getSampleCount());
      drawLeadWithLabelAndMarkers(content, AVERAGE_MARKER, samples, cutoff, (1f - cutoff), x, y, config);
   }

   private void drawRhythms(final IGraphicsContext content, final IImmutableSampleList2D rhythmSamples) throws IOException
   {
      // Two rhythm rows of 32.5 below a top at 70, centred at 53.75 and 21.25.
      final float leadSectionHeight = ((RHYTHM_AREA_HEIGHT / 2));

      drawLeadWithLabelAndMarkers(content, PM_MARKER, getSampleList(rhythmSamples, getConfig().getSelectedRhythm1()), 0, 1, 10,
         (70) - ((0 * leadSectionHeight) + (leadSectionHeight / 2)), new RhythmConfig(this.rhythmScale));
      drawLeadWithLabelAndMarkers(content, PM_MARKER, getSampleList(rhythmSamples, getConfig().getSelectedRhythm2()), 0, 1, 10,
         (70) - ((1 * leadSectionHeight) + (leadSectionHeight / 2)), new RhythmConfig(this.rhythmScale));
   }

}

/*
 * Draws a page section with averaged beats on the left and fixed rhythm strips on the right. draw
 * reads the first average list and the first filtered rhythm list from the resting ECG model. It
 * lays the averages out in a two-column lead grid and stacks up to six rhythm leads at x 140.
 * Scale symbols, scale labels, the filter label and the category label are added around them.
 */
package ch.schiller.recording.recg.report.component;

import ch.schiller.ecg.LeadSetLayout;
import ch.schiller.ecg.LeadSetLayouts;
import ch.schiller.ecg.data.EECGSignal;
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

public final class AverageH1Format extends AbstractRhythm
{
   /**
    * Six rhythm rows in this fixed order; each lead's index also fixes its vertical slot.
    */
   private static final EECGSignal  RHYTHM_SIGNALS[] = { EECGSignal.ECG_II, EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6,};

   private final WaveScale          averageScale;
   private final WaveScale          rhythmScale;

   public AverageH1Format(final ReportConfig config, final WaveScale averageScale, final WaveScale rhythmScale)
   {
      super(config);
      this.averageScale = averageScale;
      this.rhythmScale = rhythmScale;
   }

   @Override
   public void draw(final IGraphicsContext content, final ReportData reportData) throws IOException
   {
      // The recording data must be a resting ECG model, or this cast throws ClassCastException.
      final IRestingEcgReportModel restingEcgData = (IRestingEcgReportModel) reportData.getRecordingData();
      // Two columns in the configured lead order, with the row count taken from the lead
      // configuration.
      final LeadSetLayout layout = LeadSetLayouts
         .layoutByColumnCount(reportData.getRecordingData().getLeadConfiguration(), getConfig().getLeadOrder(), 2);
      drawAverages(content, restingEcgData.getAverage10sSampleList(0), layout);
      drawScaleSymbol(content, 0, getHeight() / 2, this.averageScale.getMillimeterPerSecond() / 10f, this.averageScale.getYScale());
      drawScaleLabel(content, 5, 2, this.averageScale.toDisplayString(getLocale()));

      drawRhythms(content, restingEcgData.getFilteredRhythm10sSampleList(0));
      drawScaleSymbol(content, 135, getHeight() / 2, this.rhythmScale.getMillimeterPerSecond() / 10f, this.rhythmScale.getYScale());
      drawScaleLabel(content, 135, 2, this.rhythmScale.toDisplayString(getLocale()));
      drawFilterLabel(content, 2, restingEcgData.getFilteredRhythm10sSampleList(0).getMetaData().getFilterAsDisplayText(false, getConfig().getLocale()));

      drawCategoryLabel(content, restingEcgData.getRecording().getCategory());
   }

   private void drawAverages(final IGraphicsContext content, final IImmutableSampleList2D averageSamples, final LeadSetLayout layout) throws IOException
   {
      // Rows share the height minus 5 units of margin at top and bottom. A height of 130 with 6
      // rows gives 20 per row, and row 0 is centred at 130 - 5 - 10 = 115.
      final float leadSectionHeight = ((getHeight() - 5 - 5) / layout.getRowCount());
      for (int rowIdx = 0; rowIdx < layout.getRowCount(); rowIdx++)
      {
         for (int colIdx = 0; colIdx < layout.getColumnCount(); colIdx++)
         {
            final ISampleList leadSamples = averageSamples.getSampleList(layout.getSignal(colIdx, rowIdx));
            // Columns start 10 units in and sit 60 apart, so the second column begins at 70.
            final float x = 10 + (colIdx * 60);
            final float y = getHeight() - 5 - ((rowIdx * leadSectionHeight) + (leadSectionHeight / 2));
            // The 0 and 1 range arguments draw the full sample list, whereas the centring code in
            // the other components passes a cutoff and 1 - cutoff.
            drawLeadWithLabelAndMarkers(content, AVERAGE_MARKER, leadSamples, 0, 1, x, y, new RhythmConfig(this.averageScale));
         }
      }
   }

   private void drawRhythms(final IGraphicsContext content, final IImmutableSampleList2D rhythmSamples) throws IOException
   {
      // Always divides the height into six slots, one per RHYTHM_SIGNALS entry, however many of
      // those leads are present.
      final float leadSectionHeight = ((getHeight() - 5 - 5) / 6f);
      // Fixed rhythm leads, each drawn only if the recording contains it
      for (int rowIdx = 0; rowIdx < RHYTHM_SIGNALS.length; rowIdx++)
      {
         // A lead missing from the recording leaves its slot blank rather than moving the lower
         // leads up.
         if (rhythmSamples.getMetaData().containsSignal(RHYTHM_SIGNALS[rowIdx]))
         {
            final ISampleList leadSamples = rhythmSamples.getSampleList(RHYTHM_SIGNALS[rowIdx]);
            final float y = getHeight() - 5 - ((rowIdx * leadSectionHeight) + (leadSectionHeight / 2));
            // Starts at x 140, just right of the rhythm scale symbol drawn at 135.
            drawLeadWithLabelAndMarkers(content, PM_MARKER, leadSamples, 0, 1, 140, y, new RhythmConfig(this.rhythmScale));
         }
      }
   }

}

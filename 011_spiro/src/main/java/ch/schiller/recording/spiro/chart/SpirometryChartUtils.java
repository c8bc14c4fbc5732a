/*
 * Turns spirometry trial recordings into JavaFX chart series, colours those series, and sets a
 * chart's time range from guideline information. The public createDataSeries picks the trials to
 * plot from the data type. Each trial's flow samples then go through
 * SpirometryUtils.createSampleListWithVolume and become one series of volume/flow points for FV
 * charts or time/volume points for VT charts. updateStrokeStyles finds the pre and post series
 * only by position, so it must get the list built by createDataSeries with the same data type.
 * updateGuidelineInfo repeats the same trial selection to size the chart's time range.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.commons.I18N;
import ch.schiller.commons.Pair;
import ch.schiller.commons.wave.HSLColor;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.SpirometryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.chart.XYChart;

public final class SpirometryChartUtils {

  private SpirometryChartUtils() {
  }

  public static ObservableList<XYChart.Series<Number, Number>> createDataSeries(ESpirometryGuideline guideline,
      ESpirometryChartType chartType, ESpirometryDataType dataType, List<IImmutableSampleList2D> preSamples,
      List<IImmutableSampleList2D> postSamples, int bestPreTrialIdx, int bestPostTrialIdx, ISignal flowSignal) {
    // Volume inversion applies only to the FVC flow signal: FV charts always invert it and VT
    // charts follow the guideline, while other signals are never inverted.
    boolean useInvertedVolume = false;
    if (flowSignal == EECGSignal.SPIRO_FVC_FLOW) {
      useInvertedVolume = chartType == ESpirometryChartType.FV
          ? true
          : guideline.useInvertedFvcVolume();
    }

    // Series order is a contract with updateStrokeStyles. PrePost yields [best post, best pre],
    // Pre yields every pre trial, and Post yields every post trial with the best pre trial
    // appended last. The best-trial indices must be valid for their lists, or get throws
    // IndexOutOfBoundsException.
    switch (dataType) {
    case PrePost:
      return FXCollections.observableArrayList(
          Arrays.asList(
              createDataSeries(chartType,
                  postSamples.get(bestPostTrialIdx).getSampleList(flowSignal), useInvertedVolume),
              createDataSeries(chartType,
                  preSamples.get(bestPreTrialIdx).getSampleList(flowSignal), useInvertedVolume)));
    case Pre:
      return createDataSeries(chartType, preSamples, flowSignal, useInvertedVolume);
    case Post:
      final ObservableList<XYChart.Series<Number, Number>> dataSeries =
          createDataSeries(chartType, postSamples, flowSignal, useInvertedVolume);
      dataSeries.add(createDataSeries(chartType,
          preSamples.get(bestPreTrialIdx).getSampleList(flowSignal), useInvertedVolume));

      return dataSeries;
    default:
      throw new IllegalStateException("Unsupported data type: " + dataType);
    }
  }

  /**
   * Builds one series per trial in list order and names it with a 1-based trial number, so the
   * trial at index 0 is labelled 1.
   */
  private static ObservableList<XYChart.Series<Number, Number>> createDataSeries(ESpirometryChartType chartType,
      List<IImmutableSampleList2D> samples, ISignal flowSignal, boolean useInvertedVolume) {
    final ObservableList<XYChart.Series<Number, Number>> dataSeries =
        FXCollections.observableArrayList();
    for (int idx = 0; idx < samples.size(); idx++) {
      final XYChart.Series<Number, Number> series = createDataSeries(chartType,
          samples.get(idx).getSampleList(flowSignal), useInvertedVolume);
      series.setName(I18N.translate(SpirometryChartUtils.class,
          "SpirometryChartUtils.Trial.Text", idx + 1));
      dataSeries.add(series);
    }
    return dataSeries;
  }

  /**
   * Column 0 of the derived list is read as flow and column 1 as volume, both scaled to
   * Resolution.ONE. Samples marked invalid in column 0 are skipped.
   */
  private static XYChart.Series<Number, Number> createDataSeries(ESpirometryChartType chartType,
      ISampleList flowSamples, boolean useInvertedVolume) {
    final IImmutableSampleList2D sampleList =
        SpirometryUtils.createSampleListWithVolume(flowSamples, useInvertedVolume);
    final SignalMetaData2D metaData = sampleList.getMetaData();

    // For VT charts of the FVC signal, the time axis is shifted so the ZeroTime stored in the
    // metadata lands at 0. The lookup must yield at least one entry, or next() throws
    // NoSuchElementException.
    double zeroOffsetX = 0.0;
    if (flowSamples.getSignalMetaData().getSignal() == EECGSignal.SPIRO_FVC_FLOW
        && chartType == ESpirometryChartType.VT) {
      zeroOffsetX = metaData.lookupAdditionalInfo(SpirometryUtils.ZeroTime.class).iterator().next()
          .getTime();
    }

    final List<XYChart.Data<Number, Number>> series =
        new ArrayList<XYChart.Data<Number, Number>>(sampleList.getSampleCount());
    for (int sampleIdx = 0; sampleIdx < sampleList.getSampleCount(); sampleIdx++) {
      if (sampleList.isSampleValid(sampleIdx, 0)) {
        final double flow = metaData.getResolution()
            .convertDoubleToResolution(sampleList.getValue(sampleIdx, 0), Resolution.ONE);
        final double volume = metaData.getResolution()
            .convertDoubleToResolution(sampleList.getValue(sampleIdx, 1), Resolution.ONE);
        if (chartType == ESpirometryChartType.FV) {
          series.add(new XYChart.Data<Number, Number>(volume, flow));
        } else {
          // Time comes from the sample index times the sampling period: with a 10 ms period,
          // sample 250 gives 250 * 10,000,000 ns / 1e9 = 2.5 s. Flow is kept as the data point's
          // extra value.
          final double timeInSeconds =
              sampleIdx * metaData.getSamplingFrequency().getSampleDuration().toNanos() / 1e9;
          series.add(
              new XYChart.Data<Number, Number>(timeInSeconds - zeroOffsetX, volume, flow));
        }
      }
    }

    return new XYChart.Series<Number, Number>(FXCollections.observableArrayList(series));
  }

  /**
   * Sets stroke colour and width on each series and returns the colours used, split into pre and
   * post lists in series order. The positions read here mirror those written by createDataSeries.
   */
  public static Pair<List<String>, List<String>> updateStrokeStyles(ESpirometryDataType dataType,
      List<XYChart.Series<Number, Number>> dataSeries, int bestPreTrialIdx, int bestPostTrialIdx) {
    final List<String> preColors = new ArrayList<>();
    final List<String> postColors = new ArrayList<>();

    switch (dataType) {
    case PrePost:
      // In PrePost each group holds a single series, so a best index of 0 always draws it thick.
      preColors.addAll(
          updatePreStrokeStyles(Arrays.asList(dataSeries.get(1)), 0));
      postColors
          .addAll(updatePostStrokeStyles(Arrays.asList(dataSeries.get(0)),
              0));
      break;
    case Pre:
      preColors.addAll(updatePreStrokeStyles(dataSeries, bestPreTrialIdx));
      break;
    case Post:
      // The trailing best pre series is drawn lighter by LIGHTNESS_DELTA. Its best index of -1
      // matches no position, so it stays thin.
      preColors.addAll(updateStrokeStyles(
          Arrays.asList(dataSeries.get(dataSeries.size() - 1)), SpirometryUtils.PRE_HUE,
          SpirometryUtils.PRE_SATURATION,
          SpirometryUtils.PRE_LIGHTNESS + SpirometryUtils.LIGHTNESS_DELTA, -1));
      postColors.addAll(updatePostStrokeStyles(dataSeries.subList(0, dataSeries.size() - 1),
          bestPostTrialIdx));
      break;
    default:
      throw new IllegalStateException("Unsupported data type: " + dataType);
    }

    return Pair.of(preColors, postColors);
  }

  private static List<String> updatePreStrokeStyles(List<XYChart.Series<Number, Number>> dataSeries,
      int bestTrialIdx) {
    return updateStrokeStyles(dataSeries, SpirometryUtils.PRE_HUE, SpirometryUtils.PRE_SATURATION,
        SpirometryUtils.PRE_LIGHTNESS, bestTrialIdx);
  }

  private static List<String> updatePostStrokeStyles(List<XYChart.Series<Number, Number>> dataSeries,
      int bestTrialIdx) {
    return updateStrokeStyles(dataSeries, SpirometryUtils.POST_HUE, SpirometryUtils.POST_SATURATION,
        SpirometryUtils.POST_LIGHTNESS, bestTrialIdx);
  }

  /**
   * Spreads lightness so trials can be told apart. With n > 1 series it starts LIGHTNESS_DELTA
   * lower and climbs by 50 / (n - 1) per series; for three series the step is 25. A single series
   * keeps the given lightness.
   */
  private static List<String> updateStrokeStyles(List<XYChart.Series<Number, Number>> dataSeries, int hue,
      int saturation, double lightness, int bestTrialIdx) {
    double dLightness = 0;

    if (dataSeries.size() > 1) {
      lightness -= SpirometryUtils.LIGHTNESS_DELTA;
      dLightness = 50d / (dataSeries.size() - 1);
    }

    final List<String> colors = new ArrayList<>();
    for (int idx = 0; idx < dataSeries.size(); idx++) {
      final XYChart.Series<Number, Number> series = dataSeries.get(idx);
      // Lightness is truncated to int, so fractional steps such as 50 / 3 are rounded down for
      // each series.
      final String stroke = HSLColor.convertHSLtoHEX(hue, saturation, (int) lightness);
      colors.add(stroke);
      final String strokeWidth = idx == bestTrialIdx ? "2.5" : "1.25";
      final String style = String.format("-fx-stroke: %s; -fx-stroke-width: %s;", stroke, strokeWidth);
      // getNode() returns a node only once the series has been added to a chart, so the series
      // must already be plotted.
      series.getNode().setStyle(style);
      lightness += dLightness;
    }

    return colors;
  }

  /**
   * Chooses the same trials that createDataSeries plots for the data type, so the guideline time
   * range matches what is shown.
   */
  public static void updateGuidelineInfo(FvcVtChart chart, ESpirometryDataType dataType,
      List<IImmutableSampleList2D> preSamples, List<IImmutableSampleList2D> postSamples,
      int bestPreTrialIdx, int bestPostTrialIdx, IEventList events) {
    List<IImmutableSampleList2D> preData;
    List<IImmutableSampleList2D> postData;

    switch (dataType) {
    case PrePost:
      preData = Arrays.asList(preSamples.get(bestPreTrialIdx));
      postData = Arrays.asList(postSamples.get(bestPostTrialIdx));
      break;
    case Pre:
      preData = preSamples;
      postData = Collections.emptyList();
      break;
    case Post:
      preData = Arrays.asList(preSamples.get(bestPreTrialIdx));
      postData = postSamples;
      break;
    default:
      throw new IllegalStateException("Unsupported data type: " + dataType);
    }

    SpirometryUtils.GuidelineInfo guidelineInfo =
        SpirometryUtils.getGuidelineInfo(events, preData, postData);

    // The start is floored and the end is ceiled to whole seconds so the range encloses the data;
    // 0.3 to 6.2 s becomes 0 to 7. Showing all data is switched on only for GRS 2015.
    chart.xLowerBoundProperty().set((int) Math.floor(guidelineInfo.getStartTime()));
    chart.minTimeProperty().set((int) Math.floor(guidelineInfo.getStartTime()));
    chart.maxTimeProperty().set((int) Math.ceil(guidelineInfo.getEndTime()));
    chart.showAllDataProperty().set(guidelineInfo.getGuideline() == ESpirometryGuideline.GRS_2015);
  }
}

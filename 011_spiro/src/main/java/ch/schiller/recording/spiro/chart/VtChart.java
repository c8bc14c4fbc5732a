/*
 * Draws a live volume-over-time spirometry trace on a chart whose axis ranges follow a physical
 * scale. The time and volume settings, with the screen DPI, decide how many seconds and how much
 * volume fit into each axis. Incoming samples collect in data, and drawSamples passes only the new
 * segment to the OnlineVtLayer, scrolling the visible window once the trace reaches the right
 * edge. When showAllData is on, the x axis instead spans minTime to maxTime, which callers set.
 * Each layout pass resizes the layer and the reference lines, then schedules a full redraw.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.SampleList2DView;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.acquire.ISpirometryDataListener;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.shape.Line;

public class VtChart extends AbstractSpirometryChart implements ISpirometryDataListener {
  private final BooleanProperty invertedVolume = new SimpleBooleanProperty();
  private final BooleanProperty postMode = new SimpleBooleanProperty();
  private final BooleanProperty showAllData = new SimpleBooleanProperty();

  /**
   * Scale settings. A volume of 20 switches the y tick unit to 0.5, and a time of 10 gives a 1.0
   * tick unit in scrolling mode.
   */
  private final IntegerProperty volume = new SimpleIntegerProperty(10);
  private final IntegerProperty time = new SimpleIntegerProperty(20);

  /**
   * minTime and maxTime bound show-all mode; xLowerBound is the left edge of the scrolling window
   * in seconds.
   */
  private final IntegerProperty minTime = new SimpleIntegerProperty();
  private final DoubleProperty maxTime = new SimpleDoubleProperty();
  private final IntegerProperty xLowerBound = new SimpleIntegerProperty();

  /**
   * Levels of the horizontal reference and lower-limit lines; a non-finite value such as NaN hides
   * its line.
   */
  private final DoubleProperty reference = new SimpleDoubleProperty();
  private final DoubleProperty lowerLimit = new SimpleDoubleProperty();

  private final DoubleBinding availableTime;
  private final DoubleBinding availableVolume;

  private final OnlineVtLayer vtLayer;

  private final Line referenceLine;
  private final Line lowerLimitLine;

  /**
   * Accumulated samples of the current trial, null before the first data arrives and after
   * clear().
   */
  private IMutableSampleList2D data;

  public VtChart() {
    super(I18N.translate(VtChart.class, "VtChart.TimeAxis.Text"),
        I18N.translate(VtChart.class, "VtChart.VolumeAxis.Text"));

    this.getStyleClass().add("vt-chart");

    // Seconds and volume that fit into the current axis sizes, recomputed whenever the scale, the
    // axis size or the DPI changes.
    this.availableTime = Bindings.createDoubleBinding(this::calcAvailableTime, this.time,
        this.getXAxis().widthProperty(), this.dpiXProperty());
    this.availableVolume = Bindings.createDoubleBinding(this::calcAvailableVolume, this.volume,
        this.getYAxis().heightProperty(), this.dpiYProperty());

    // Scrolling mode shows a window of availableTime seconds starting at xLowerBound; show-all
    // mode spans minTime to maxTime.
    this.getXAxis().lowerBoundProperty().bind(
        Bindings.when(this.showAllData).then(this.minTime).otherwise(this.xLowerBound));

    this.getXAxis().upperBoundProperty().bind(Bindings.when(this.showAllData).then(this.maxTime)
        .otherwise(this.xLowerBound.add(this.availableTime)));
    this.getXAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(this::calcTickUnit,
        this.time, this.getXAxis().lowerBoundProperty(), this.getXAxis().upperBoundProperty()));

    this.getYAxis().setLowerBound(0);
    this.getYAxis().upperBoundProperty()
        .bind(this.getYAxis().lowerBoundProperty().add(this.availableVolume));
    this.getYAxis().tickUnitProperty()
        .bind(Bindings.when(this.volumeProperty().isEqualTo(20)).then(0.5).otherwise(1.0));

    this.referenceLine = new Line();
    this.referenceLine.getStyleClass().add("reference-line");
    this.referenceLine.visibleProperty().bind(
        Bindings.createBooleanBinding(() -> Double.isFinite(this.reference.get()), this.reference));

    this.lowerLimitLine = new Line();
    this.lowerLimitLine.getStyleClass().add("lower-limit-line");
    this.lowerLimitLine.visibleProperty().bind(Bindings
        .createBooleanBinding(() -> Double.isFinite(this.lowerLimit.get()), this.lowerLimit));

    this.vtLayer = new OnlineVtLayer(this.getXAxis(), this.getYAxis());
    this.vtLayer.postModeProperty().bind(this.postMode);

    this.getPlotChildren().add(this.vtLayer);
    // The reference lines are plot children only while showReference is true. Layout is rerun so
    // they are positioned at once.
    this.showReferenceProperty().addListener((obs, oldValue, newValue) -> {
      if (newValue) {
        this.getPlotChildren().addAll(this.referenceLine, this.lowerLimitLine);
      } else {
        this.getPlotChildren().removeAll(this.referenceLine, this.lowerLimitLine);
      }
      this.layoutPlotChildren();
    });
  }

  @Override
  public boolean useInvertedVolume() {
    return this.invertedVolume.get();
  }

  @Override
  public void clear() {
    this.data = null;
    this.xLowerBound.set(0);
    this.minTime.set(0);
    // maxTime starts at one full window, so show-all mode first covers the same span as scrolling
    // mode.
    this.maxTime.set(this.availableTime.get());

    this.clearAndRedraw();
  }

  @Override
  public void setSampleData(IImmutableSampleList2D samples) {
    // Storage is preallocated for MAX_TRIAL_DURATION worth of samples at the trial's sampling
    // rate. The layer is then cleared and redrawn from the start.
    final int maxSampleCount =
        (int) samples.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(
            SpirometryUtils.MAX_TRIAL_DURATION.toMillis());

    this.data = MutableSampleArray2D.createEmptyArray(samples.getMetaData(), maxSampleCount);
    this.data.add(samples);

    this.vtLayer.clear();
    this.drawSamples(0);
  }

  @Override
  public void appendSampleData(IImmutableSampleList2D newSamples) {
    if (this.data == null) {
      this.setSampleData(newSamples);
    } else {
      // Only samples from the previous count onward are drawn, which keeps live updates
      // incremental.
      final int startSamples = this.data.getSampleCount();
      this.data.add(newSamples);

      this.drawSamples(startSamples);
    }
  }

  private void drawSamples(int startIdx) {
    final long endTimeInMillis =
        this.data.getMetaData().getSamplingFrequency().getMillisecondsForSamples(
            this.data.getSampleCount());
    // When the trace passes the right edge, the layer is cleared, maxTime grows by 5 s and the
    // window shifts by about half its width. With availableTime at 12.7 s the shift is (int) 13.7
    // / 2 = 6 s. Everything visible is then redrawn.
    if (endTimeInMillis > this.getXAxis().getUpperBound() * 1000) {
      this.vtLayer.clear();
      this.maxTime.set(this.maxTime.get() + 5);
      this.xLowerBound.set(this.xLowerBound.get() + this.calcBoundIncrease());
      startIdx = 0;
    }

    int sampleOffset;
    // A full redraw starts at the sample under the axis lower bound, truncated to whole seconds; a
    // 6 s bound at 100 Hz gives sample 600. An incremental draw starts one sample early so the new
    // segment joins the last drawn point.
    if (startIdx == 0) {
      sampleOffset = (int) this.data.getMetaData().getSamplingFrequency()
          .getSamplesForMilliseconds(((long) this.getXAxis().getLowerBound()) * 1000);
    } else {
      sampleOffset = startIdx - 1;
    }

    this.vtLayer.draw(new SampleList2DView(this.data, sampleOffset,
        this.data.getSampleCount() - sampleOffset), sampleOffset);
  }

  public final BooleanProperty postModeProperty() {
    return this.postMode;
  }

  public final BooleanProperty showAllDataProperty() {
    return this.showAllData;
  }

  public final IntegerProperty minTimeProperty() {
    return this.minTime;
  }

  public final DoubleProperty maxTimeProperty() {
    return this.maxTime;
  }

  public final IntegerProperty xLowerBoundProperty() {
    return this.xLowerBound;
  }

  public final DoubleProperty referenceProperty() {
    return this.reference;
  }

  public final DoubleProperty lowerLimitProperty() {
    return this.lowerLimit;
  }

  public final IntegerProperty volumeProperty() {
    return this.volume;
  }

  public final IntegerProperty timeProperty() {
    return this.time;
  }

  public final DoubleBinding availableTimeBinding() {
    return this.availableTime;
  }

  public final DoubleBinding availableVolumeBinding() {
    return this.availableVolume;
  }

  public final BooleanProperty invertedVolumeProperty() {
    return this.invertedVolume;
  }

  @Override
  protected void layoutPlotChildren() {
    super.layoutPlotChildren();

    // The layer is stretched over the plot area on each pass so its drawing matches the current
    // axis sizes.
    this.vtLayer.setLayoutX(this.getBoundsInLocal().getMinX());
    this.vtLayer.setLayoutY(this.getBoundsInLocal().getMinY());
    this.vtLayer.setWidth(this.getXAxis().getWidth());
    this.vtLayer.setHeight(this.getYAxis().getHeight());

    // Each line spans the full width at the y position of its value and is sent to the back so the
    // trace stays on top.
    if (this.showReferenceProperty().get()) {
      if (Double.isFinite(this.reference.get())) {
        this.referenceLine.setStartX(this.getBoundsInLocal().getMinX());
        this.referenceLine.setEndX(this.getBoundsInLocal().getMaxX());
        this.referenceLine.setStartY(this.getYAxis().getDisplayPosition(this.reference.get()));
        this.referenceLine.setEndY(this.referenceLine.getStartY());
        this.referenceLine.toBack();
      }

      if (Double.isFinite(this.lowerLimit.get())) {
        this.lowerLimitLine.setStartX(this.getBoundsInLocal().getMinX());
        this.lowerLimitLine.setEndX(this.getBoundsInLocal().getMaxX());
        this.lowerLimitLine.setStartY(this.getYAxis().getDisplayPosition(this.lowerLimit.get()));
        this.lowerLimitLine.setEndY(this.lowerLimitLine.getStartY());
        this.lowerLimitLine.toBack();
      }
    }

    // Redraw the complete chart data after each layout pass.
    Platform.runLater(this::clearAndRedraw);
  }

  private double calcAvailableTime() {
    final double pixelPerSecond = millimeterInPixel(this.time.get(), this.dpiXProperty().get());
    return this.getXAxis().getWidth() / pixelPerSecond;
  }

  private double calcAvailableVolume() {
    final double pixelPerLiter = millimeterInPixel(this.volume.get(), this.dpiYProperty().get());
    return this.getYAxis().getHeight() / pixelPerLiter;
  }

  /**
   * In show-all mode the tick unit grows with the displayed span: bounds of 0 to 32 give 33 s and
   * a 3.0 s tick. In scrolling mode only the time scale decides.
   */
  private double calcTickUnit() {
    final int displayedTime = (int) (this.getXAxis().getUpperBound()
        - this.getXAxis().getLowerBound()) + 1;
    final int _time = this.time.get();

    if (this.showAllData.get()) {
      if (displayedTime > 45) {
        return 4.0;
      } else if (displayedTime > 30) {
        return 3.0;
      } else if (displayedTime > 15) {
        return 2.0;
      } else if (displayedTime > 10) {
        return 1.0;
      } else {
        return 0.5;
      }
    }

    return _time == 10 ? 1.0 : 0.5;
  }

  /**
   * Without data only the layer is cleared.
   */
  private void clearAndRedraw() {
    this.vtLayer.clear();

    if (this.data != null) {
      this.drawSamples(0);
    }
  }

  private int calcBoundIncrease() {
    return ((int) (this.availableTime.get() + 1)) / 2;
  }
}

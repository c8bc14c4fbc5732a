/*
 * Plots a flow-volume loop, with volume on the x axis and flow on the y axis. The measured curve
 * is painted on an OnlineFvLayer canvas, and optional reference and lower-limit outlines are built
 * from paths and small squares. Both axis ranges are bindings that turn the volume scale property
 * and the screen DPI into how many litres, and litres per second, fit the axis size. Samples
 * arrive through setSampleData and appendSampleData, which fill the data buffer.
 * layoutPlotChildren resizes the layer, rebuilds both outlines from the reference and lower-limit
 * properties, and schedules a full redraw of that buffer.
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
import javafx.geometry.Point2D;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;

public final class FvChart extends AbstractSpirometryChart implements ISpirometryDataListener {

    private static final String CSS_REF_POINT = "reference-point";
    private static final String CSS_LLN_POINT = "lower-limit-point";

    private final BooleanProperty postMode = new SimpleBooleanProperty();
    /**
     * Scale setting, default 10, passed to millimeterInPixel for one litre on the x axis and
     * halved for one litre per second on the y axis; the value 20 also switches the x ticks to
     * 0.5.
     */
    private final IntegerProperty volume = new SimpleIntegerProperty(10);
    /**
     * Predicted values; a NaN or infinite value hides the matching square, and a non-finite FVC
     * also hides the whole reference path.
     */
    private final DoubleProperty fvcReference = new SimpleDoubleProperty();
    private final DoubleProperty pefReference = new SimpleDoubleProperty();
    private final DoubleProperty mef75Reference = new SimpleDoubleProperty();
    private final DoubleProperty mef50Reference = new SimpleDoubleProperty();
    private final DoubleProperty mef25Reference = new SimpleDoubleProperty();
    /**
     * Lower limits follow the same rule: non-finite hides the square, and a non-finite FVC limit
     * hides the lower-limit path.
     */
    private final DoubleProperty fvcLowerLimit = new SimpleDoubleProperty();
    private final DoubleProperty pefLowerLimit = new SimpleDoubleProperty();
    private final DoubleProperty mef75LowerLimit = new SimpleDoubleProperty();
    private final DoubleProperty mef50LowerLimit = new SimpleDoubleProperty();
    private final DoubleProperty mef25LowerLimit = new SimpleDoubleProperty();

    private final OnlineFvLayer fvLayer;
    private final Path referencePath;
    private final Rectangle fvcSquare;
    private final Rectangle pefSquare;
    private final Rectangle mef75Square;
    private final Rectangle mef50Square;
    private final Rectangle mef25Square;

    private final Path lowerLimitPath;
    private final Rectangle fvcLlnSquare;
    private final Rectangle pefLlnSquare;
    private final Rectangle mef75LlnSquare;
    private final Rectangle mef50LlnSquare;
    private final Rectangle mef25LlnSquare;

    /**
     * Holds every sample shown since the last setSampleData, with capacity for the longest trial;
     * null after clear or before the first samples, which makes appendSampleData start a new
     * buffer.
     */
    private IMutableSampleList2D data;

    public FvChart() {
        super(I18N.translate(FvChart.class, "FvChart.VolumeAxis.Text"), I18N.translate(FvChart.class, "FvChart.FlowAxis.Text"));
        getStyleClass().add("fv-chart");

        // Recomputed whenever the scale, the x axis width or the horizontal DPI changes, so
        // resizing the chart changes the litres shown rather than the scale.
        final DoubleBinding availableVolume = Bindings.createDoubleBinding(this::calcAvailableVolume, volume, getXAxis().widthProperty(), dpiXProperty());
        getXAxis().setLowerBound(-1d);
        // The range starts one litre below zero and spans exactly what fits, so only the lower
        // bound is ever set directly (clear resets it to -1).
        getXAxis().upperBoundProperty().bind(getXAxis().lowerBoundProperty().add(availableVolume));
        getXAxis().tickUnitProperty().bind(Bindings.when(volume.isEqualTo(20)).then(0.5).otherwise(1d));

        final DoubleBinding availableFlow = Bindings.createDoubleBinding(this::calcAvailableFlow, volume, getYAxis().heightProperty(), dpiYProperty());
        getYAxis().lowerBoundProperty().bind(Bindings.createDoubleBinding(() -> {
            // About 40 percent of the height lies below zero flow; the bound is shifted up by one
            // when the ceiling of raw is odd, e.g. availableFlow 12 gives -4.8 (ceil -4, kept),
            // 7.5 gives -3.0, which becomes -2.0.
            final double rawLowerBound = -0.4d * availableFlow.get();

            return Math.ceil(rawLowerBound) % 2d == 0d ? rawLowerBound : rawLowerBound + 1d;
        }, availableFlow));
        getYAxis().upperBoundProperty().bind(getYAxis().lowerBoundProperty().add(availableFlow));
        // Flow ticks are twice the volume ticks: 1 L/s at scale 20, otherwise 2 L/s.
        getYAxis().tickUnitProperty().bind(getXAxis().tickUnitProperty().multiply(2));

        referencePath = new Path();
        referencePath.getStyleClass().add("reference-path");
        referencePath.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fvcReference.get()), fvcReference));

        fvcSquare = new Rectangle();
        fvcSquare.getStyleClass().add(CSS_REF_POINT);
        fvcSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fvcReference.get()), fvcReference));

        pefSquare = new Rectangle();
        pefSquare.getStyleClass().add(CSS_REF_POINT);
        pefSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(pefReference.get()), pefReference));

        mef75Square = new Rectangle();
        mef75Square.getStyleClass().add(CSS_REF_POINT);
        mef75Square.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef75Reference.get()), mef75Reference));

        mef50Square = new Rectangle();
        mef50Square.getStyleClass().add(CSS_REF_POINT);
        mef50Square.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef50Reference.get()), mef50Reference));

        mef25Square = new Rectangle();
        mef25Square.getStyleClass().add(CSS_REF_POINT);
        mef25Square.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef25Reference.get()), mef25Reference));

        lowerLimitPath = new Path();
        lowerLimitPath.getStyleClass().add("lower-limit-path");
        lowerLimitPath.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fvcLowerLimit.get()), fvcLowerLimit));

        fvcLlnSquare = new Rectangle();
        fvcLlnSquare.getStyleClass().add(CSS_LLN_POINT);
        fvcLlnSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(fvcLowerLimit.get()), fvcLowerLimit));

        pefLlnSquare = new Rectangle();
        pefLlnSquare.getStyleClass().add(CSS_LLN_POINT);
        pefLlnSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(pefLowerLimit.get()), pefLowerLimit));

        mef75LlnSquare = new Rectangle();
        mef75LlnSquare.getStyleClass().add(CSS_LLN_POINT);
        mef75LlnSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef75LowerLimit.get()), mef75LowerLimit));

        mef50LlnSquare = new Rectangle();
        mef50LlnSquare.getStyleClass().add(CSS_LLN_POINT);
        mef50LlnSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef50LowerLimit.get()), mef50LowerLimit));

        mef25LlnSquare = new Rectangle();
        mef25LlnSquare.getStyleClass().add(CSS_LLN_POINT);
        mef25LlnSquare.visibleProperty().bind(Bindings.createBooleanBinding(() -> Double.isFinite(mef25LowerLimit.get()), mef25LowerLimit));

        // The layer shares the axes so its canvas drawing uses the same value-to-pixel mapping as
        // the path nodes.
        fvLayer = new OnlineFvLayer(getXAxis(), getYAxis());
        fvLayer.postModeProperty().bind(postMode);
        getPlotChildren().add(fvLayer);

        // The twelve reference and lower-limit nodes are only plot children while reference
        // display is on.
        showReferenceProperty().addListener((obs, oldValue, newValue) -> {
            if (newValue) {
                getPlotChildren().addAll(
                        referencePath, fvcSquare, pefSquare,
                        mef75Square, mef50Square, mef25Square,
                        lowerLimitPath, fvcLlnSquare, pefLlnSquare,
                        mef75LlnSquare, mef50LlnSquare, mef25LlnSquare);
            } else {
                getPlotChildren().removeAll(
                        referencePath, fvcSquare, pefSquare,
                        mef75Square, mef50Square, mef25Square,
                        lowerLimitPath, fvcLlnSquare, pefLlnSquare,
                        mef75LlnSquare, mef50LlnSquare, mef25LlnSquare);
            }

            // Relayout right away so newly added nodes get positions, or the outlines are dropped,
            // without waiting for a resize.
            layoutPlotChildren();
        });
    }

    @Override
    public boolean useInvertedVolume() {
        return true;
    }

    @Override
    public void clear() {
        // Dropping the buffer makes the scheduled redraw paint nothing, and the next appended
        // samples start a fresh buffer.
        data = null;
        getXAxis().setLowerBound(-1d);
        clearAndRedraw();
    }

    @Override
    public void setSampleData(final IImmutableSampleList2D samples) {
        // Capacity equals the samples in MAX_TRIAL_DURATION at this sampling frequency, so later
        // appends grow into the same array.
        final int maxSampleCount = (int) samples.getMetaData().getSamplingFrequency()
                .getSamplesForMilliseconds(SpirometryUtils.MAX_TRIAL_DURATION.toMillis());
        data = MutableSampleArray2D.createEmptyArray(samples.getMetaData(), maxSampleCount);
        data.add(samples);

        // The layer does not clear itself, so it is wiped before the first segment is painted.
        fvLayer.clear();
        fvLayer.draw(samples);
    }

    @Override
    public void appendSampleData(final IImmutableSampleList2D newSamples) {
        if (data == null) {
            setSampleData(newSamples);
        } else {
            // The last already drawn sample is drawn again so the new segment connects to the existing curve.
            int sampleOffset = Math.max(0, data.getSampleCount() - 1);
            data.add(newSamples);
            // Example: 100 stored samples give offset 99; adding 20 makes 120, and the view covers
            // indices 99 to 119, i.e. 21 samples.
            fvLayer.draw(new SampleList2DView(data, sampleOffset, data.getSampleCount() - sampleOffset));
        }
    }

    public BooleanProperty postModeProperty() {
        return postMode;
    }

    public DoubleProperty fvcReferenceProperty() {
        return fvcReference;
    }

    public DoubleProperty pefReferenceProperty() {
        return pefReference;
    }

    public DoubleProperty mef75ReferenceProperty() {
        return mef75Reference;
    }

    public DoubleProperty mef50ReferenceProperty() {
        return mef50Reference;
    }

    public DoubleProperty mef25ReferenceProperty() {
        return mef25Reference;
    }

    public DoubleProperty fvcLowerLimitProperty() {
        return fvcLowerLimit;
    }

    public DoubleProperty pefLowerLimitProperty() {
        return pefLowerLimit;
    }

    public DoubleProperty mef75LowerLimitProperty() {
        return mef75LowerLimit;
    }

    public DoubleProperty mef50LowerLimitProperty() {
        return mef50LowerLimit;
    }

    public DoubleProperty mef25LowerLimitProperty() {
        return mef25LowerLimit;
    }

    public IntegerProperty volumeProperty() {
        return volume;
    }

    @Override
    protected void layoutPlotChildren() {
        super.layoutPlotChildren();

        // The canvas is placed at the plot origin and sized to both axes so it lines up with
        // getDisplayPosition results.
        fvLayer.setLayoutX(getBoundsInLocal().getMinX());
        fvLayer.setLayoutY(getBoundsInLocal().getMinY());
        fvLayer.setWidth(getXAxis().getWidth());
        fvLayer.setHeight(getYAxis().getHeight());

        // Without reference display only the curve is refreshed, later on the FX thread, for the
        // new layer size.
        if (!showReferenceProperty().get()) {
            Platform.runLater(this::clearAndRedraw);
            return;
        }

        // The lower-limit outline runs from the origin through PEF, MEF75, MEF50, MEF25 and FVC
        // and back to the origin; a point whose value is not finite is skipped and the line joins
        // its neighbours.
        lowerLimitPath.getElements().clear();
        lowerLimitPath.getElements().add(new MoveTo(getXAxis().getDisplayPosition(0), getYAxis().getDisplayPosition(0)));
        if (Double.isFinite(pefLowerLimit.get())) {
            // Each point's volume is a fixed fraction of FVC: for FVC 4 L, PEF sits at 0.5 L,
            // MEF75 at 1 L, MEF50 at 2 L, MEF25 at 3 L.
            final Point2D point = new Point2D(fvcLowerLimit.get() * 0.125, pefLowerLimit.get());

            configure2x2Rectangle(pefLlnSquare, point);
            lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef75LowerLimit.get())) {
            final Point2D point = new Point2D(fvcLowerLimit.get() * 0.25, mef75LowerLimit.get());

            configure2x2Rectangle(mef75LlnSquare, point);
            lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef50LowerLimit.get())) {
            final Point2D point = new Point2D(fvcLowerLimit.get() * 0.5, mef50LowerLimit.get());

            configure2x2Rectangle(mef50LlnSquare, point);
            lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef25LowerLimit.get())) {
            final Point2D point = new Point2D(fvcLowerLimit.get() * 0.75, mef25LowerLimit.get());

            configure2x2Rectangle(mef25LlnSquare, point);
            lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        // FVC is placed on the zero-flow line at the full volume.
        if (Double.isFinite(fvcLowerLimit.get())) {
            final Point2D point = new Point2D(fvcLowerLimit.get(), 0);

            configure2x2Rectangle(fvcLlnSquare, point);
            lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        lowerLimitPath.getElements().add(new LineTo(getXAxis().getDisplayPosition(0), getYAxis().getDisplayPosition(0)));
        // Sent behind the measured-curve layer so the curve stays on top.
        lowerLimitPath.toBack();

        // The reference outline uses the same points and fractions, taken from the reference
        // properties.
        referencePath.getElements().clear();
        referencePath.getElements().add(new MoveTo(getXAxis().getDisplayPosition(0), getYAxis().getDisplayPosition(0)));

        if (Double.isFinite(pefReference.get())) {
            final Point2D point = new Point2D(fvcReference.get() * 0.125, pefReference.get());

            configure2x2Rectangle(pefSquare, point);
            referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef75Reference.get())) {
            final Point2D point = new Point2D(fvcReference.get() * 0.25, mef75Reference.get());

            configure2x2Rectangle(mef75Square, point);
            referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef50Reference.get())) {
            final Point2D point = new Point2D(fvcReference.get() * 0.5, mef50Reference.get());

            configure2x2Rectangle(mef50Square, point);
            referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(mef25Reference.get())) {
            final Point2D point = new Point2D(fvcReference.get() * 0.75, mef25Reference.get());

            configure2x2Rectangle(mef25Square, point);
            referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        if (Double.isFinite(fvcReference.get())) {
            final Point2D point = new Point2D(fvcReference.get(), 0);

            configure2x2Rectangle(fvcSquare, point);
            referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(point.getX()), getYAxis().getDisplayPosition(point.getY())));
        }

        referencePath.getElements().add(new LineTo(getXAxis().getDisplayPosition(0), getYAxis().getDisplayPosition(0)));
        // Moving this path back after the lower-limit path leaves it lowest, with the lower-limit
        // outline drawn above it.
        referencePath.toBack();

        // The curve is redrawn later on the FX thread from the whole buffer after the outlines are
        // rebuilt.
        Platform.runLater(this::clearAndRedraw);
    }

    private double calcAvailableVolume() {
        // Litres that fit the x axis width: at 40 pixels per litre, a 400-pixel axis shows 10
        // litres.
        final double pixelPerLiter = millimeterInPixel(volume.get(), dpiXProperty().get());

        return getXAxis().getWidth() / pixelPerLiter;
    }

    private double calcAvailableFlow() {
        // The flow scale uses half the millimetres of the volume scale, so at the same DPI and
        // size twice as many litres per second fit as litres.
        final double pixelPerLiterPerSecond = millimeterInPixel(volume.get() / 2d, dpiYProperty().get());

        return getYAxis().getHeight() / pixelPerLiterPerSecond;
    }

    private void clearAndRedraw() {
        // Clears the canvas and repaints every buffered sample; with no buffer it only clears.
        fvLayer.clear();
        if (data != null) {
            fvLayer.draw(data);
        }
    }
}

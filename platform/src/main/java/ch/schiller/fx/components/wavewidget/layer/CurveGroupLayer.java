/*
 * Holds the state every curve of a widget draws from: data, start time, speed and amplitude
 * properties, colours and font size. Creating and placing the curve layers is left to a
 * replaceable curve layout. The speed and amplitude properties are mirrored into the inherited
 * scale fields, so child layers that set none inherit them. Each layout pass places the other
 * child layers first, then lets the curve layout place the curves, then runs the layout listeners,
 * such as data controllers. An optional scale layer draws the calibration pulses and the info
 * texts.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * The curves of a wave widget: holds the data shown, the start time, the speed (mm/s) and the
 * amplitude (mm per unit of the y scale unit), and a curve layout that creates and places the curve
 * layers. Other layers added to it fill it. With info layers it also draws calibration pulses and
 * the scale and filter texts.
 */
public class CurveGroupLayer extends AbstractAbsoluteDrawingLayer {

    /** Width left at each curve's start for the calibration pulse. */
    public static final double SCALE_WIDTH_MM = 6d;

    /**
     * Fixed at construction.
     */
    private final EScaleUnit yAxisScaleUnit;
    private final DoubleProperty mmPerSecond = new SimpleDoubleProperty(this, "mmPerSecond", DEFAULT_MM_PER_SECOND);
    private final DoubleProperty mmPerY = new SimpleDoubleProperty(this, "mmPerY", DEFAULT_MM_PER_Y);
    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);
    private final ObjectProperty<Color> scaleColor = new SimpleObjectProperty<>(this, "scaleColor", Color.BLACK);
    private final ObjectProperty<Color> textColor = new SimpleObjectProperty<>(this, "textColor", Color.BLACK);
    private final ObjectProperty<ICurveLayerLayout> curveLayerLayout = new SimpleObjectProperty<>(this, "curveLayerLayout");
    /**
     * Run, in order of adding, at the end of every layoutLayers.
     */
    private final List<Runnable> layoutListeners = new ArrayList<>();
    private final ScaleLayer scaleLayer;
    private ISampleList2D sampleData;
    private SignalMetaData2D metaData;
    private int startTime;
    private boolean scaleVisible = true;

    /**
     * @param withInfoLayers draws calibration pulses and the scale and filter texts
     * @param yAxisScaleUnit the unit of the amplitude scale
     */
    public CurveGroupLayer(boolean withInfoLayers, EScaleUnit yAxisScaleUnit) {
        this.yAxisScaleUnit = yAxisScaleUnit;
        // Forwards to the superclass setters, which re-lay out and repaint; calling super avoids
        // the overrides below, which would only set the property again.
        mmPerSecond.addListener((obs, oldValue, newValue) -> super.setMmPerSecond(newValue.doubleValue()));
        mmPerY.addListener((obs, oldValue, newValue) -> super.setMmPerY(newValue.doubleValue()));
        // The listeners fire only on change, so the defaults are pushed once here; this gives the
        // group its own values instead of inheriting from a layer above.
        super.setMmPerSecond(mmPerSecond.get());
        super.setMmPerY(mmPerY.get());
        InvalidationListener repaint = o -> repaintAll();
        fontSize.addListener(repaint);
        scaleColor.addListener(repaint);
        textColor.addListener(repaint);
        // Switching layouts removes the old layout's curves before the new one creates its own,
        // then lays everything out again.
        curveLayerLayout.addListener((obs, oldValue, newValue) -> {
            if (oldValue != null) {
                curvesOf(oldValue).forEach(this::removeLayer);
            }
            if (newValue != null) {
                newValue.createLayers();
            }
            layoutLayers();
        });
        // Without info layers there is no scale layer, and the scale and info setters below do
        // nothing.
        scaleLayer = withInfoLayers ? new ScaleLayer() : null;
        if (scaleLayer != null) {
            addLayer(EDepthOrder.SCALE.getLayerZ(), scaleLayer);
        }
    }

    public EScaleUnit getYAxisScaleUnit() {
        return yAxisScaleUnit;
    }

    public DoubleProperty mmPerSecondProperty() {
        return mmPerSecond;
    }

    @Override
    public void setMmPerSecond(double mmPerSecond) {
        // Goes through the property so that listeners and bindings see the change; its listener
        // applies the value.
        this.mmPerSecond.set(mmPerSecond);
    }

    public DoubleProperty mmPerYProperty() {
        return mmPerY;
    }

    @Override
    public void setMmPerY(double mmPerY) {
        this.mmPerY.set(mmPerY);
    }

    /** Font size of the texts in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    public ObjectProperty<Color> scaleColorProperty() {
        return scaleColor;
    }

    public ObjectProperty<Color> textColorProperty() {
        return textColor;
    }

    public ObjectProperty<ICurveLayerLayout> curveLayerLayoutProperty() {
        return curveLayerLayout;
    }

    public ICurveLayerLayout getCurveLayerLayout() {
        return curveLayerLayout.get();
    }

    /** Makes the layout create its layers in this group and place them. */
    public void setCurveLayerLayout(ICurveLayerLayout layout) {
        curveLayerLayout.set(layout);
    }

    /** The curve layers of the layout, in layout order. */
    public List<IEcgCurveLayer> getEcgCurveLayers() {
        // Asks the layout on each call; it is empty when no layout is set or the layout has no
        // curves.
        return curvesOf(getCurveLayerLayout());
    }

    private static List<IEcgCurveLayer> curvesOf(ICurveLayerLayout layout) {
        try {
            // A layout that throws UnsupportedOperationException here is treated as having no
            // curves.
            return layout == null ? Collections.emptyList() : layout.getEcgCurveLayers();
        } catch (UnsupportedOperationException noCurves) {
            // a layout that places other layers than curves, like the vector loops
            return Collections.emptyList();
        }
    }

    public ISampleList2D getSampleData() {
        return sampleData;
    }

    /** The data the curve layers show; a data controller sets it. */
    public void setSampleData(ISampleList2D sampleData) {
        this.sampleData = sampleData;
        // Laid out before the repaint because the curve layout and the layout listeners, such as
        // data controllers, depend on the data.
        layoutLayers();
        repaintAll();
    }

    /** The time (ms from the data's start) at the left end of the curves; may be negative. */
    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        // Only repaints: the layout and its listeners are not run for a change of start.
        this.startTime = startTime;
        repaintAll();
    }

    /** The meta data set, else that of the data shown. */
    public SignalMetaData2D getMetaData() {
        if (metaData != null) {
            return metaData;
        }
        return sampleData == null ? null : sampleData.getMetaData();
    }

    /** Meta data for the info texts when the curves are streamed rather than set as data. */
    public void setMetaData(SignalMetaData2D metaData) {
        // Compared by identity; only the scale layer is repainted, since only the info texts use
        // the meta data.
        boolean changed = this.metaData != metaData;
        this.metaData = metaData;
        if (changed && scaleLayer != null) {
            scaleLayer.repaintAll();
        }
    }

    /** Calibration pulses before the curves; hidden, the curves begin at the left edge. */
    public void setScaleVisible(boolean visible) {
        this.scaleVisible = visible;
        // The curve start moves, so the curves must be placed again.
        layoutLayers();
        repaintAll();
    }

    public boolean isScaleVisible() {
        return scaleVisible;
    }

    public void setScaleTextVisible(boolean visible) {
        if (scaleLayer != null) {
            scaleLayer.setScaleTextVisible(visible);
        }
    }

    public void setMetaDataInfoVisible(boolean visible) {
        if (scaleLayer != null) {
            scaleLayer.setMetaDataInfoVisible(visible);
        }
    }

    public void setBandwidthInfoVisible(boolean visible) {
        if (scaleLayer != null) {
            scaleLayer.setBandwidthInfoVisible(visible);
        }
    }

    /** The pixels each curve leaves free at its start. */
    public double getCurveStart() {
        // 6 mm at the horizontal DPI, or 0 when the pulses are hidden.
        return scaleVisible ? CanvasUtils.millimeterInPixel(SCALE_WIDTH_MM, getDpiX()) : 0d;
    }

    /** Runs after every layout of the curves, e.g. to follow the displayed duration. */
    public void addLayoutListener(Runnable listener) {
        // Listeners cannot be removed, and one added twice runs twice.
        layoutListeners.add(listener);
    }

    /** Lets other layers fill the group, then the curve layout place the curves. */
    @Override
    public void layoutLayers() {
        // The other layers are placed first so the curves fill the space that remains.
        for (IDrawingLayer layer : getLayers(false)) {
            placeLayer(layer);
        }
        ICurveLayerLayout layout = curveLayerLayout.get();
        if (layout != null) {
            layout.layout(this);
        }
        // Iterates a copy, so a listener that adds another listener does not disturb this pass.
        new ArrayList<>(layoutListeners).forEach(Runnable::run);
    }

    @Override
    protected void placeLayer(IDrawingLayer layer) {
        // curve layers are placed by the curve layout once it has made them all
        if (!(layer instanceof IEcgCurveLayer curve && getEcgCurveLayers().contains(curve))) {
            super.placeLayer(layer);
        }
    }

    /**
     * Empty on purpose: everything visible is drawn by child layers.
     */
    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        // the curves and info texts are child layers
    }
}

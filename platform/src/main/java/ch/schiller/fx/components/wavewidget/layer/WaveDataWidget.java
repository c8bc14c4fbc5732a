/*
 * Builds a canvas with the screen's dpi, a millimetre paper layer and one curve group, and stacks
 * a mouse-transparent overlay over the canvas. Mouse events reaching the widget go to the active
 * tool, or to the default tool when none is active. A change of active tool resets whichever tool
 * had been handling the mouse. The getters hand out the parts the widget built.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.FXLayeredCanvas;
import ch.schiller.fx.components.wavewidget.tool.IWaveDataWidgetTool;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

/**
 * The wave widget: curves on millimetre paper at true size, on the screen's resolution. Tools are
 * installed on it; its mouse events go to the active tool, or to the default tool while none is
 * active. The overlay above the canvas holds what tools show as nodes.
 */
public class WaveDataWidget extends StackPane {

    private final FXLayeredCanvas layeredCanvas;
    private final MillimeterPaperLayer paperLayer;
    private final CurveGroupLayer curveGroup;
    private final Pane overlay = new Pane();
    private final ObjectProperty<IWaveDataWidgetTool> activeTool = new SimpleObjectProperty<>(this, "activeTool");
    private IWaveDataWidgetTool defaultTool;

    protected WaveDataWidget(EScaleUnit yAxisScaleUnit) {
        // Paper and canvas get the same dpi, so a millimetre of grid and a millimetre of curve
        // cover the same number of pixels.
        double dpiX = CanvasUtils.getDpiX();
        double dpiY = CanvasUtils.getDpiY();
        layeredCanvas = new FXLayeredCanvas(dpiX, dpiY);
        paperLayer = new MillimeterPaperLayer(dpiX, dpiY);
        curveGroup = new CurveGroupLayer(true, yAxisScaleUnit);
        layeredCanvas.addLayer(EDepthOrder.BACKGROUND.getLayerZ(), paperLayer);
        layeredCanvas.addLayer(EDepthOrder.CURVE.getLayerZ(), curveGroup);
        // The overlay lets mouse events through to the canvas, so nodes that tools show there
        // never catch the events the tools handle.
        overlay.setMouseTransparent(true);
        getChildren().addAll(layeredCanvas, overlay);
        getStyleClass().add("wave-data-widget");

        // Resets the tool that loses the mouse: the old active tool, or, when none was active, the
        // default tool that stood in for it. Going from a tool back to null does not reset the
        // default tool.
        activeTool.addListener((obs, oldValue, newValue) -> {
            if (oldValue != null) {
                oldValue.reset();
            } else if (defaultTool != null) {
                defaultTool.reset();
            }
        });
        // Registered as a handler, not a filter, so events from the canvas reach it while
        // bubbling. It never consumes them, and with no tool at all they pass untouched.
        addEventHandler(MouseEvent.ANY, event -> {
            IWaveDataWidgetTool tool = activeTool.get() != null ? activeTool.get() : defaultTool;
            if (tool != null) {
                tool.handleMouse(this, event);
            }
        });
    }

    /** A widget whose amplitude is given in mm per the unit, e.g. mm/mV. */
    public static WaveDataWidget createWidget(EScaleUnit yAxisScaleUnit) {
        return new WaveDataWidget(yAxisScaleUnit);
    }

    public CurveGroupLayer getCurveGroup() {
        return curveGroup;
    }

    public FXLayeredCanvas getLayeredCanvas() {
        return layeredCanvas;
    }

    /** A pane above the canvas, of its size, for nodes a tool shows. */
    public Pane getOverlay() {
        return overlay;
    }

    public List<IEcgCurveLayer> getCurveLayers() {
        return curveGroup.getEcgCurveLayers();
    }

    public ObjectProperty<EGridColor> gridColorProperty() {
        return paperLayer.gridColorProperty();
    }

    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
        return paperLayer.gridColorLightnessProperty();
    }

    /** The tool handling the mouse; null leaves it to the default tool. */
    public ObjectProperty<IWaveDataWidgetTool> activeToolProperty() {
        return activeTool;
    }

    /** The tool handling the mouse while no tool is active. */
    public void setDefaultTool(IWaveDataWidgetTool defaultTool) {
        // The previous default tool is not reset when it is replaced.
        this.defaultTool = defaultTool;
    }

    /** The curve layer under a point in the widget's space, or null. */
    public IEcgCurveLayer getCurveLayerAt(double x, double y) {
        // Where bounds overlap, the first layer in list order wins; the point is compared with
        // each layer's canvas bounds.
        for (IEcgCurveLayer layer : getCurveLayers()) {
            if (layer.getBoundsInCanvas().contains(x, y)) {
                return layer;
            }
        }
        return null;
    }
}

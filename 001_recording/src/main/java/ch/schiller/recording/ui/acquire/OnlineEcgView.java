/*
 * Live ECG display built from a layered canvas, with millimeter paper in the background and a
 * curve group layer whose grid layout holds one streaming curve per displayed signal. Samples go
 * to the listener returned by getSampleListener, an EcgDataToUIQueue built on the curve group,
 * which polls between start and stop. A change of lead configuration, lead order or layout resizes
 * the grid, picks the signals through the onSignalUpdate function and clears the queue. The
 * default selection shows one page of signals starting at startSignalIndex, which the rotate
 * methods move. A click on the canvas fires a LEAD_SELECTED event for the lead whose baseline lies
 * closest to it.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.pdms.model.LeadOrderUtil;
import ch.schiller.fx.components.canvas.CanvasUtils;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.FXLayeredCanvas;
import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.MillimeterPaperLayer;
import ch.schiller.fx.components.wavewidget.layer.StreamingCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.StreamingEcgLayer;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.recording.acquire.EcgDataToUIQueue;
import ch.schiller.recording.acquire.LeadEvent;
import ch.schiller.recording.ui.EViewLayout;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BiFunction;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

public class OnlineEcgView extends StackPane implements ILifecycleComponent {

    private final ObjectProperty<ELeadConfiguration> leadConfiguration = new SimpleObjectProperty<>();
    private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>();
    /**
     * Chooses the grid's signals from configuration and order; it defaults to getDisplayedSignals
     * and can be replaced to supply another selection.
     */
    private final ObjectProperty<BiFunction<ELeadConfiguration, ELeadOrder, List<ISignal>>> onSignalUpdate
            = new SimpleObjectProperty<>(this::getDisplayedSignals);
    /**
     * Defaults to 2x6; its column and row counts size the grid layout.
     */
    private final ObjectProperty<EViewLayout> layout = new SimpleObjectProperty<>(EViewLayout._2x6);
    /**
     * Bound into both the curve factory and the curve group, so this one value sets the font size
     * in both places.
     */
    private final DoubleProperty fontSize = new SimpleDoubleProperty(3.0);

    private final MillimeterPaperLayer millimeterPaperLayer;
    private final EcgDataToUIQueue ecgToUIQueue;
    private final FXLayeredCanvas canvas;
    private final GridLayerLayout curveGridLayout;
    private final StreamingCurveLayerFactory onlineCurveFactory;
    private final CurveGroupLayer curveGroup;
    /**
     * Index of the first displayed signal, moved a whole page at a time by rotateLeadsUp and
     * rotateLeadsDown.
     */
    private int startSignalIndex = 0;

    public OnlineEcgView() {
        getStyleClass().add("wavewidget");

        // Created before the canvas because createWaveNode adds this layer as the background.
        this.millimeterPaperLayer = new MillimeterPaperLayer(CanvasUtils.getDpiX(), CanvasUtils.getDpiY());
        // Has to come before createCurveGroupLayer, which adds the curve group to this canvas.
        this.canvas = createWaveNode();

        this.onlineCurveFactory = new StreamingCurveLayerFactory();
        this.onlineCurveFactory.fontSizeProperty().bind(fontSize);

        this.curveGroup = createCurveGroupLayer();
        this.curveGroup.fontSizeProperty().bind(fontSize);

        // The grid starts at the default layout size; updateLayoutRowCount applies later layout
        // changes.
        this.curveGridLayout = new GridLayerLayout(curveGroup, onlineCurveFactory, layout.get().getColumnCount(), layout.get().getRowCount());
        curveGroup.setCurveLayerLayout(curveGridLayout);

        this.getChildren().setAll(canvas);
        // The queue is built on the curve group, the target of the samples it receives.
        this.ecgToUIQueue = new EcgDataToUIQueue(curveGroup);

        // A change to any of these three properties runs configureWaveDataLayers again.
        leadConfiguration.addListener(e -> configureWaveDataLayers());
        leadOrder.addListener(e -> configureWaveDataLayers());
        layout.addListener(e -> configureWaveDataLayers());
    }

    /**
     * @return The sample listener which gets triggered on new samples
     */
    public ISampleDataListener getSampleListener() {
        return ecgToUIQueue;
    }

    @Override
    public void start() {
        ecgToUIQueue.startPolling();
    }

    @Override
    public void stop() {
        ecgToUIQueue.stopPolling();
    }

    /**
     * Among the streaming layers whose horizontal span contains the click, picks the one whose
     * baseline is closest vertically. For example, a click at y=120 with baselines at 100 and 150
     * gives distances 20 and 30, so the first layer wins. Distances are truncated to int and used
     * as TreeMap keys, so of two layers at the same distance the one checked last is kept.
     */
    private void canvasClicked(MouseEvent event) {
        final Point2D clickPoint = canvas.sceneToLocal(event.getSceneX(), event.getSceneY());
        final TreeMap<Integer, StreamingEcgLayer> layerDistance = new TreeMap<>();

        // lookup the ecg layers and check if the click was on these.
        curveGroup.getLayers(StreamingEcgLayer.class, true).forEach(l -> {
            // Converts the layer's baseline origin to canvas coordinates so it can be compared
            // with the click point.
            final Point2D baseLineStart = layerToCanvas(l, 0, l.getBaseLine());
            if (clickPoint.getX() >= baseLineStart.getX() && clickPoint.getX() < (baseLineStart.getX() + l.getBounds().getWidth())) {
                layerDistance.put((int) Math.abs(clickPoint.getY() - baseLineStart.getY()), l);
            }
        });

        // Nothing fires when the click misses every layer horizontally.
        if (!layerDistance.isEmpty()) {
            final ISignal selectedLead = layerDistance.firstEntry().getValue().getLead();
            // The event fires from this view, so handlers added to it, as in RecorderHookupView,
            // receive the selected lead.
            fireEvent(new LeadEvent(this, null, LeadEvent.LEAD_SELECTED, selectedLead));
        }
    }

    /**
     * Converts layer coordinates to canvas coordinates
     */
    private Point2D layerToCanvas(IDrawingLayer layer, int x, int y) {
        // Adds the offset of each layer's bounds up the parent chain; for example, (0, 40) in a
        // layer at (10, 20) inside a top-level group at (5, 5) maps to (15, 65). The starting
        // layer must not be null, since its bounds are read before the loop test.
        double currentX = x;
        double currentY = y;
        IDrawingLayer currentLayer = layer;
        do {
            Rect2D bounds = currentLayer.getBounds();
            currentX += bounds.getX();
            currentY += bounds.getY();
            currentLayer = currentLayer.getParent();
        } while (currentLayer != null);

        return new Point2D(currentX, currentY);
    }

    /**
     * Clears the data of all streaming ecg layers in the curve group
     */
    public void reset() {
        // Only the layers' data is cleared; samples waiting in the queue stay.
        this.curveGroup.getLayers(StreamingEcgLayer.class, true).stream().forEach(StreamingEcgLayer::clearData);
    }

    /**
     * @return The curve group layer.
     */
    public CurveGroupLayer getCurveGroup() {
        return curveGroup;
    }

    private FXLayeredCanvas createWaveNode() {
        final FXLayeredCanvas layeredCanvas = new FXLayeredCanvas(CanvasUtils.getDpiX(), CanvasUtils.getDpiY());
        layeredCanvas.getStyleClass().add("layered-canvas");
        // Background depth keeps the paper below the curve layer that createCurveGroupLayer adds.
        layeredCanvas.addLayer(EDepthOrder.BACKGROUND.getLayerZ(), millimeterPaperLayer);

        // Registered as a filter, so canvasClicked sees the click in the capture phase even if a
        // handler later consumes it.
        layeredCanvas.addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> canvasClicked(event));
        return layeredCanvas;
    }

    private CurveGroupLayer createCurveGroupLayer() {
        final CurveGroupLayer cgl = new CurveGroupLayer(true, EScaleUnit.Mm_Per_Millivolt);
        cgl.setScaleTextVisible(true);
        cgl.setScaleVisible(false);
        cgl.setMetaDataInfoVisible(true);
        cgl.setBandwidthInfoVisible(false);
        // The paper speed starts at 25 mm/s; mmPerSecondProperty exposes it for binding.
        cgl.setMmPerSecond(25);

        canvas.addLayer(EDepthOrder.CURVE.getLayerZ(), cgl);

        return cgl;
    }

    protected void configureWaveDataLayers() {
        // Without both a configuration and an order there is nothing to lay out, yet the queue is
        // still cleared so stale samples do not reach the old curves.
        if (leadConfiguration.get() != null && leadOrder.get() != null) {
            // The grid is resized before the signals are chosen so that getDisplayedSignals works
            // with the new row and column counts.
            updateLayoutRowCount();
            updateSignalsOnLayout();
        }

        clearQueue();
    }

    /**
     * Clears the internal ecg queue
     *
     */
    protected void clearQueue() {
        ecgToUIQueue.clear();
    }

    public ObjectProperty<EViewLayout> layoutProperty() {
        return layout;
    }

    public ELeadConfiguration getLeadConfiguration() {
        return leadConfiguration.get();
    }

    public void setLeadConfiguration(final ELeadConfiguration leadConfiguration) {
        this.leadConfiguration.set(leadConfiguration);
    }

    public ObjectProperty<ELeadConfiguration> leadConfigurationProperty() {
        return leadConfiguration;
    }

    public ELeadOrder getLeadOrder() {
        return leadOrder.get();
    }

    public void setLeadOrder(ELeadOrder leadOrder) {
        this.leadOrder.set(leadOrder);
    }

    public ObjectProperty<ELeadOrder> leadOrderProperty() {
        return leadOrder;
    }

    protected StreamingCurveLayerFactory getOnlineCurveFactory() {
        return onlineCurveFactory;
    }

    public GridLayerLayout getCurveGridLayout() {
        return curveGridLayout;
    }

    // gets the millimeter paper layer
    protected MillimeterPaperLayer getMillimeterPaperLayer() {
        return millimeterPaperLayer;
    }

    // ----------------------------bindable properties----------------------------//
    public final ObjectProperty<Color> backgroundColorProperty() {
        return getMillimeterPaperLayer().backgroundColorProperty();
    }

    public final ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
        return getMillimeterPaperLayer().gridColorLightnessProperty();
    }

    public final ObjectProperty<EGridColor> gridColorProperty() {
        return getMillimeterPaperLayer().gridColorProperty();
    }

    public final BooleanProperty invertLightnessProperty() {
        return getMillimeterPaperLayer().invertLightnessProperty();
    }

    public final ObjectProperty<Color> scaleColorProperty() {
        return getCurveGroup().scaleColorProperty();
    }

    public final ObjectProperty<Color> textColorProperty() {
        return getCurveGroup().textColorProperty();
    }

    public final ObjectProperty<Color> leadColorProperty() {
        return getOnlineCurveFactory().leadColorProperty();
    }

    public final ObjectProperty<ELineWidth> lineWidthProperty() {
        return getOnlineCurveFactory().lineWidthProperty();
    }

    public DoubleProperty mmPerYProperty() {
        return curveGroup.mmPerYProperty();
    }

    public DoubleProperty mmPerSecondProperty() {
        return curveGroup.mmPerSecondProperty();
    }

    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    public void rotateLeadsUp() {
        if (startSignalIndex == 0) {
            // Steps one page back and wraps from the first page to the start of the last one. With
            // 12 leads in a 2x3 grid (6 per page), index 0 goes to 12-6=6, and 6 goes to max(0,
            // 0)=0. Needs a lead configuration to be set.
            startSignalIndex = leadConfiguration.get().getLeadGroup().getNumberOfLeads()
                    - (curveGridLayout.getColumnCount() * curveGridLayout.getRowCount());
        } else {
            startSignalIndex = Math.max(0, startSignalIndex - (curveGridLayout.getColumnCount() * curveGridLayout.getRowCount()));
        }
        updateSignalsOnLayout();
    }

    public void rotateLeadsDown() {
        // Steps one page forward and wraps to 0 only when the index equals the lead count exactly;
        // with 12 leads and 6 per page, 0 goes to 6, and 12 becomes 0.
        startSignalIndex += (curveGridLayout.getColumnCount() * curveGridLayout.getRowCount());
        if (startSignalIndex == leadConfiguration.get().getLeadGroup().getNumberOfLeads()) {
            startSignalIndex = 0;
        }
        updateSignalsOnLayout();
    }

    public ObjectProperty<BiFunction<ELeadConfiguration, ELeadOrder, List<ISignal>>> onSignalUpdateProperty() {
        return onSignalUpdate;
    }

    private void updateLayoutRowCount() {
        // A null layout gives an empty 0x0 grid.
        curveGridLayout.setColumnCount(layout.get() == null ? 0 : layout.get().getColumnCount());
        curveGridLayout.setRowCount(layout.get() == null ? 0 : layout.get().getRowCount());
    }

    private void updateSignalsOnLayout() {
        // The signal list returned for the current configuration and order replaces the grid's
        // signal list.
        curveGridLayout.setSignalList(onSignalUpdate.get().apply(getLeadConfiguration(), getLeadOrder()));
    }

    /**
     * @return The currently displayed signals according to the lead
     * configuration and lead order.
     */
    private List<ISignal> getDisplayedSignals(final ELeadConfiguration leadConfig, final ELeadOrder leadOrder) {

        // Validate the selection
        if (layout.get() == null || layout.get().getSignalCount() == 0
                || leadConfig.getSignals(leadOrder).size() % layout.get().getSignalCount() != 0) {
            // Returns an empty list when there is no layout, when the layout holds no signals, or
            // when the order's signal count is not a multiple of the layout's count; 12 signals
            // pass for a 12-signal layout but fail for a 5-signal one.
            return Collections.emptyList();
        }

        // The signal list comes from LeadOrderUtil and depends on the grid's current row count.
        final List<ISignal> ecgSignals = LeadOrderUtil.getSignalsForLeadConfiguration(leadConfig, leadOrder, curveGridLayout.getRowCount());
        final List<ISignal> displayedSignals = new ArrayList<>();

        if (!ecgSignals.isEmpty()) {
            final int displayedSignalCount = curveGridLayout.getColumnCount() * curveGridLayout.getRowCount();
            for (int idx = 0; idx < displayedSignalCount; idx++) {
                // Takes up to one page starting at startSignalIndex modulo the list size; indexes
                // past the end are skipped, not wrapped. With 12 signals and 6 per page, start 6
                // gives signals 6 to 11, while start 9 would give only 9 to 11.
                final int signalIdx = idx + (startSignalIndex % ecgSignals.size());
                if (signalIdx < ecgSignals.size()) {
                    displayedSignals.add(ecgSignals.get(signalIdx));
                }
            }
        }

        return displayedSignals;
    }

}

/*
 * Shows one ECG lead of a rhythm recording as continuous rows in a wave widget, with a vertical
 * time line on its left and an optional column of tools for scale, lead selection and paging.
 * Sample data enters through sampleDataProperty into a TimeLineDataController that shares the
 * TimeLine and VerticalTimeLine with the widget's curve group. The lead to draw is set through
 * displayedLead, whose listener replaces the layout's signal list. The lead-selection tool mirrors
 * the model's rhythm lead both ways, marker list changes are pushed to the curve layer factory,
 * and paging moves the shared TimeLine's start time by one screen of data.
 */
package ch.schiller.recording.rhythmecg.ui;

import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ContinuousSignalsLayout;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.ICurveLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.timeline.VerticalTimeLine;
import ch.schiller.fx.components.wavewidget.tool.IWaveDataWidgetTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.fx.components.wavewidget.tool.SelectSingleLeadTool;
import ch.schiller.recording.rhythmecg.IRhythmEcgModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ViewType;

import java.util.Collections;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class RhythmEcgPane extends BorderPane {
    
    /**
     * Markers handed to the curve layer factory; every change to this list resends the whole list.
     */
    private final ObservableList<EMarker> displayedMarkers = FXCollections.observableArrayList();
    private final ObjectProperty<ISignal> displayedLead = new SimpleObjectProperty<>();

    private final TimeLine timeLine = new TimeLine();
    private final VerticalTimeLine verticalTimeLine = new VerticalTimeLine();
    private final WaveDataWidget waveDataWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
    /**
     * Connects the sample data to the curve group and both time lines, so paging through timeLine
     * moves the shown signal.
     */
    private final TimeLineDataController waveDataWidgetController = new TimeLineDataController(waveDataWidget.getCurveGroup(), timeLine, verticalTimeLine);
    /**
     * Offline factory whose marker set is updated from displayedMarkers and whose lead names are
     * turned off.
     */
    private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
    private final SelectSingleLeadTool selectLeadTool;
    private final ScaleChangeTool scaleChangeTool;
    private final EcgPageNavigationTool ecgPageNavigationTool;
    
    public RhythmEcgPane(final IRhythmEcgModel rhythmModel, final ViewType viewType) {
        this(rhythmModel, viewType, true);
    }

    /**
     * With showTools false the tools are still created and installed on the widget; only the
     * right-hand column holding them is left out, so the scale and lead properties keep working.
     */
    public RhythmEcgPane(final IRhythmEcgModel rhythmModel, final ViewType viewType, final boolean showTools) {
        curveLayerFactory.setShowLeadName(false);
        final var layout = new ContinuousSignalsLayout(waveDataWidget.getCurveGroup(), curveLayerFactory);
        // Each row holds at most 20 seconds of signal at a row height of 90; the layout must be
        // set on the curve group before any lead change, because the displayedLead listener writes
        // to the group's current layout.
        layout.setMaxDurationPerRow(Duration.seconds(20));
        layout.setRowHeight(90);
        waveDataWidget.getCurveGroup().setCurveLayerLayout(layout);
        getStyleClass().add("wavewidget");
        final var innerPane = new BorderPane();
        innerPane.setCenter(waveDataWidget);
        innerPane.setLeft(verticalTimeLine);
        setCenter(innerPane);
        scaleChangeTool = new ScaleChangeTool();
        scaleChangeTool.setPopupSide(Side.LEFT);
        // Limits the scale tool to two amplitude choices and one speed, 6.25 mm/s.
        scaleChangeTool.getAmplitudes().setAll(EWaveWidgetAmplitude._2_5_mm_per_mV, EWaveWidgetAmplitude._5_mm_per_mV);
        scaleChangeTool.getSpeeds().setAll(EWaveWidgetSpeed._6_25_mm_per_s);
        scaleChangeTool.installOn(waveDataWidget, false);
        
        selectLeadTool = new SelectSingleLeadTool();
        selectLeadTool.setPopupSide(Side.LEFT);
        // Lead choices follow the model's lead configuration, and the selected signal stays in
        // sync with the model's rhythm lead in both directions.
        selectLeadTool.leadConfigurationProperty().bind(rhythmModel.leadconfigProperty());
        selectLeadTool.selectedSignalProperty().bindBidirectional(rhythmModel.rhythmLeadProperty());
        selectLeadTool.installOn(waveDataWidget, false);
        
        ecgPageNavigationTool = new EcgPageNavigationTool(timeLine, layout);
        if (showTools) {
            // Tools are stacked top to bottom in this order: scale, lead selection, then the
            // paging buttons.
            setRight(new VBox(scaleChangeTool, selectLeadTool, ecgPageNavigationTool));
        }
        // Any add, remove or replace sends the full current list to the factory as an array.
        displayedMarkers.addListener((ListChangeListener<EMarker>) e -> updateMarkerLayers());
        displayedLead.addListener((observable, oldValue, newValue) -> {
            // A null lead clears the layout with an empty list; any other value becomes a
            // one-element list, so this listener lays out at most one lead.
            waveDataWidget.getCurveGroup().getCurveLayerLayout().setSignalList(newValue == null ? Collections.emptyList() : Collections.singletonList(newValue));
        });
    }
    
    /**
     * Turns a time in milliseconds into a sample index using the current data's sampling
     * frequency, then scrolls so that sample is shown; e.g. at 500 Hz, 2000 ms gives sample 1000,
     * with any fraction cut off by the int cast. Sample data must be set first, since its metadata
     * is read directly.
     */
    public void ensureVisibility(final int timeInMs) {
        final var sampleIdx = (int)waveDataWidgetController.getSampleData().getMetaData().getSamplingFrequency().getSamplesForMilliseconds(timeInMs);
        waveDataWidgetController.ensureVisibility(sampleIdx);
    }
    
    private void updateMarkerLayers() {
        curveLayerFactory.addMarkersToDisplay(displayedMarkers.toArray(new EMarker[displayedMarkers.size()]));
    }
    
    public ObservableList<EMarker> getDisplayedMarkers() {
        return displayedMarkers;
    }
    
    public ObjectProperty<ISignal> displayedLeadProperty() {
        return displayedLead;
    }

    public void setMmPerSecond(final EWaveWidgetSpeed speed) {
        this.scaleChangeTool.selectedSpeedProperty().set(speed);
    }
    
    public ObjectProperty<EWaveWidgetAmplitude> mmPerMillivoltProperty() {
        return this.scaleChangeTool.selectedAmplitudeProperty();
    }
    
    public ObjectProperty<EWaveWidgetSpeed> mmPerSecondProperty() {
        return this.scaleChangeTool.selectedSpeedProperty();
    }

    public void setMetaDataInfoVisible(final boolean visible) {
        this.waveDataWidget.getCurveGroup().setMetaDataInfoVisible(visible);
    }
    
    public ObjectProperty<IImmutableSampleList2D> sampleDataProperty() {
        return this.waveDataWidgetController.sampleDataProperty();
    }

    public ObjectProperty<ELeadOrder> leadOrderProperty() {
        return this.selectLeadTool.leadOrderProperty();
    }
    
    public void moveUp() {
        this.ecgPageNavigationTool.moveUp();
    }

    public void moveDown() {
        this.ecgPageNavigationTool.moveDown();
    }
    
    /**
     * Up and down buttons that page the shared TimeLine by the layout's displayable duration,
     * enabled only while a page exists in that direction.
     */
    private static final class EcgPageNavigationTool extends VBox  implements IWaveDataWidgetTool {

        private final TimeLine timeline;
        private final ICurveLayerLayout layout;
        private final Button upButton;
        private final Button downButton;
        
        public EcgPageNavigationTool(final TimeLine timeline, final ICurveLayerLayout layout) {
            this.timeline = timeline;
            this.layout = layout;
            upButton = createToolButton();
            upButton.setGraphic(SchillerIconViewFactory.createGlyph(ESchillerIcon.CHEVRON_UP));
            upButton.setOnAction(e -> moveUp());
            // Up is disabled while the start time is exactly 0, the first page.
            upButton.disableProperty().bind(timeline.startTimeProperty().isEqualTo(0));
            downButton = createToolButton();
            downButton.setGraphic(SchillerIconViewFactory.createGlyph(ESchillerIcon.CHEVRON_DOWN));
            downButton.setOnAction(e -> moveDown());
            // Down is disabled once start time plus displayed duration reaches the total duration,
            // meaning the last page is in view.
            downButton.disableProperty().bind(timeline.startTimeProperty().add(timeline.displayedDurationProperty()).greaterThanOrEqualTo(timeline.durationProperty()));
            getChildren().setAll(upButton, downButton);
        }

        private Button createToolButton() {
            final var btn = new Button();
            btn.getStyleClass().add("sidebar-tool");
            return btn;
        }
        
        private void moveUp() {
            // Checking the disabled state makes the pane's public moveUp and moveDown obey the
            // same limits as button clicks.
            if (!upButton.isDisabled()) {
                // Steps back one displayable duration and clamps at 0, e.g. start 15 with a page
                // of 20 lands on 0 rather than -5.
                this.timeline.startTimeProperty().set(Math.max(0, this.timeline.startTimeProperty().get() - this.layout.getDisplayableDuration()));
            }
        }

        private void moveDown() {
            if (!downButton.isDisabled()) {
                // Advances by one displayable duration with no upper clamp; only the down button's
                // disabled binding stops further steps.
                this.timeline.startTimeProperty().set(this.timeline.startTimeProperty().get() + this.layout.getDisplayableDuration());
            }
        }
    }
}

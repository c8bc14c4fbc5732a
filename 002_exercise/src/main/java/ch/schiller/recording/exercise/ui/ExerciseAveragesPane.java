/*
 * Shows averaged ECG beats in a wave widget, with a reference average drawn behind them in a
 * second curve group that shares the main group's speed and amplitude scale. The lead
 * configuration and lead order properties drive grid layouts for both groups: a configuration
 * change recomputes the grid shape and the signal lists, while an order change only reassigns the
 * signals. The J-point and measurement properties feed an amplitude-slope overlay and the marker
 * layers. Callers push beats through sampleDataProperty and referenceSampleDataProperty, and
 * onResume applies the current speed and amplitude settings to the main curve group, which the
 * reference group follows.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.LeadOrderUtil;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.wavewidget.CenteredDataController;
import ch.schiller.fx.components.wavewidget.ICurveGroupController;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.MarkerLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.AbstractColumnRowLayout;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.tool.MagnifierTool;
import ch.schiller.fx.components.wavewidget.tool.MeasurementTool;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

/**
 * This shows the average information about the exercise.
 * 
 */
public class ExerciseAveragesPane 
    extends BorderPane
    implements ILifecycleComponent {

    private final MagnifierTool magnifierTool = new MagnifierTool();
    private final MeasurementTool measureTool = new MeasurementTool(3.0);

    /**
     * Starts as UNDEFINED, and the listeners below react only to changes, so both layouts stay at
     * their initial 1 by 1 grid with no signals until a configuration is set.
     */
    private final ObjectProperty<ELeadConfiguration> leadConfig =
            new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);

    private final ObjectProperty<ELeadOrder> leadOrder = 
            new SimpleObjectProperty<>(ELeadOrder.STANDARD);

    /**
     * Owned by the caller and read only in onResume; there is no listener, so a later change takes
     * effect on the next onResume.
     */
    private final ObjectProperty<EWaveWidgetAmplitude> amplitude;

    private final ObjectProperty<EWaveWidgetSpeed> speed;

    /**
     * Drives the amplitude-slope layer through a binding and the marker layers through the
     * listener in the constructor.
     */
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>();

    private final ObjectProperty<IImmutableMeasurementSet> measurements =
            new SimpleObjectProperty<>();

    private final WaveDataWidget waveDataWidget =
            WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);

    /**
     * Second curve group drawn on the widget's background layer and showing the reference average;
     * its scale is bound to the main curve group.
     */
    private final CurveGroupLayer referenceCurveGroup;

    /**
     * Each controller owns the sample data property of its curve group; the public sample data
     * accessors hand these properties out directly.
     */
    private final ICurveGroupController curveController;
    private final ICurveGroupController referenceController;

    private final AbstractColumnRowLayout curveLayout;

    private final AbstractColumnRowLayout referenceLayout;

    private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;

    /**
     * C'tor.
     * 
     * @param amplitude   amplitude property.
     * @param speed       speed property.
     * @param amplitudes  available amplitudes.
     * @param speeds      available speeds.
     */
    public ExerciseAveragesPane(
            ObjectProperty<EWaveWidgetAmplitude> amplitude,
            ObjectProperty<EWaveWidgetSpeed> speed,
            List<EWaveWidgetAmplitude> amplitudes,
            List<EWaveWidgetSpeed> speeds) {

        waveDataWidget.setId("UpperWaveDataWidget");    //$NON-NLS-1$
        waveDataWidget.getCurveGroup().setMetaDataInfoVisible(false);
        waveDataWidget.getCurveGroup().setScaleTextVisible(false);

        referenceCurveGroup = 
                new CurveGroupLayer(false, EScaleUnit.Mm_Per_Millivolt);

        // Speed and amplitude are bound to the main group, so the reference trace always uses the
        // same scale; because of these bindings, the reference group's scale cannot be set
        // directly.
        referenceCurveGroup
            .mmPerSecondProperty()
            .bind(waveDataWidget.getCurveGroup().mmPerSecondProperty());

        referenceCurveGroup
            .mmPerYProperty()
            .bind(waveDataWidget.getCurveGroup().mmPerYProperty());

        referenceCurveGroup.setMetaDataInfoVisible(false);

        // Both tools work only on the main widget, each installed with a different flag.
        magnifierTool.installOn(waveDataWidget, false);
        measureTool.installOn(waveDataWidget, true);

        curveController =
                new CenteredDataController(waveDataWidget.getCurveGroup());

        referenceController = 
                new CenteredDataController(referenceCurveGroup);

        this.amplitude = amplitude;
        this.speed = speed;

        setCenter(waveDataWidget);

        curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
        curveLayerFactory.setTitleVAlign(EVerticalAlign.CENTER);

        // Only the main curves display QRS onset and offset markers; the reference factory gets no
        // markers.
        curveLayerFactory.addMarkersToDisplay(EMarker.QRS_ONSET, EMarker.QRS_OFFSET);
        // The main factory's font size follows the curve group's font size, and the reference
        // factory binds its font size and line width to the main factory. Setting
        // leadFontSizeProperty or leadLineWidthProperty therefore changes both traces.
        curveLayerFactory.leadFontSizeProperty().bind(waveDataWidget.getCurveGroup().fontSizeProperty());

        DefaultCurveLayerFactory<ECGCurveLayer> referenceLayerFactory = 
                DefaultCurveLayerFactory.offlineFactory();
                
        referenceLayerFactory.setTitleVAlign(EVerticalAlign.CENTER);
        // A fixed lead color sets the reference trace apart from the main curves.
        referenceLayerFactory.leadColorProperty().set(Color.web("#55aaff"));    //$NON-NLS-1$
        referenceLayerFactory.leadFontSizeProperty().bind(curveLayerFactory.leadFontSizeProperty());
        referenceLayerFactory.leadLineWidthProperty().bind(curveLayerFactory.leadLineWidthProperty());

        // Both layouts start with 1 column and 1 row until a lead configuration sets the real
        // grid.
        curveLayout = new GridLayerLayout(
                waveDataWidget.getCurveGroup(), curveLayerFactory, 1, 1);

        referenceLayout = new GridLayerLayout(
                referenceCurveGroup, referenceLayerFactory, 1, 1);

        waveDataWidget.getCurveGroup().setCurveLayerLayout(curveLayout);
        referenceCurveGroup.setCurveLayerLayout(referenceLayout);

        // The grid shape must be set before the signals, because updateSignalsOnLayout asks the
        // layout for its row count when fetching the signal list.
        leadConfig.addListener((InvalidationListener) e -> {
            updateCurveLayout(curveLayout);
            updateSignalsOnLayout(curveLayout);

            updateCurveLayout(referenceLayout);
            updateSignalsOnLayout(referenceLayout);
        });

        // A new lead order keeps the grid shape and only reorders the signals placed in it.
        leadOrder.addListener((InvalidationListener) e -> {
            updateSignalsOnLayout(curveLayout);
            updateSignalsOnLayout(referenceLayout);
        });

        AmplitudeSlopeLayer amplitudeSlopeLayer = 
                new AmplitudeSlopeLayer(waveDataWidget.getCurveGroup());

        amplitudeSlopeLayer.jPointProperty().bind(jPoint);
        amplitudeSlopeLayer.measurementsProperty().bind(measurements);

        // Pushes the new J-point time into every MarkerLayer found in the main curve group; marker
        // layers of the reference group are not touched.
        jPoint.addListener((observable, oldValue, newValue) -> {

            for (MarkerLayer markerLayer : 
                waveDataWidget.getCurveGroup().<MarkerLayer>getLayers(MarkerLayer.class, true)) {
                
                markerLayer.setjPointTimeInMs(newValue.getValue());
            }
        });

        // The slope overlay is drawn at marker depth and the reference group at background depth,
        // so the reference trace lies beneath the main curves.
        waveDataWidget.getLayeredCanvas().addLayer(
                EDepthOrder.MARKERS.getLayerZ(), amplitudeSlopeLayer);

        waveDataWidget.getLayeredCanvas().addLayer(
                EDepthOrder.BACKGROUND.getLayerZ(), referenceCurveGroup);
    }

    /**
     * Fetches the signals for the current configuration and order, sized by the layout's row
     * count, and replaces the layout's signal list.
     */
    private void updateSignalsOnLayout(AbstractColumnRowLayout layout) {
        
        List<ISignal> signals = 
                LeadOrderUtil.getSignalsForLeadConfiguration(
                        leadConfig.get(), 
                        leadOrder.get(), 
                        layout.getRowCount());

        layout.setSignalList(signals);
    }

    /**
     * Maps the configuration's lead count to a fixed grid. 9 leads give 3 by 3, 12 give 4 columns
     * by 3 rows, 15 give 5 by 3, and 16 give 4 by 4, so every cell holds one lead. Any other count
     * sets 0 columns and 0 rows.
     */
    private void updateCurveLayout(AbstractColumnRowLayout layout) {

        int signalCount = leadConfig.get().getLeadGroup().getNumberOfLeads();
        switch (signalCount) {

            case 9:
                layout.setColumnCount(3);
                layout.setRowCount(3);
                break;

            case 12:
                layout.setColumnCount(4);
                layout.setRowCount(3);
                break;

            case 15:
                layout.setColumnCount(5);
                layout.setRowCount(3);
                break;

            case 16:
                layout.setColumnCount(4);
                layout.setRowCount(4);
                break;

            default:
                layout.setColumnCount(0);
                layout.setRowCount(0);
                break;
        }
    }

    /**
     * Gets the sample data property for the signal display.
     *
     * @return sample data property.
     */
    public final ObjectProperty<IImmutableSampleList2D> sampleDataProperty() {

        // Setting this property feeds the main curve group through its controller.
        return curveController.sampleDataProperty();
    }

    /**
     * Gets the sample data property for the reference display.
     *
     * @return sample data property.
     */
    public final ObjectProperty<IImmutableSampleList2D> referenceSampleDataProperty() {

        // Setting this property feeds the reference curve group, independent of the main samples.
        return referenceController.sampleDataProperty();
    }

    /**
     * Gets the lead configuration property.
     *
     * @return lead configuration property.
     */
    public final ObjectProperty<ELeadConfiguration> leadConfigProperty() {

        return leadConfig;
    }

    /**
     * Gets the lead order property.
     *
     * @return lead order property.
     */
    public final ObjectProperty<ELeadOrder> leadOrderProperty() {

        return leadOrder;
    }
    /**
     * Gets the magnifier tool.
     *
     * @return magnifier tool.
     */
    public final MagnifierTool getMagnifierTool() {
        return magnifierTool;
    }

    /**
     * Gets the measurement tool.
     *
     * @return measurement tool.
     */
    public final MeasurementTool getMeasureTool() {
        return measureTool;
    }

    /**
     * Gets the J-Point property.
     *
     * @return J-Point property.
     */
    public ObjectProperty<EJPoint> jPointProperty() {

        return jPoint;
    }

    /**
     * Gets the measurement property.
     *
     * @return  measurement property.
     */
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        
        return measurements;
    }

    /**
     * Gets the grid color property.
     *
     * @return grid color property.
     */
    public ObjectProperty<EGridColor> gridColorProperty() {

        return waveDataWidget.gridColorProperty();
    }
    
    /**
     * Gets the grid color lightness property.
     *
     * @return grid color lightness property.
     */
    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {

        return waveDataWidget.gridColorLightnessProperty();
    }

    /**
     * Gets the lead font size property.
     *
     * @return lead font size property.
     */
    public DoubleProperty leadFontSizeProperty() {

        // The curve group's font size, which both curve layer factories follow through their
        // bindings.
        return waveDataWidget.getCurveGroup().fontSizeProperty();
    }

    /**
     * Gets the lead line width property.
     *
     * @return lead line width property.
     */
    public ObjectProperty<ELineWidth> leadLineWidthProperty() {

        // Returns the main factory's property; the reference factory is bound to it, so both
        // traces change together.
        return curveLayerFactory.leadLineWidthProperty();
    }

    /**
     * Gets referenceVisible property.
     *
     * @return  property of the reference visibility.
     */
    public BooleanProperty referenceVisibleProperty() {

        // Hiding the reference group removes only the background reference trace; the main curves
        // stay visible.
        return referenceCurveGroup.visibleProperty();
    }

    /**
     * Show or hide the iso-electric line.
     *
     * @param showIsoelectricLine show or not the iso-electric line.
     */
    public void showIsoelectricLine(boolean showIsoelectricLine) {

        // Applies only to the main factory; the reference factory is left unchanged.
        curveLayerFactory.setShowIsoelectricLine(showIsoelectricLine);
    }

    @Override
    public void onResume() {
        
        // Copies the current speed and amplitude into the main curve group, and the reference
        // group follows through its bindings. Values changed while resumed are not picked up until
        // the next onResume.
        waveDataWidget.getCurveGroup().setMmPerSecond(speed.get().getSpeed());
        waveDataWidget.getCurveGroup().setMmPerY(amplitude.get().getAmplitude());
    }
}

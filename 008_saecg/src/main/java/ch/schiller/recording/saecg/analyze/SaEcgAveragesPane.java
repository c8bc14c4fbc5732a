/*
 * Displays SAECG average curves in a wave widget laid out as a grid, with scroll and scale
 * handling but no visible scale. The constructor wires together the widget, a centered data
 * controller, a curve-layer factory that shows selected markers, and a scroll handler. Signals and
 * samples then arrive through setSignalList and sampleDataProperty. Display settings live in the
 * pane's own properties and are bound into the factory, scale tool and widget from onResume on, so
 * values set earlier take effect then. Measurement and magnifier tools are optional, and each can
 * be added once.
 */
package ch.schiller.recording.saecg.analyze;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.fx.components.wavewidget.CenteredDataController;
import ch.schiller.fx.components.wavewidget.ICurveGroupController;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layer.WaveWidgetScrollHandler;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.tool.MagnifierTool;
import ch.schiller.fx.components.wavewidget.tool.MeasurementTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.layout.BorderPane;

/** Wave-history consists of grid layer, a wave widget, scroll, scale and trigger handler. */
public final class SaEcgAveragesPane
        extends BorderPane
        implements ILifecycleComponent
{
    // FIELDS ==========================================================================================================

    /** Handles change of speed and amplitude. */
    private final ScaleChangeTool scaleChangeTool = new ScaleChangeTool();

    /**
     * Defaults to Normal. It reaches the curve-layer factory only once onResume binds it, so edits
     * made before then apply at that point.
     */
    private final ObjectProperty<ELineWidth> leadLineWidth = new SimpleObjectProperty<ELineWidth>(ELineWidth.Normal);

    private final ObjectProperty<EGridColor> gridColor = new SimpleObjectProperty<EGridColor>(EGridColor.Grey);

    private final ObjectProperty<EGridColorLightness> gridColorLightness =
            new SimpleObjectProperty<EGridColorLightness>(EGridColorLightness.Normal);

    /**
     * Once onResume binds it, this value drives both the factory's lead font size and the curve
     * group's font size.
     */
    private final DoubleProperty fontSize = new SimpleDoubleProperty(3.0);

    /**
     * Starts without a value. onResume binds it bidirectionally to the scale tool, and that first
     * copies this value into the tool, so if it is still null the tool's selection is cleared.
     */
    private final ObjectProperty<EWaveWidgetAmplitude> amplitude = new SimpleObjectProperty<EWaveWidgetAmplitude>();

    /**
     * Linked to the scale tool's selected speed in the same bidirectional way as the amplitude,
     * and unset until it is assigned.
     */
    private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<EWaveWidgetSpeed>();

    /**
     * Created with the mm-per-millivolt scale unit. Every curve-group call below goes through this
     * widget.
     */
    private final WaveDataWidget waveDataWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);

    /** Controls all data of the wave */
    private final ICurveGroupController waveController;

    /** The factory of all lead-curve layers. */
    private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;

    /** Points out the values of the patient. */
    private MeasurementTool measurementTool;

    /** Enables different magnifying of the wave */
    private MagnifierTool magnifierTool;

    // CONSTRUCTORS ====================================================================================================

    /** Consists of grid layer, a wave widget, scroll, scale and trigger handler. */
    public SaEcgAveragesPane(List<EWaveWidgetAmplitude> amplitudes,
                             List<EWaveWidgetSpeed> speeds,
                             boolean showBandWidth)
    {
        super();

        // One flag switches both the metadata info and the bandwidth info of the curve group.
        waveDataWidget.getCurveGroup().setMetaDataInfoVisible(showBandWidth);
        waveDataWidget.getCurveGroup().setBandwidthInfoVisible(showBandWidth);

        // in this screen the scaleway should not be visible but the functions should be active
        scaleChangeTool.installOn(waveDataWidget, false);
        // The entries of the given lists are appended to the tool's choices, so later changes to
        // those lists do not reach the tool.
        scaleChangeTool.getAmplitudes().addAll(amplitudes);
        scaleChangeTool.getSpeeds().addAll(speeds);

        // sampleDataProperty returns this controller's sample-data property, and the scroll
        // handler below uses the controller too.
        waveController = new CenteredDataController(waveDataWidget.getCurveGroup());
        setCenter(waveDataWidget);

        curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
        curveLayerFactory.setTitleVAlign(EVerticalAlign.CENTER);
        // These six marker types are added to the ones the factory displays.
        curveLayerFactory.addMarkersToDisplay(EMarker.PM_TRIGGER,
                                              EMarker.P_ONSET,
                                              EMarker.P_OFFSET,
                                              EMarker.QRS_ONSET,
                                              EMarker.QRS_OFFSET,
                                              EMarker.T_OFFSET);

        // The layout receives the factory and is later the target of setSignalList, so it must
        // exist before any signals are set.
        waveDataWidget.getCurveGroup().setCurveLayerLayout(new GridLayerLayout(waveDataWidget.getCurveGroup(),
                                                                               curveLayerFactory,
                                                                               1,
                                                                               3));

        // Scroll handling is built from the curve group, the controller and the scale tool,
        // together with a fresh time line.
        waveDataWidget.setOnScroll(new WaveWidgetScrollHandler(waveDataWidget.getCurveGroup(),
                                                               waveController,
                                                               scaleChangeTool,
                                                               new TimeLine()));

        // no scale
        waveDataWidget.getCurveGroup().setScaleVisible(false);

    }

    // PUBLIC METHODS ==================================================================================================

    public void addMeasurementTool()
    {
        // Each tool can be added only once. A second call throws, and the getter returns null
        // until the first call.
        if (measurementTool != null)
        {
            throw new IllegalStateException("Measurement tool has already been added");
        }

        measurementTool = new MeasurementTool(3.0);
        measurementTool.installOn(waveDataWidget, true);
    }

    /**
     * Follows the same once-only rule as the measurement tool.
     */
    public void addMagnifierTool()
    {
        if (magnifierTool != null)
        {
            throw new IllegalStateException("Magnifier tool has already been added");
        }

        magnifierTool = new MagnifierTool();
        magnifierTool.installOn(waveDataWidget, false);
    }

    /** Forwards to the layout object. */
    public void setSignalList(List<? extends ISignal> signalList)
    {
        // forward the signal list to the layout
        waveDataWidget.getCurveGroup().getCurveLayerLayout().setSignalList(signalList);
    }

    /** This property containes the {@link IImmutableSampleList2D}. */
    public ObjectProperty<IImmutableSampleList2D> sampleDataProperty()
    {
        // No local copy is kept: the controller's own property is returned, so bindings and writes
        // act directly on the controller.
        return waveController.sampleDataProperty();
    }
    
    public ScaleChangeTool getScaleChangeTool()
    {
        return scaleChangeTool;
    }

    /**
     * Null until addMeasurementTool has run.
     */
    public MeasurementTool getMeasurementTool()
    {
        return measurementTool;
    }

    public MagnifierTool getMagnifierTool()
    {
        return magnifierTool;
    }
    
    /** Scaling factor for the y-axis. */
    public ObjectProperty<EWaveWidgetAmplitude> amplitudeProperty()
    {
        // Exposed for callers to bind to. It is connected to the scale tool only from onResume
        // until onPause.
        return amplitude;
    }

    /** Scaling factor for the x-axis. */
    public ObjectProperty<EWaveWidgetSpeed> speedProperty()
    {
        return speed;
    }

    public ObjectProperty<EGridColor> gridColorProperty()
    {
        return gridColor;
    }

    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty()
    {
        return gridColorLightness;
    }

    public DoubleProperty fontSizeProperty()
    {
        return fontSize;
    }

    public ObjectProperty<ELineWidth> leadLineWidthProperty()
    {
        return leadLineWidth;
    }

    // INTERFACE: ILifecycleComponent ==================================================================================

    @Override
    public void onResume()
    {
        // Binds each display property into its consumer. While they are bound, the widget's and
        // factory's properties cannot be set directly.
        curveLayerFactory.leadLineWidthProperty().bind(leadLineWidth);
        curveLayerFactory.leadFontSizeProperty().bind(fontSize);

        // The binding is bidirectional, so a selection changed through the scale tool is written
        // back to amplitude and speed.
        scaleChangeTool.selectedAmplitudeProperty().bindBidirectional(amplitude);
        scaleChangeTool.selectedSpeedProperty().bindBidirectional(speed);
        waveDataWidget.gridColorLightnessProperty().bind(gridColorLightness);
        waveDataWidget.gridColorProperty().bind(gridColor);
        waveDataWidget.getCurveGroup().fontSizeProperty().bind(fontSize);
    }

    @Override
    public void onPause()
    {
        // Releases the line width, the scale selections and the grid colours. Those consumers keep
        // their last value until the next onResume.
        curveLayerFactory.leadLineWidthProperty().unbind();

        scaleChangeTool.selectedAmplitudeProperty().unbindBidirectional(amplitude);
        scaleChangeTool.selectedSpeedProperty().unbindBidirectional(speed);
        waveDataWidget.gridColorLightnessProperty().unbind();
        waveDataWidget.gridColorProperty().unbind();
    }
}

package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.LeadOrderUtil;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.wavewidget.CenteredDataController;
import ch.schiller.fx.components.wavewidget.ICurveGroupController;
import ch.schiller.fx.components.wavewidget.SimpleDataController;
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
import ch.schiller.fx.components.wavewidget.tool.RotateLeadsTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.recording.exercise.ExerciseStepModel;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;

/**
 * Displays the average ECG of an exercise step in a grid of one or two columns, with the pre-stress
 * reference averages drawn behind it.
 */
public class AverageMxNEcgPane extends BorderPane implements ILifecycleComponent {

    /** The model of the current exercise step. */
    private final ExerciseStepModel stepModel;

    /** The currently active lead configuration */
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>(ELeadOrder.STANDARD);
    /**
     * Null until onResume binds it to the exercise model.
     */
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>();

    /**
     * Null until onResume binds it to the step measurements.
     */
    private final ObjectProperty<IMeasurementSet> measurements = new SimpleObjectProperty<>();

    /** Keeps track of the scale of the wavewidget */
    private final ScaleChangeTool scaleChangeTool = new ScaleChangeTool();
    /** Keeps track of the magnifier state */
    private final MagnifierTool magnifierTool = new MagnifierTool();
    /** Keeps track of the rotate leads state */
    private final RotateLeadsTool rotateLeadsTool = new RotateLeadsTool();

    /** This binds the average sample list to the curve group */
    private final ICurveGroupController waveDataWidgetController;
    /** This binds the reference average sample list to the reference curve group */
    private final ICurveGroupController referenceController;
    /** The current wave widget that we added. */
    private final WaveDataWidget waveDataWidget;

    /** The number of average columns (one or two). */
    private final int columnCount;
    /** The curve group displaying the reference curve group */
    private CurveGroupLayer referenceCurveGroup;
    /** The layout storing the layout of the reference curve group. */
    private GridLayerLayout referenceLayout;
    /** The curve grid storing the 'normal' curve group. */
    private GridLayerLayout curveGridLayout;
    /** The factory that's used to create the curve layers. */
    private DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;
    private final IExerciseEcgModel exerciseEcgModel;

    /**
     * columnCount must be 1 or 2; it sets the column count of both grids.
     */
    public AverageMxNEcgPane(IExerciseEcgModel exerciseEcgModel, ExerciseStepModel stepModel, int columnCount) {
        this.stepModel = stepModel;
        this.exerciseEcgModel = exerciseEcgModel;
        this.columnCount = columnCount;
        getStyleClass().add("average-mxn-ecg-page");
        // Only one or two columns are accepted; anything else throws before any widget is
        // installed.
        if ((columnCount == 1) || (columnCount == 2)) {
            // All ok.
        } else {
            throw new IllegalStateException("This pane is only working with one or two columns of averages");
        }
        this.waveDataWidget = installWaveWidget();
        // Must run after installWaveWidget, because the reference group binds to the main curve
        // group and to curveLayerFactory, which are only set there.
        this.referenceCurveGroup = installReferenceCurveGroup();

        // Install the magnifier tool on the wave data widget.
        magnifierTool.installOn(waveDataWidget, false);
        // Install a component to change scale of the wave widget.
        scaleChangeTool.installOn(waveDataWidget, false);
        // and add a tool to rotate the leads.
        rotateLeadsTool.installOn(waveDataWidget, false);

        // This handles reference data
        referenceController = new CenteredDataController(referenceCurveGroup);
        waveDataWidgetController = new SimpleDataController(waveDataWidget.getCurveGroup());
        // New average data ends any active tool and recomputes the minimum width, which depends on
        // the displayed data.
        waveDataWidgetController.sampleDataProperty().addListener((observable, oldValue, newValue) -> {
            // Cancel any tool
            waveDataWidget.activeToolProperty().set(null);

            // Whenever we have new wave data, this needs to update the minimum width.
            updateMinimumWidth();
        });

        // Whenever the speed changes we need to update the width of this screen as well, because the duration will change
        scaleChangeTool.selectedSpeedProperty().addListener((observable, oldValue, newValue) -> updateMinimumWidth());

        // Amplitude slope markers, measured amplitude, and slope values.
        AmplitudeSlopeLayer amplitudeSlopeLayer = new AmplitudeSlopeLayer(waveDataWidget.getCurveGroup());
        amplitudeSlopeLayer.jPointProperty().bind(jPoint);
        amplitudeSlopeLayer.measurementsProperty().bind(measurements);
        amplitudeSlopeLayer.fontSizeProperty().bind(waveDataWidget.getCurveGroup().fontSizeProperty());
        // Show this amplitude layer at depth 1000
        waveDataWidget.getLayeredCanvas().addLayer(1000, amplitudeSlopeLayer);

        // Add the curve group of the reference to the canvas.
        waveDataWidget.getLayeredCanvas().addLayer(EDepthOrder.BACKGROUND.getLayerZ(), referenceCurveGroup);

        // Standard listeners.
        installListeners();
    }

    /**
     * Besides returning the widget, this sets curveLayerFactory and curveGridLayout and makes the
     * widget this pane's center.
     */
    private WaveDataWidget installWaveWidget() {
        WaveDataWidget waveWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
        this.getStyleClass().add("wavewidget");
        setCenter(waveWidget);

        curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
        // Lead titles at the top; show the QRS onset and offset markers.
        curveLayerFactory.setTitleVAlign(EVerticalAlign.TOP);
        curveLayerFactory.addMarkersToDisplay(EMarker.QRS_ONSET, EMarker.QRS_OFFSET);
        // Lead labels scale with the curve group font size; the reference factory follows this
        // binding.
        curveLayerFactory.leadFontSizeProperty().bind(waveWidget.getCurveGroup().fontSizeProperty());
        // Start with a 1x1 grid; it is resized when the lead configuration changes.
        this.curveGridLayout = new GridLayerLayout(waveWidget.getCurveGroup(), curveLayerFactory, 1, 1);

        // Hide meta data info.
        waveWidget.getCurveGroup().setMetaDataInfoVisible(false);
        waveWidget.getCurveGroup().setScaleTextVisible(false);

        waveWidget.getCurveGroup().setCurveLayerLayout(curveGridLayout);
        return waveWidget;
    }

    private CurveGroupLayer installReferenceCurveGroup() {
        CurveGroupLayer cgl = new CurveGroupLayer(false, EScaleUnit.Mm_Per_Millivolt);
        // Follow the speed of the main curve group.
        cgl.mmPerSecondProperty().bind(waveDataWidget.getCurveGroup().mmPerSecondProperty());
        // Follow the amplitude scale of the main curve group.
        cgl.mmPerYProperty().bind(waveDataWidget.getCurveGroup().mmPerYProperty());

        cgl.setMetaDataInfoVisible(false);
        // Create a factory for such a reference curve group.
        DefaultCurveLayerFactory<ECGCurveLayer> referenceLayerFactory = DefaultCurveLayerFactory.offlineFactory();
        referenceLayerFactory.setShowLeadName(false);
        // We freeze the reference lead to use blue.
        referenceLayerFactory.leadColorProperty().set(Color.web("#55aaff"));
        // Font size and line width follow the main factory, so curveLayerFactory must exist before
        // this method runs.
        referenceLayerFactory.leadFontSizeProperty().bind(curveLayerFactory.leadFontSizeProperty());
        referenceLayerFactory.leadLineWidthProperty().bind(curveLayerFactory.leadLineWidthProperty());

        // Start with a 1x1 grid; it is resized when the lead configuration changes.
        this.referenceLayout = new GridLayerLayout(cgl, referenceLayerFactory, 1, 1);
        cgl.setCurveLayerLayout(referenceLayout);
        return cgl;
    }

    private void installListeners() {
        // Order matters: the grid size must be set before the signals, since updateSignalsOnLayout
        // reads the row count, and the rotate tool comes last because it reads the signal list
        // just assigned to curveGridLayout.
        leadConfig.addListener(e -> {
            updateCurveLayout(referenceLayout);
            updateSignalsOnLayout(referenceLayout);

            updateCurveLayout(curveGridLayout);
            updateSignalsOnLayout(curveGridLayout);

            updateRotateLeadsTool();
        });
        // The two layouts do not depend on each other, so their order here is free; the same
        // size-then-signals and rotate-tool-last rules apply as above.
        leadOrder.addListener(e -> {
            updateCurveLayout(curveGridLayout);
            updateSignalsOnLayout(curveGridLayout);
            updateCurveLayout(referenceLayout);
            updateSignalsOnLayout(referenceLayout);

            updateRotateLeadsTool();
        });
        // Update the marker layer if the jPoint changes.
        jPoint.addListener((observable, oldValue, newValue) -> {
            // Runs only when the J-point value changes; rotations reapply it separately.
            for (MarkerLayer markerLayer : waveDataWidget.getCurveGroup().getLayers(MarkerLayer.class, true)) {
                markerLayer.setjPointTimeInMs(newValue.getValue());
            }
        });
    }

    private void updateCurveLayout(AbstractColumnRowLayout layout) {
        // The row count depends on the lead count: 15 or 16 leads give 8 rows and 9 or 12 give 6,
        // for example 12 leads in 2 columns fill 6 x 2 = 12 cells. Any other count gives a 0 x 0
        // grid. The rotate tool's row count is kept equal to the layout's.
        int signalCount = leadConfig.get().getLeadGroup().getNumberOfLeads();
        // Update the grid count.
        switch (signalCount) {
            case 15:
            case 16:
                // Now set column count,
                layout.setColumnCount(columnCount);
                layout.setRowCount(8);
                rotateLeadsTool.setRowCount(8);
                break;
            case 9:
            case 12:
                layout.setColumnCount(columnCount);
                layout.setRowCount(6);
                rotateLeadsTool.setRowCount(6);
                break;
            default:
                layout.setColumnCount(0);
                layout.setRowCount(0);
                rotateLeadsTool.setRowCount(0);
                break;
        }
    }

    private void updateRotateLeadsTool() {
        // Update the rotate leads tool with the available signals. It needs to be able to reach all the leads and rotate them among each
        // other.
        rotateLeadsTool.setAvailableSignals(curveGridLayout.getSignalList());
    }

    /** Rotates the leads down. */
    public void rotateLeadsDown() {
        rotateLeadsTool.rotateDown();
        // Update the marker layer.
        for (MarkerLayer markerLayer : waveDataWidget.getCurveGroup().getLayers(MarkerLayer.class, true)) {
            // Reapplies the current J-point to every marker layer after the rotation. This
            // dereferences jPoint, so a J-point must already be set through onResume.
            markerLayer.setjPointTimeInMs(jPoint.get().getValue());
        }
    }

    /** Rotates the leads up. */
    public void rotateLeadsUp() {
        rotateLeadsTool.rotateUp();
        // Update the marker layer.
        for (MarkerLayer markerLayer : waveDataWidget.getCurveGroup().getLayers(MarkerLayer.class, true)) {
            // Same as rotateLeadsDown: the J-point must be set before this is called.
            markerLayer.setjPointTimeInMs(jPoint.get().getValue());
        }
    }

    private void updateSignalsOnLayout(AbstractColumnRowLayout layout) {
        // Update the lead configuration for the signals to be displayed.
        List<ISignal> signals = LeadOrderUtil.getSignalsForLeadConfiguration(leadConfig.get(), leadOrder.get(), layout.getRowCount());
        layout.setSignalList(signals);
    }
    /**
     * Update the minimum width of the widget to the width of the curve layout.
     */
    private void updateMinimumWidth() {
        // Called on new sample data and on speed changes, since both change the layout width.
        double width = waveDataWidget.getCurveGroup().getCurveLayerLayout().getLayoutWidth();
        setMinWidth(width);
    }

    /** @return The property for whether the magnifier is active. */
    public BooleanProperty magnifierToolActiveProperty() {
        return magnifierTool.selectedProperty();
    }

    /** @return The property for the gridColor. */
    public ObjectProperty<EGridColor> gridColorProperty() {
        return waveDataWidget.gridColorProperty();
    }

    public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
        return waveDataWidget.gridColorLightnessProperty();
    }

    /** @return The property for the curve group's font size. */
    public DoubleProperty fontSizeProperty() {
        return waveDataWidget.getCurveGroup().fontSizeProperty();
    }

    /**
     * @return The property of the {@link ELeadOrder}
     */
    public ObjectProperty<ELeadOrder> leadOrderProperty() {
        return leadOrder;
    }

    /**
     * The reference factory's line width is bound to this one, so changes apply to both.
     */
    public ObjectProperty<ELineWidth> leadLineWidthProperty() {
        return curveLayerFactory.leadLineWidthProperty();
    }

    /**
     * Toggles the whole reference layer; the averages stay visible.
     */
    public BooleanProperty referenceVisibleProperty() {
        return referenceCurveGroup.visibleProperty();
    }

    /**
     * Affects only the main curve factory; the reference factory keeps its own setting.
     */
    public void showIsoelectricLine(boolean showIsoelectricLine) {
        this.curveLayerFactory.setShowIsoelectricLine(showIsoelectricLine);
    }

    @Override
    public void onResume() {
        // Follow the lead configuration of the exercise.
        leadConfig.bind(exerciseEcgModel.leadconfigProperty());
        // And the selected scale from the scale change tool.
        scaleChangeTool.selectedAmplitudeProperty().bind(exerciseEcgModel.averageAmplitudeProperty());
        // A speed change here also reaches the width listener installed in the constructor.
        scaleChangeTool.selectedSpeedProperty().bind(exerciseEcgModel.averageSpeedProperty());
        jPoint.bind(exerciseEcgModel.jPointProperty());

        // The reference binding is recomputed each time the pre-stress reference changes and
        // yields null when there is none.
        this.waveDataWidgetController.sampleDataProperty().bind(this.stepModel.averageSampleDataProperty());
        // The reference samples come from the pre-stress reference, if there is one.
        this.referenceController.sampleDataProperty().bind(Bindings.createObjectBinding(() -> {
            // Without a pre-stress reference there is no reference at all.
            if (exerciseEcgModel.preStressReferenceBinding().get() == null) {
                return null;
            }
            return exerciseEcgModel.preStressReferenceBinding().get().getAverageSampleList();
        }, exerciseEcgModel.preStressReferenceBinding()));

        measurements.bind(stepModel.measurementsProperty());
    }

    @Override
    public void onPause() {
        // Clean all binding information.
        leadConfig.unbind();
        scaleChangeTool.selectedAmplitudeProperty().unbind();
        scaleChangeTool.selectedSpeedProperty().unbind();
        jPoint.unbind();

        this.waveDataWidgetController.sampleDataProperty().unbind();
        this.referenceController.sampleDataProperty().unbind();
        measurements.unbind();
    }

    public double getCurveWidth() {
        // Returns the wider of the main and reference layouts.
        return Math.max(curveGridLayout.getLayoutWidth(), referenceLayout.getLayoutWidth());
    }

}

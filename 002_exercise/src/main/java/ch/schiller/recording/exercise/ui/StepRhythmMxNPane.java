/*
 * Builds a JavaFX rhythm pane that draws the current ECG sample data as a grid of curve layers,
 * with a tool column on the left, a time line underneath and a filtering label laid over the whole
 * view. A change of lead configuration recomputes the grid's rows and columns and then reassigns
 * signals, while a change of lead order only reassigns signals. The measurement, magnifier and
 * interval tools are optional, and each can be added once. onResume binds the scale tool, interval
 * tool, slope layer and heart-rate consumer to the exercise model, and onPause releases those
 * bindings, so the two calls are meant to alternate.
 */
package ch.schiller.recording.exercise.ui;

import ch.schiller.commons.I18N;
import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.LeadOrderUtil;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.AmplitudeSlopeLayer;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layer.WaveWidgetScrollHandler;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.tool.HeartrateIntervalSupplier;
import ch.schiller.fx.components.wavewidget.tool.IntervalTool;
import ch.schiller.fx.components.wavewidget.tool.MagnifierTool;
import ch.schiller.fx.components.wavewidget.tool.MeasurementTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.fx.components.wavewidget.tool.SelectJPointTool;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.exercise.analyze.steptable.ExerciseIntervalToolHrChangeConsumer;
import ch.schiller.recording.exercise.analyze.sttrendchart.STTrendChartLegend;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.List;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/** Rhythm Display, consisting of 1 MxN layout of signals */
public class StepRhythmMxNPane extends BorderPane implements ILifecycleComponent {
	private final ObjectProperty<EVerticalAlign> leadTitleVAlignProperty;
	private final ObjectProperty<ELeadConfiguration> leadConfiguration;
	private final ObjectProperty<ELeadOrder> leadOrder;
	private final BooleanProperty filtering;
	private final ObjectProperty<EJPoint> jPoint;
	private final ObservableList<EJPoint> jPoints;

	private final ObservableList<EMarker> displayedMarkers;

	private final VBox toolbar;
	private final ScaleChangeTool scaleChangeTool;

	private final WaveDataWidget waveDataWidget;
	private final TimeLineDataController waveDataWidgetController;
	private final GridLayerLayout curveGridLayout;
	private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;

	private final int columnCount;
	private final TimeLine timeLine;

	private final IExerciseEcgModel exerciseModel;
	/**
	 * Receives heart-rate changes from the interval tool and works from the model's event list,
	 * step map, measurements and patient weight; its step index follows the step model while the
	 * pane is resumed.
	 */
	private final ExerciseIntervalToolHrChangeConsumer onHrChange;

	private final AmplitudeSlopeLayer amplitudeSlopeLayer;

	private MeasurementTool measureTool;
	private MagnifierTool magnifierTool;
	private IntervalTool intervalTool;

	public StepRhythmMxNPane(final int columnCount,
			final IExerciseEcgModel exerciseModel,
			final List<EWaveWidgetAmplitude> amplitudes,
			final List<EWaveWidgetSpeed> speeds) {
		this.leadTitleVAlignProperty = new SimpleObjectProperty<>(
				EVerticalAlign.CENTER);
		this.leadConfiguration = new SimpleObjectProperty<>(
				ELeadConfiguration.UNDEFINED);
		this.leadOrder = new SimpleObjectProperty<>(ELeadOrder.STANDARD);
		this.filtering = new SimpleBooleanProperty(false);
		this.jPoint = new SimpleObjectProperty<>();
		this.jPoints = FXCollections.observableArrayList();

		this.displayedMarkers = FXCollections.observableArrayList();

		this.toolbar = new VBox();

		this.columnCount = columnCount;
		this.timeLine = new TimeLine();
		this.exerciseModel = exerciseModel;

		this.onHrChange = new ExerciseIntervalToolHrChangeConsumer(
				exerciseModel.latestEventListProperty(),
				exerciseModel.stepMapProperty(),
				exerciseModel.measurementsProperty(),
				exerciseModel.patientWeightProperty());
		// This binding is released in onPause and set again in onResume, so it only holds while
		// the pane is active.
		this.onHrChange.stepIndexProperty().bind(
				exerciseModel.getStepModel().stepIndexProperty());

		this.waveDataWidget = WaveDataWidget
				.createWidget(EScaleUnit.Mm_Per_Millivolt);
		this.waveDataWidgetController = new TimeLineDataController(
				waveDataWidget.getCurveGroup(), timeLine);
		// Any newly set sample data, including null, deactivates whichever tool is active on the
		// widget.
		this.waveDataWidgetController.sampleDataProperty().addListener(
				(ChangeListener<IImmutableSampleList2D>) (observable,
						oldValue, newValue) -> {
					// clear tools
					waveDataWidget.activeToolProperty().set(null);
				});
		this.curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
		// Only the property's initial value is copied here; later changes reach the factory and
		// the existing layers through updateLeadTitleVAlignment.
		this.curveLayerFactory.setTitleVAlign(leadTitleVAlignProperty.get());
		this.curveLayerFactory.leadFontSizeProperty().bind(
				waveDataWidget.getCurveGroup().fontSizeProperty());
		// The grid starts as 1 by 1, and the constructor's columnCount has no effect until
		// leadConfiguration changes and updateCurveLayout runs; while the configuration stays
		// UNDEFINED the layout stays 1 by 1.
		this.curveGridLayout = new GridLayerLayout(
				waveDataWidget.getCurveGroup(), curveLayerFactory, 1, 1);
		this.waveDataWidget.getCurveGroup().setCurveLayerLayout(
				curveGridLayout);

		this.scaleChangeTool = new ScaleChangeTool();
		this.scaleChangeTool.installOn(waveDataWidget, false);
		this.scaleChangeTool.getAmplitudes().addAll(amplitudes);
		this.scaleChangeTool.getSpeeds().addAll(speeds);

		this.toolbar.getChildren().add(scaleChangeTool);
		final SelectJPointTool jPointSelectorTool = new SelectJPointTool();
		jPointSelectorTool.selectedJPointProperty().bindBidirectional(jPoint);
		// Keeps the tool's list of selectable J-points and jPoints in sync in both directions, so
		// a caller can fill getJPoints() to offer choices.
		Bindings.bindContentBidirectional(
				jPointSelectorTool.getAvailableJPoints(), jPoints);
		this.toolbar.getChildren().add(jPointSelectorTool);

		this.getStyleClass().add("wavewidget");

		final BorderPane innerPane = new BorderPane();
		innerPane.setCenter(new StackPane(waveDataWidget,
				new STTrendChartLegend()));
		innerPane.setBottom(timeLine);

		final Label filteringLabel = new Label(I18N.translate(
				StepRhythmMxNPane.class, "StepRhythmMxNPane.Filtering.Text"));
		filteringLabel.getStyleClass().add("filtering-label");
		filteringLabel.visibleProperty().bind(filtering);
		filteringLabel.setMouseTransparent(true);
		// The label is mouse-transparent and stacked above the waves, so it shows while filtering
		// is on without blocking input to the widget.
		this.setCenter(new StackPane(innerPane, filteringLabel));

		this.setLeft(toolbar);

		// The order matters: updateSignalsOnLayout picks signals using
		// curveGridLayout.getRowCount(), so the rows must be recomputed first, or the signals
		// would be chosen for the old row count.
		this.leadConfiguration.addListener((InvalidationListener) e -> {
			updateCurveLayout();
			updateSignalsOnLayout();
		});
		this.leadOrder.addListener((InvalidationListener) e -> updateSignalsOnLayout());

		this.leadTitleVAlignProperty
				.addListener((InvalidationListener) e -> updateLeadTitleVAlignment());
		// On any list change, the whole current marker list is passed to the curve layer factory.
		this.displayedMarkers
				.addListener((ListChangeListener<? super EMarker>) e -> updateMarkerLayers());

		this.amplitudeSlopeLayer = new AmplitudeSlopeLayer(
				waveDataWidget.getCurveGroup());
		this.amplitudeSlopeLayer.jPointProperty().bind(jPoint);
		// The slope layer is hidden whenever filtering is on, while the filtering label is shown
		// at the same time.
		this.amplitudeSlopeLayer.visibleProperty().bind(filtering.not());
		this.amplitudeSlopeLayer.fontSizeProperty().bind(
				waveDataWidget.getCurveGroup().fontSizeProperty());
		waveDataWidget.getLayeredCanvas().addLayer(1000,
				this.amplitudeSlopeLayer);

		waveDataWidget.setOnScroll(new WaveWidgetScrollHandler(waveDataWidget
				.getCurveGroup(), waveDataWidgetController, scaleChangeTool,
				timeLine));
	}

	/**
	 * Each add method may be called only once per pane, and a second call throws
	 * IllegalStateException. Unlike the magnifier and interval tools, the measurement tool gets no
	 * toolbar entry.
	 */
	public void addMeasurementTool() {
		if (measureTool != null) {
			throw new IllegalStateException("Measurement Tool already added");
		}
		measureTool = new MeasurementTool(3.0);
		measureTool.installOn(waveDataWidget, true);
	}

	public void addMagnifierTool() {
		if (magnifierTool != null) {
			throw new IllegalStateException("Magnifier Tool already added");
		}
		magnifierTool = new MagnifierTool();
		magnifierTool.installOn(waveDataWidget, false);
		toolbar.getChildren().add(magnifierTool);
	}

	/**
	 * The tool's heart-rate values come from the step model's measurements, and its changes go to
	 * onHrChange. Its own measurements and editable state are bound only in onResume, so a tool
	 * added after onResume stays unbound until the next resume.
	 */
	public void addIntervalTool() {
		if (intervalTool != null) {
			throw new IllegalStateException("Interval Tool already added");
		}
		final HeartrateIntervalSupplier hrSupplier = new HeartrateIntervalSupplier(
				exerciseModel.getStepModel().measurementsProperty());
		intervalTool = new IntervalTool(hrSupplier);
		intervalTool.installOn(waveDataWidget, false);
		intervalTool.setOnHrChange(onHrChange);

		toolbar.getChildren().add(intervalTool);
	}

	public WaveDataWidget getWaveDataWidget() {
		return waveDataWidget;
	}

	/**
	 * Converts a time into a sample index using the sampling frequency of the current sample data.
	 * The cast drops any fractional part, so a count of 1000.6 samples becomes index 1000.
	 */
	public void ensureVisibility(final int timeInMs) {
		final int sampleIdx = (int) waveDataWidgetController.getSampleData()
				.getMetaData().getSamplingFrequency()
				.getSamplesForMilliseconds(timeInMs);
		waveDataWidgetController.ensureVisibility(sampleIdx);
	}

	/**
	 * Updates the factory for layers created later and loops over the existing layers, so both old
	 * and new curves use the same alignment.
	 */
	private void updateLeadTitleVAlignment() {
		curveLayerFactory.setTitleVAlign(this.leadTitleVAlignProperty.get());
		for (final IEcgCurveLayer layer : waveDataWidget.getCurveLayers()) {
			layer.setTitleVAlign(this.leadTitleVAlignProperty.get());
		}
	}

	private void updateMarkerLayers() {
		curveLayerFactory
				.addMarkersToDisplay(displayedMarkers
						.toArray(new EMarker[displayedMarkers.size()]));
	}

	public ObservableList<EMarker> getDisplayedMarkers() {
		return displayedMarkers;
	}

	public ObjectProperty<EVerticalAlign> leadTitleVAlignProperty() {
		return leadTitleVAlignProperty;
	}

	public ObjectProperty<ELeadConfiguration> leadConfigurationProperty() {
		return leadConfiguration;
	}

	public ObjectProperty<ELeadOrder> leadOrderProperty() {
		return leadOrder;
	}

	public IntegerProperty startTimeProperty() {
		return timeLine.startTimeProperty();
	}

	public ObjectProperty<EJPoint> jPointProperty() {
		return jPoint;
	}

	public ObservableList<EJPoint> getJPoints() {
		return jPoints;
	}

	/**
	 * Signals come from the configuration, the order and the current row count. They are set on
	 * the curve group's layout, which is curveGridLayout from the constructor.
	 */
	private void updateSignalsOnLayout() {
		final List<ISignal> signals = LeadOrderUtil
				.getSignalsForLeadConfiguration(leadConfiguration.get(),
						leadOrder.get(), curveGridLayout.getRowCount());
		waveDataWidget.getCurveGroup().getCurveLayerLayout()
				.setSignalList(signals);
	}

	/**
	 * With one column, 12 leads give 12 rows. With two columns the rows are (n + 1) / 2, rounded
	 * down by integer division, so 12 leads give 6 rows and 15 give 8. Nine leads are the
	 * exception and get 6 rows rather than 5. Any other columnCount throws, but only when the
	 * configuration changes, not at construction.
	 */
	private void updateCurveLayout() {
		final int signalCount = leadConfiguration.get().getLeadGroup()
				.getNumberOfLeads();
		switch (columnCount) {
		case 1:
			curveGridLayout.setColumnCount(1);
			curveGridLayout.setRowCount(signalCount);
			break;
		case 2:
			curveGridLayout.setColumnCount(2);
			// nine leads are laid out in six rows
			curveGridLayout.setRowCount(signalCount == 9 ? 6
					: ((signalCount + 1) / 2));
			break;
		default:
			throw new IllegalStateException(
					"Only one or two column layout is supported");
		}
	}

	public void setMetaDataInfoVisible(final boolean visible) {
		waveDataWidget.getCurveGroup().setMetaDataInfoVisible(visible);
	}

	public ObjectProperty<IImmutableSampleList2D> sampleDataProperty() {
		return waveDataWidgetController.sampleDataProperty();
	}

	public BooleanProperty filteringProperty() {
		return filtering;
	}

	public ObjectProperty<EGridColor> gridColorProperty() {
		return waveDataWidget.gridColorProperty();
	}

	public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
		return waveDataWidget.gridColorLightnessProperty();
	}

	public DoubleProperty leadFontSizeProperty() {
		return waveDataWidget.getCurveGroup().fontSizeProperty();
	}

	public ObjectProperty<ELineWidth> leadLineWidthProperty() {
		return curveLayerFactory.leadLineWidthProperty();
	}

	/**
	 * Clears the active tool before rebinding. bindBidirectional first copies the model's
	 * amplitude and speed into the scale tool, so the model's stored selection wins on resume.
	 */
	public void onResume() {
		this.waveDataWidget.activeToolProperty().set(null);

		this.scaleChangeTool.selectedAmplitudeProperty().bindBidirectional(
				exerciseModel.rhythmAmplitudeProperty());
		this.scaleChangeTool.selectedSpeedProperty().bindBidirectional(
				exerciseModel.rhythmSpeedProperty());
		if (intervalTool != null) {
			intervalTool.measurementsProperty().bindBidirectional(
					exerciseModel.getStepModel().measurementsProperty());
			intervalTool.editableProperty().bind(
					exerciseModel.editableBinding());
		}
		this.amplitudeSlopeLayer.measurementsProperty().bind(
				exerciseModel.getStepModel().measurementsProperty());
		this.onHrChange.stepIndexProperty().bind(
				exerciseModel.getStepModel().stepIndexProperty());
	}

	/**
	 * Releases exactly the bindings onResume created. Unbound properties keep their last values,
	 * so the slope layer keeps showing the last measurements.
	 */
	public void onPause() {
		this.scaleChangeTool.selectedAmplitudeProperty().unbindBidirectional(
				exerciseModel.rhythmAmplitudeProperty());
		this.scaleChangeTool.selectedSpeedProperty().unbindBidirectional(
				exerciseModel.rhythmSpeedProperty());
		if (intervalTool != null) {
			intervalTool.measurementsProperty().unbindBidirectional(
					exerciseModel.getStepModel().measurementsProperty());
			intervalTool.editableProperty().unbind();
		}

		this.amplitudeSlopeLayer.measurementsProperty().unbind();
		this.onHrChange.stepIndexProperty().unbind();
	}
}

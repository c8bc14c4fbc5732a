/*
 * Shows one filtered SA-ECG vector curve with a time line below it, and draws an RMS area, two
 * horizontal reference lines and an LAS line over that curve. Samples arrive through the
 * controller's sample data property and measurements through the measurements property. A change
 * to either one rebuilds the overlay data through updateSaEcgLayers. Each time the layout's curve
 * layer list changes, the three overlays are moved onto the first curve layer. The time line's
 * start time is passed to the RMS and LAS layers so they scroll with the curve. Style, amplitude
 * and speed properties are bound into the widget, the layer factory and the scale tool, so callers
 * set them here rather than on those inner parts.
 */
package ch.schiller.recording.saecg.analyze;

import ch.schiller.commons.I18N;
import ch.schiller.commons.wave.EGridColor;
import ch.schiller.commons.wave.EGridColorLightness;
import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EScaleUnit;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.wavewidget.TimeLineDataController;
import ch.schiller.fx.components.wavewidget.layer.DefaultCurveLayerFactory;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.EHorizontalAlign;
import ch.schiller.fx.components.wavewidget.layer.EVerticalAlign;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.LineLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;
import ch.schiller.fx.components.wavewidget.layer.WaveWidgetScrollHandler;
import ch.schiller.fx.components.wavewidget.layout.curvelayout.GridLayerLayout;
import ch.schiller.fx.components.wavewidget.timeline.TimeLine;
import ch.schiller.fx.components.wavewidget.tool.MagnifierTool;
import ch.schiller.fx.components.wavewidget.tool.MeasurementTool;
import ch.schiller.fx.components.wavewidget.tool.ScaleChangeTool;
import ch.schiller.recording.saecg.SaEcgDataProvider;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.util.Arrays;
import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ListChangeListener;
import javafx.scene.layout.BorderPane;

/**
 * Pane that shows the SA-ECG magnitude.
 *
 */
public final class SaEcgMagnitudePane extends BorderPane {

	/**
	 * Starts as the empty measurement set, so updateSaEcgLayers has a set to read before a caller
	 * provides one.
	 */
	private final ObjectProperty<IImmutableMeasurementSet> measurements //
			= new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
	private final ScaleChangeTool scaleChangeTool = new ScaleChangeTool();

	private final ObjectProperty<ELineWidth> leadLineWidth = new SimpleObjectProperty<>(ELineWidth.Normal);
	private final ObjectProperty<EGridColor> gridColor = new SimpleObjectProperty<>(EGridColor.Grey);
	private final ObjectProperty<EGridColorLightness> gridColorLightness = new SimpleObjectProperty<>(
			EGridColorLightness.Normal);
	private final DoubleProperty fontSize = new SimpleDoubleProperty(3.0);

	/**
	 * Has no initial value and is bound both ways to the scale change tool's selected amplitude,
	 * so a change on either side appears on the other. The speed property below works the same
	 * way.
	 */
	private final ObjectProperty<EWaveWidgetAmplitude> amplitude = new SimpleObjectProperty<>();
	private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<>();

	/**
	 * Joins the curve group to the time line and owns the sample data property that
	 * sampleDataProperty exposes.
	 */
	private final TimeLineDataController waveController;
	private final DefaultCurveLayerFactory<ECGCurveLayer> curveLayerFactory;
	private final RmsAreaLayer rmsAreaLayer;
	private final LineLayer horizontalLineLayer;
	private final LasLineLayer lasLineLayer;
	private final WaveDataWidget waveDataWidget = WaveDataWidget.createWidget(EScaleUnit.Mm_Per_Millivolt);
	/**
	 * Stays null until addMeasurementTool or addMagnifierTool runs, so getMagnifierTool returns
	 * null before addMagnifierTool is called.
	 */
	private MeasurementTool measurementTool;
	private MagnifierTool magnifierTool;

	/**
	 * Creates a new instance.
	 */
	public SaEcgMagnitudePane(final List<EWaveWidgetAmplitude> amplitudes, final List<EWaveWidgetSpeed> speeds) {
		super();
		waveDataWidget.getCurveGroup().setMetaDataInfoVisible(true);
		waveDataWidget.getCurveGroup().setBandwidthInfoVisible(true);

		scaleChangeTool.installOn(waveDataWidget, false);
		// The tool offers only the amplitudes and speeds passed to the constructor, in the order
		// given.
		scaleChangeTool.getAmplitudes().addAll(amplitudes);
		scaleChangeTool.getSpeeds().addAll(speeds);
		scaleChangeTool.selectedAmplitudeProperty().bindBidirectional(amplitude);
		scaleChangeTool.selectedSpeedProperty().bindBidirectional(speed);

		lasLineLayer = new LasLineLayer();
		rmsAreaLayer = new RmsAreaLayer(EECGSignal.SAECG_VECTOR_FILTERED);
		rmsAreaLayer.setShowLeadName(false);

		// The resolution is read once from the curve group's y-axis scale unit, so the RMS area
		// uses the same amplitude units as the curve.
		rmsAreaLayer.setYResolution(waveDataWidget.getCurveGroup().getYAxisScaleUnit().getResolution());
		final TimeLine timeLine = new TimeLine();
		// Scrolling the time line changes its start time, and both overlays get that value as an
		// int so they line up with the visible part of the curve.
		timeLine.startTimeProperty().addListener((obs, oldValue, newValue) -> {
			rmsAreaLayer.setStartTime(newValue.intValue());
			lasLineLayer.setStartTime(newValue.intValue());
		});
		horizontalLineLayer = new LineLayer();
		// Reference lines at 0 and 40 in micro resolution, each with a translated caption, drawn
		// at the shared font size.
		horizontalLineLayer.addLine(0, EResolution.MICRO,
				I18N.translate(SaEcgMagnitudePane.class, "SaEcgMagnitudePane.ZeroMicroVolt.Text")); //$NON-NLS-1$
		horizontalLineLayer.addLine(40, EResolution.MICRO,
				I18N.translate(SaEcgMagnitudePane.class, "SaEcgMagnitudePane.FortyMicroVolt.Text")); //$NON-NLS-1$
		horizontalLineLayer.fontSizeProperty().bind(fontSize);
		waveController = new TimeLineDataController(waveDataWidget.getCurveGroup(), timeLine);
		// Both inputs feed the same SaEcgDataProvider, so new samples or new measurements alone
		// must rebuild the overlays.
		waveController.sampleDataProperty().addListener((obs, oldValue, newValue) -> updateSaEcgLayers());
		measurements.addListener((obs, oldValue, newValue) -> updateSaEcgLayers());
		curveLayerFactory = DefaultCurveLayerFactory.offlineFactory();
		curveLayerFactory.setTitleVAlign(EVerticalAlign.TOP);
		curveLayerFactory.setTitleHAlign(EHorizontalAlign.LEFT);
		curveLayerFactory.leadLineWidthProperty().bind(leadLineWidth);
		curveLayerFactory.leadFontSizeProperty().bind(fontSize);
		// A one-by-one grid holding only the filtered vector signal, so the layout produces at
		// most that single curve layer.
		final GridLayerLayout curveLayout = new GridLayerLayout(waveDataWidget.getCurveGroup(), curveLayerFactory, 1,
				1);
		curveLayout.setSignalList(Arrays.asList(EECGSignal.SAECG_VECTOR_FILTERED));
		curveLayout.setBaselinePosition(EVerticalAlign.BOTTOM);
		// Curve layers can be replaced when the layout rebuilds. Each overlay is first removed
		// from its current parent so that it is never held by an old and a new curve layer at the
		// same time.
		curveLayout.getEcgCurveLayers().addListener((ListChangeListener.Change<? extends IEcgCurveLayer> change) -> {
			if (rmsAreaLayer.getParent() != null) {
				rmsAreaLayer.getParent().removeLayer(rmsAreaLayer);
			}
			if (horizontalLineLayer.getParent() != null) {
				horizontalLineLayer.getParent().removeLayer(horizontalLineLayer);
			}
			if (lasLineLayer.getParent() != null) {
				lasLineLayer.getParent().removeLayer(lasLineLayer);
			}

			// If the list is now empty, the overlays stay detached until a later change adds a
			// curve layer.
			if (!curveLayout.getEcgCurveLayers().isEmpty()) {
				// All three overlays share the MARKERS depth on the first curve layer and are
				// added in order: RMS area, reference lines, then LAS line.
				curveLayout.getEcgCurveLayers().get(0).addLayer(EDepthOrder.MARKERS.getLayerZ(), rmsAreaLayer);
				curveLayout.getEcgCurveLayers().get(0).addLayer(EDepthOrder.MARKERS.getLayerZ(), horizontalLineLayer);
				curveLayout.getEcgCurveLayers().get(0).addLayer(EDepthOrder.MARKERS.getLayerZ(), lasLineLayer);
			}
		});
		waveDataWidget.getCurveGroup().setCurveLayerLayout(curveLayout);
		// The scroll handler gets the curve group, controller, scale tool and time line that it
		// works on.
		waveDataWidget.setOnScroll(
				new WaveWidgetScrollHandler(waveDataWidget.getCurveGroup(), waveController, scaleChangeTool, timeLine));

		waveDataWidget.getCurveGroup().setScaleVisible(false);
		waveDataWidget.gridColorLightnessProperty().bind(gridColorLightness);
		waveDataWidget.gridColorProperty().bind(gridColor);
		waveDataWidget.getCurveGroup().fontSizeProperty().bind(fontSize);

		setCenter(waveDataWidget);
		setBottom(timeLine);
	}

	/**
	 * Adds the default measurement tool.
	 */
	public void addMeasurementTool() {
		// Each tool may be installed only once. A second call throws IllegalStateException instead
		// of adding a duplicate tool to the widget.
		if (measurementTool != null) {
			throw new IllegalStateException("Measurement tool has already been added"); //$NON-NLS-1$
		}

		measurementTool = new MeasurementTool(3.0);
		measurementTool.installOn(waveDataWidget, true);
	}

	/**
	 * Adds the magnifier tool.
	 */
	public void addMagnifierTool() {
		if (magnifierTool != null) {
			throw new IllegalStateException("Magnifier tool has already been added"); //$NON-NLS-1$
		}

		magnifierTool = new MagnifierTool();
		magnifierTool.installOn(waveDataWidget, false);
	}

	/**
	 * Delegates to the controller, so setting a value here replaces the shown samples and triggers
	 * updateSaEcgLayers.
	 */
	public ObjectProperty<IImmutableSampleList2D> sampleDataProperty() {
		return waveController.sampleDataProperty();
	}

	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		return measurements;
	}

	public ScaleChangeTool getScaleChangeTool() {
		return scaleChangeTool;
	}

	public MagnifierTool getMagnifierTool() {
		return magnifierTool;
	}

	public ObjectProperty<EWaveWidgetAmplitude> amplitudeProperty() {
		return amplitude;
	}

	public ObjectProperty<EWaveWidgetSpeed> speedProperty() {
		return speed;
	}

	public ObjectProperty<EGridColor> gridColorProperty() {
		return gridColor;
	}

	public ObjectProperty<EGridColorLightness> gridColorLightnessProperty() {
		return gridColorLightness;
	}

	public DoubleProperty fontSizeProperty() {
		return fontSize;
	}

	public ObjectProperty<ELineWidth> leadLineWidthProperty() {
		return leadLineWidth;
	}

	/**
	 * Builds a new provider from the current samples and measurements on every change. The casts
	 * require the stored values to also implement ISampleList2D and IMeasurementSet. The provider
	 * gives the RMS start and end sample indices and the magnitude samples to the RMS layer, and
	 * the LAS time in milliseconds to the LAS line.
	 */
	private void updateSaEcgLayers() {
		final SaEcgDataProvider dataProvider = new SaEcgDataProvider((ISampleList2D) sampleDataProperty().get(),
				(IMeasurementSet) measurements.get());
		rmsAreaLayer.setStartSampleIdx(dataProvider.getRmsStartIdx());
		rmsAreaLayer.setEndSampleIndex(dataProvider.getRmsEndIdx());
		rmsAreaLayer.setSamples(dataProvider.getMagnitudeSamples());
		lasLineLayer.setTimeInMs(dataProvider.getLasTimeInMs());
	}
}

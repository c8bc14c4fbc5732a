/*
 * Bar chart showing, for each ECG lead, an ST amplitude from the reference measurements next to
 * one from the last 10 seconds. Between onResume and onPause it listens to the acquisition model.
 * Lead configuration changes refill the lead list, whose listener rebuilds the category axis and
 * both series, while reference, recent-data and J-point changes rebuild the affected series. The y
 * axis range and tick follow a scale property shared bidirectionally with the model and stepped by
 * mouse-wheel scrolling.
 */
package ch.schiller.recording.exercise.acquire.chart;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.ExerciseEcgDataController;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.input.ScrollEvent;

public final class OnlineSTMeasurementChart extends BarChart<String, Number> implements ILifecycleComponent {

    /**
     * Starting scale until onResume binds it; bindBidirectional then replaces it with the model's
     * current value.
     */
    private final ObjectProperty<ESTTrendChartScale> scale = new SimpleObjectProperty<>(ESTTrendChartScale._5);
    private final ObservableList<ISignal> leads = FXCollections.observableArrayList();

    private final XYChart.Series<String, Number> referenceSeries = new XYChart.Series<>("Reference", FXCollections.observableArrayList());
    private final XYChart.Series<String, Number> dataSeries = new XYChart.Series<>("Data", FXCollections.observableArrayList());

    /**
     * Listeners are kept in fields so onPause can remove the exact instances onResume added.
     */
    private final ChangeListener<ELeadConfiguration> leadConfigListener = (obs, oldValue, newValue) -> updateLeads();
    private final ChangeListener<IImmutableMeasurementSet> referenceListener = (obs, oldValue, newValue) -> updateReferenceSeries();
    private final ChangeListener<IImmutableMeasurementSet> dataListener = (obs, oldValue, newValue) -> updateDataSeries();
    /**
     * A J-point change alters which amplitude signal is read per lead, so both series are rebuilt.
     */
    private final ChangeListener<EJPoint> jPointListener = (obs, oldValue, newValue) -> {
        updateReferenceSeries();
        updateDataSeries();
    };

    private final ExerciseEcgAcquireModel dataModel;

    public OnlineSTMeasurementChart(final ExerciseEcgDataController controller) {
        super(new CategoryAxis(), new NumberAxis());
        this.dataModel = controller.getDataModel();

        // --- Configure chart
        setAnimated(false);
        getStyleClass().add("st-bar-chart");
        addEventHandler(ScrollEvent.SCROLL, event -> updateScale(event));

        // --- Initialize series
        getData().addAll(referenceSeries, dataSeries);
        // Any edit to the lead list, including setAll from updateLeads, rebuilds the categories
        // first so the series that follow use the current lead names.
        leads.addListener((ListChangeListener<ISignal>) change -> leadsChanged());

        // --- Configure axis
        getYAxis().setAnimated(false);
        // Auto-ranging is off so the bounds and tick bound to the scale below are kept rather than
        // recomputed from the data.
        getYAxis().setAutoRanging(false);
        getYAxis().tickUnitProperty().bind(Bindings.createDoubleBinding(() -> scale.get().getTick(), scale));
        getYAxis().lowerBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMin(), scale));
        getYAxis().upperBoundProperty().bind(Bindings.createIntegerBinding(() -> scale.get().getYMax(), scale));
    }

    @Override
    public CategoryAxis getXAxis() {
        return (CategoryAxis) super.getXAxis();
    }

    @Override
    public NumberAxis getYAxis() {
        return (NumberAxis) super.getYAxis();
    }

    @Override
    public void onResume() {
        scale.bindBidirectional(dataModel.stTrendChartScaleProperty());
        dataModel.referenceMeasurementsProperty().addListener(referenceListener);
        dataModel.last10sMeasurementsProperty().addListener(dataListener);
        dataModel.jPointProperty().addListener(jPointListener);
        dataModel.leadConfigurationProperty().addListener(leadConfigListener);

        // Initial fill, as the listeners added above fire only on later changes.
        updateLeads();
    }

    @Override
    public void onPause() {
        scale.unbindBidirectional(dataModel.stTrendChartScaleProperty());
        dataModel.referenceMeasurementsProperty().removeListener(referenceListener);
        dataModel.last10sMeasurementsProperty().removeListener(dataListener);
        dataModel.jPointProperty().removeListener(jPointListener);
        dataModel.leadConfigurationProperty().removeListener(leadConfigListener);
    }

    private void updateLeads() {
        leads.setAll(dataModel.leadConfigurationProperty().get().getSignals(dataModel.leadOrderProperty().get()));
    }

    private void updateScale(final ScrollEvent event) {
        // A zero vertical delta, such as a purely horizontal scroll, leaves the scale unchanged.
        if (event.getDeltaY() == 0) return;

        // Scrolling up steps to the decreased scale, scrolling down to the increased one.
        if (event.getDeltaY() > 0) {
            scale.set(scale.get().decrease());
        } else {
            scale.set(scale.get().increase());
        }
    }

    private void leadsChanged() {
        updateCategories();
        updateReferenceSeries();
        updateDataSeries();
    }

    private void updateCategories() {
        getXAxis().getCategories().clear();
        for (final var lead : leads) {
            getXAxis().getCategories().add(lead.getDisplayName());
        }
    }

    private void updateReferenceSeries() {
        updateSeries(referenceSeries, dataModel.referenceMeasurementsProperty().get());
    }

    private void updateDataSeries() {
        updateSeries(dataSeries, dataModel.last10sMeasurementsProperty().get());
    }

    private void updateSeries(final XYChart.Series<String, Number> series, final IImmutableMeasurementSet measurements) {
        // The series is always cleared first. Null measurements then give a zero bar for every
        // lead so each category still has an entry. A J-point without an amplitude measurement
        // leaves the series empty, and leads whose amplitude signal is missing from the set get no
        // bar.
        series.getData().clear();

        if (measurements == null) {
            leads.forEach(lead -> series.getData().add(new XYChart.Data<>(lead.getDisplayName(), 0)));
            return;
        }

        final ELeadMeasurement leadMeasurement = dataModel.jPointProperty().get().getAmplitudeMeasurement();
        if (leadMeasurement == null) return;

        for (final var lead : leads) {
            final var amplitudeSignal = leadMeasurement.getSignalForLead(lead);
            if (!measurements.containsMeasurementFor(amplitudeSignal)) continue;
            final var measurement = measurements.get(amplitudeSignal);
            // Values are converted to the HUNDRED_MICRO resolution so reference and recent bars
            // share one y-axis unit.
            final double value = measurement.getFactor().convertToResolution(EResolution.HUNDRED_MICRO, measurement.getValue());

            series.getData().add(new XYChart.Data<>(lead.getDisplayName(), value));
        }
    }
}

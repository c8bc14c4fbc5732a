/*
 * Property whose value is the filtered form of the raw sample data, combining display filter,
 * powerline filter, recording type and device model. While listeners are registered, changes to
 * the raw data or either filter clear the value and restart a background filter service whose
 * result is set on success; without listeners, get filters synchronously whenever no stored value
 * exists. The listener overrides record registrations in two lists so the bound binding knows
 * which mode applies. Recording type and device model reach the filter, but changing them alone
 * does not restart filtering.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.filter.combined.CombinedApplicationFilter;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.util.Arrays;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;

import org.slf4j.LoggerFactory;

/**
 * Wraps around a filtered Rhythm sample list.
 */
public final class FilteredRhythmProperty extends
		SimpleObjectProperty<IImmutableSampleList2D> {

	private final RhythmFilterService rhythmFilterService;
	/**
	 * Mirrors each listener registered through the overrides; being observable, these lists let
	 * the bound binding recompute on every add and remove.
	 */
	private final ObservableList<InvalidationListener> invalidationListeners = FXCollections
			.observableArrayList();
	private final ObservableList<ChangeListener<? super IImmutableSampleList2D>> changeListeners = FXCollections
			.observableArrayList();

	private final ObjectProperty<ERecordingType> recordingType;

	private final ObjectProperty<IImmutableSampleList2D> rawSampleData;

	private final ObjectProperty<EPowerlineFilter> displayPowerlineFilter;

	private final ObjectProperty<EApplicableFilter> displayFilter;

	private final StringProperty deviceModel;

	/**
	 * True while at least one listener of either kind is registered; switches get and
	 * filterRhythmData between background and synchronous mode.
	 */
	private final BooleanBinding bound;

	/**
	 * True once the service holds a result; resetting the service clears its value and turns this
	 * back to false.
	 */
	private final BooleanBinding filtered;

	public FilteredRhythmProperty() {
		this(null, "");
	}

	public FilteredRhythmProperty(final Object bean, final String name) {
		this(bean, name, null);
	}

	public FilteredRhythmProperty(final Object bean, final String name,
			final IImmutableSampleList2D initialValue) {
		super(bean, name, initialValue);

		rawSampleData = new SimpleObjectProperty<>();
		rawSampleData
				.addListener((final ObservableValue<? extends IImmutableSampleList2D> observable,
						final IImmutableSampleList2D oldValue,
						final IImmutableSampleList2D newValue) -> filterRhythmData());

		displayPowerlineFilter = new SimpleObjectProperty<>(
				EPowerlineFilter.OFF);
		displayPowerlineFilter
				.addListener((final ObservableValue<? extends EPowerlineFilter> observable,
						final EPowerlineFilter oldValue,
						final EPowerlineFilter newValue) -> filterRhythmData());

		displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
		displayFilter
				.addListener((final ObservableValue<? extends EApplicableFilter> observable,
						final EApplicableFilter oldValue,
						final EApplicableFilter newValue) -> filterRhythmData());

		recordingType = new SimpleObjectProperty<>();

		deviceModel = new SimpleStringProperty();

		// Created after all input properties exist because the service binds to each of them.
		rhythmFilterService = createFilterService();

		bound = Bindings.createBooleanBinding(
				() -> !invalidationListeners.isEmpty()
						|| !changeListeners.isEmpty(), invalidationListeners,
				changeListeners);

		filtered = rhythmFilterService.valueProperty().isNotNull();
	}

	@Override
	public void addListener(final InvalidationListener listener) {
		// The listener is recorded before filtering starts, so bound is already true and
		// filterRhythmData restarts the service instead of only resetting it.
		invalidationListeners.add(listener);
		super.addListener(listener);
		// start filtering if no filtered data is available yet
		if (get() == null) {
			filterRhythmData();
		}
	}

	@Override
	public void addListener(
			final ChangeListener<? super IImmutableSampleList2D> listener) {
		changeListeners.add(listener);
		super.addListener(listener);
		// start filtering if no filtered data is available yet
		if (get() == null) {
			filterRhythmData();
		}
	}

	@Override
	public void removeListener(
			final ChangeListener<? super IImmutableSampleList2D> listener) {
		// Removing the last listener does not cancel a running filter task; its result is still
		// set when it succeeds.
		changeListeners.remove(listener);
		super.removeListener(listener);
	}

	@Override
	public void removeListener(final InvalidationListener listener) {
		invalidationListeners.remove(listener);
		super.removeListener(listener);
	}

	/*
	 * (non-Javadoc)
	 * @see javafx.beans.property.SimpleObjectProperty#get()
	 */
	@Override
	public IImmutableSampleList2D get() {
		/*
		 * While listeners are attached the filter service provides the value;
		 * otherwise the raw data is filtered synchronously.
		 */
		if (bound.get()) {
			// Bound: returns what the service last delivered, null while filtering is pending.
			return super.get();
		} else if (super.get() == null) {
			// Unbound with no stored value: raw data is filtered right here on each call and the
			// result is not stored, so repeated gets repeat the work.
			if (rawSampleData.get() == null)
				return null;
			final CombinedApplicationFilter filter = new CombinedApplicationFilter();
			return filter.process(rawSampleData.get(), recordingType.get(),
					deviceModel.get(), displayPowerlineFilter.get(),
					displayFilter.get());
		}

		// Unbound but a value was stored earlier, for example by a service run that finished after
		// the last listener left, so that value is returned.
		return super.get();
	}

	@Override
	public IImmutableSampleList2D getValue() {
		return get();
	}

	/**
	 * Creates the service which will filter the Rhythm.
	 * 
	 * @return the service
	 */
	private RhythmFilterService createFilterService() {
		// create the filter service
		final RhythmFilterService filterService = new RhythmFilterService();
		filterService.displayFilterProperty().bind(displayFilter);
		filterService.powerlineFilterProperty().bind(displayPowerlineFilter);
		filterService.rawSampleListProperty().bind(rawSampleData);
		// Runs on the JavaFX application thread once the task succeeds and publishes the result,
		// notifying the listeners; it reads the rhythmFilterService field, which is assigned by
		// the time this runs.
		filterService.setOnSucceeded((final WorkerStateEvent event) -> //
		FilteredRhythmProperty.this.set(rhythmFilterService.getValue()));
		// Failures are only logged; the value stays null.
		filterService.setOnFailed((final WorkerStateEvent event) -> //
		LoggerFactory.getLogger(FilteredRhythmProperty.class).error(
				"Rhythm filtering failed", filterService.getException()));
		filterService.recordingTypeProperty().bind(recordingType);
		filterService.deviceModelProperty().bind(deviceModel);

		return filterService;
	}

	/**
	 * Clears the current value and restarts the filtering of the Rhythm data.
	 */
	private void filterRhythmData() {
		set(null);
		// only start again if we have listeners attached
		if (bound.get()) {
			// Service.restart cancels any task in progress and starts a new one with the current
			// bound inputs, after the value was cleared so listeners never see a stale result.
			rhythmFilterService.restart();
		} else { // only reset if no computation is pending
			// Service.reset throws while the service is scheduled or running, so a pending task is
			// left to finish; otherwise the service returns to READY with its value cleared.
			final Worker.State state = rhythmFilterService.getState();
			if (state != Worker.State.SCHEDULED && state != Worker.State.RUNNING) {
				rhythmFilterService.reset();
			}
		}
	}

	public ReadOnlyBooleanProperty runningProperty() {
		return rhythmFilterService.runningProperty();
	}

	public BooleanBinding filteredBinding() {
		return filtered;
	}

	/**
	 * Cancels the filtering of the signals and resets the service if it is no
	 * longer running.
	 */
	public void cancel() {
		// After cancelling, reset is attempted only in the states where Service.reset is allowed.
		rhythmFilterService.cancel();

		// reset if finished
		if (Arrays.asList(Worker.State.READY, Worker.State.SUCCEEDED,
				Worker.State.CANCELLED, Worker.State.FAILED).contains(
				rhythmFilterService.getState())) {
			rhythmFilterService.reset();
		}
	}

	public ObjectProperty<IImmutableSampleList2D> rawSampleDataProperty() {
		return rawSampleData;
	}

	public ObjectProperty<EPowerlineFilter> displayPowerlineFilterProperty() {
		return displayPowerlineFilter;
	}

	public ObjectProperty<EApplicableFilter> displayFilterProperty() {
		return displayFilter;
	}

	public StringProperty deviceModelProperty() {
		return deviceModel;
	}

	public ObjectProperty<ERecordingType> recordingTypeProperty() {
		return recordingType;
	}
}

/*
 * Turns a bound measurement set into nine display strings for the exercise measurement pane, and
 * each string reads "--" while there is no data. The two inputs are the measurement set and the
 * heart-rate-times-blood-pressure unit, and both are observable. A listener on either input calls
 * updateData. updateData casts the set to IMeasurementSet and asks an ExerciseDataProvider for
 * each formatted value. Callers bind or set the two input properties and observe the string
 * properties.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Model for exercise measurement pane.
 *
 */
public class ExerciseRecorderMeasurementModel {
	private final ExerciseDataProvider provider = new ExerciseDataProvider();

	private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>();
	/**
	 * Starts at DivideBy100, so the BPxHR strings use that unit until the property is set or bound
	 * to something else.
	 */
	private final ObjectProperty<EHRxBPUnit> hrXBpUnit = new SimpleObjectProperty<>(EHRxBPUnit.DivideBy100);

	private final StringProperty maxLoad = new SimpleStringProperty();
	private final StringProperty maxMETs = new SimpleStringProperty();
	private final StringProperty pwc130 = new SimpleStringProperty();
	private final StringProperty pwc150 = new SimpleStringProperty();
	private final StringProperty pwc170 = new SimpleStringProperty();
	private final StringProperty maxBP = new SimpleStringProperty();
	private final StringProperty minBPxHR = new SimpleStringProperty();
	private final StringProperty maxBPxHR = new SimpleStringProperty();
	private final StringProperty dpFactor = new SimpleStringProperty();

	public ExerciseRecorderMeasurementModel() {
		// Fills every string with the placeholder before any listener exists, so a new model shows
		// "--" even though no input has changed yet.
		reset();

		// updateData reads measurements.get(), which revalidates the property so later
		// invalidations fire again. The unit property has a change listener, so a unit change
		// alone also recomputes the BPxHR strings.
		measurements.addListener((InvalidationListener) e -> updateData());
		hrXBpUnit.addListener((obs, oldUnit, newUnit) -> updateData());
	}

	private void reset() {
		maxLoad.set("--");
		maxMETs.set("--");
		pwc130.set("--");
		pwc150.set("--");
		pwc170.set("--");
		maxBP.set("--");
		minBPxHR.set("--");
		maxBPxHR.set("--");
		dpFactor.set("--");
	}

	/**
	 * Rebuilds all nine strings on every input change, not only the one affected, so the strings
	 * always reflect the current set and unit together.
	 */
	private void updateData() {
		if (measurements.get() == null) {
			// A null set, for example after an unbind to an empty source, puts every field back to
			// "--" rather than leaving stale values.
			reset();
			return;
		}
		// The cast requires the object in the property to also implement IMeasurementSet,
		// otherwise a ClassCastException is thrown here.
		maxLoad.set(provider.getMaxLoadString((IMeasurementSet) measurements.get()));
		maxMETs.set(provider.getMaxMetsString((IMeasurementSet) measurements.get()));
		pwc130.set(provider.getPWC130String((IMeasurementSet) measurements.get()));
		pwc150.set(provider.getPWC150String((IMeasurementSet) measurements.get()));
		pwc170.set(provider.getPWC170String((IMeasurementSet) measurements.get()));
		maxBP.set(provider.getMaxBpString((IMeasurementSet) measurements.get()));
		// Only the two BPxHR values depend on the unit, so only these calls pass hrXBpUnit.
		minBPxHR.set(provider.getMinBPxHRString((IMeasurementSet) measurements.get(), hrXBpUnit.get()));
		maxBPxHR.set(provider.getMaxBPxHRString((IMeasurementSet) measurements.get(), hrXBpUnit.get()));
		dpFactor.set(provider.getDPFactorString((IMeasurementSet) measurements.get()));
	}

	public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
		return measurements;
	}

	public ObjectProperty<EHRxBPUnit> hrXBpUnitProperty() {
		return hrXBpUnit;
	}

	public StringProperty dpFactorProperty() {
		return dpFactor;
	}

	public StringProperty maxBPProperty() {
		return maxBP;
	}

	public StringProperty maxBPxHRProperty() {
		return maxBPxHR;
	}

	public StringProperty maxLoadProperty() {
		return maxLoad;
	}

	public StringProperty maxMETsProperty() {
		return maxMETs;
	}

	public StringProperty minBPxHRProperty() {
		return minBPxHR;
	}

	public StringProperty pwc130Property() {
		return pwc130;
	}

	public StringProperty pwc150Property() {
		return pwc150;
	}

	public StringProperty pwc170Property() {
		return pwc170;
	}
}

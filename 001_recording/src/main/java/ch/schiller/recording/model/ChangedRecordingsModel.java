/*
 * Collects changed recordings and changed patients in two observable lists created once per
 * instance; the getters hand out those same list objects, so callers add items and listen to them
 * directly, and reset empties both in place.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class ChangedRecordingsModel implements IChangedRecordingsModel {

	private final ObservableList<Recording> changedRecordings;

	private final ObservableList<Patient> changedPatients;

	public ChangedRecordingsModel() {
		changedRecordings = FXCollections.observableArrayList();
		changedPatients = FXCollections.observableArrayList();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ch.schiller.recording.model.IChangedRecordingsModel#getChangedRecordings()
	 */
	@Override
	public ObservableList<Recording> getChangedRecordings() {
		return changedRecordings;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * ch.schiller.recording.model.IChangedRecordingsModel#getChangedPatients()
	 */
	@Override
	public ObservableList<Patient> getChangedPatients() {
		return changedPatients;
	}

	@Override
	public void reset() {
		// Clearing rather than replacing the lists keeps any listeners and bindings on them
		// attached.
		changedRecordings.clear();
		changedPatients.clear();
	}
}

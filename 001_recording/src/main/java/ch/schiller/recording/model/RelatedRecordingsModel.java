/*
 * Holds one observable list of related recordings that callers fill through getRelatedRecordings.
 * reset clears that same list in place, so bound views see the removals rather than a new list.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.SimpleRecording;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RelatedRecordingsModel implements IRelatedRecordingsModel {
	
	private final ObservableList<SimpleRecording> relatedRecordings = FXCollections.observableArrayList();
	
	@Override
	public ObservableList<SimpleRecording> getRelatedRecordings() {
		return relatedRecordings;
	}

	@Override
	public void reset() {
		relatedRecordings.clear();
	}
}

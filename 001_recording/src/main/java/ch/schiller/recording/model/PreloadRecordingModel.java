/*
 * Holds a preloaded Recording and its RecordingData in two independent observable properties that
 * callers set and read directly. Nothing keeps the two in step, and reset clears the recording
 * first, so a listener on it runs while the data still holds its old value.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PreloadRecordingModel implements IPreloadRecordingModel {

	private final ObjectProperty<Recording> preloadedRecording = new SimpleObjectProperty<>();
	private final ObjectProperty<RecordingData> preloadedRecordingData = new SimpleObjectProperty<>();
	
	@Override
	public ObjectProperty<Recording> preloadedRecordingProperty() {
		return preloadedRecording;
	}

	@Override
	public ObjectProperty<RecordingData> preloadedRecordingDataProperty() {
		return preloadedRecordingData;
	}

	@Override
	public void reset() {
		preloadedRecording.set(null);
		preloadedRecordingData.set(null);
	}

}

package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.SimpleRecording;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.collections.ObservableList;

/**
 * Allows access to application specific data of the
 * {@link ch.schiller.ecg.pdms.model.Recording} object.
 *
 * This interface provides data that is persisted within the rami management
 * system (database) and consists of additional data used for triggering the
 * recording's ownership.
 *
 */
public interface IRelatedRecordingsModel extends WorkflowDataModel {

	/**
	 * Gets an {@link ObservableList} of related {@link SimpleRecording}s.
	 *
	 * @return the related recordings
	 */
	public ObservableList<SimpleRecording> getRelatedRecordings();

}

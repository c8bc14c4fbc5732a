package ch.schiller.recording.model;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.beans.property.ObjectProperty;

/**
 * The Interface IPreloadRecordingModel. This interface allows access to the
 * pre-loaded recording. This property is used by the workflow to pre-load a
 * specific study file (e.g. by DragAndDrop operations, open by file operations,
 * etc.).
 */
public interface IPreloadRecordingModel extends WorkflowDataModel {

	/**
	 * Exposes the pre-loaded {@link Recording} object.
	 *
	 * @return the property
	 */
	public ObjectProperty<Recording> preloadedRecordingProperty();

	/**
	 * Exposes the pre-loaded {@link RecordingData} object.
	 *
	 * @return the property
	 */
	public ObjectProperty<RecordingData> preloadedRecordingDataProperty();
}

package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ui.workflow.WorkflowDataModel;

import javafx.collections.ObservableList;

/**
 * Recordings and patients changed in a workflow. The reset method comes from WorkflowDataModel.
 */
public interface IChangedRecordingsModel extends WorkflowDataModel {

	/**
	 * Gets the changedRecordings list.
	 *
	 * @return the changedRecordings
	 */
	public ObservableList<Recording> getChangedRecordings();

	/**
	 * Gets the changed patients.
	 *
	 * @return the changedPatients
	 */
	public ObservableList<Patient> getChangedPatients();

}

package ch.schiller.recording.model;

import ch.schiller.ui.workflow.WorkflowDataModel;

/**
 * Marking Interface that exposes all data members required by the PdfScene
 * ecg.pdf workflow.
 *
 */
public interface IPdfModel extends IPatientModel, IVisitModel, IRecordingModel, WorkflowDataModel {
	// Marking interface
}

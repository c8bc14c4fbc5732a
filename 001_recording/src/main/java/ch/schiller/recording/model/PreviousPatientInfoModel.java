/*
 * Keeps one shared snapshot of the last patient, visit and recording entered, together with the
 * PDQ mode and emergency flag that went with them. getInstance registers a single instance in
 * ServiceLookup on first use, and later calls return that registered object. fillIfValid copies
 * the current models into new Patient, Visit and Recording objects, links them as patient, then
 * visit, then recording, and publishes each one through its property. Callers read the snapshot
 * back through the getters or by listening to the properties.
 */
package ch.schiller.recording.model;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.services.pdq.EPDQMode;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class PreviousPatientInfoModel {

	private final ObjectProperty<Patient> previousPatientProperty;
	private final ObjectProperty<Visit> previousVisitProperty;
	private final ObjectProperty<Recording> previousRecordingProperty;
	private final ObjectProperty<EPDQMode> previousPDQModeProperty;
	private final BooleanProperty emergencyProperty;

	/**
	 * The constructor is private so that instances come only from getInstance.
	 */
	private PreviousPatientInfoModel() {
		previousPatientProperty = new SimpleObjectProperty<>();
		previousVisitProperty = new SimpleObjectProperty<>();
		previousRecordingProperty = new SimpleObjectProperty<>();
		previousPDQModeProperty = new SimpleObjectProperty<>();
		emergencyProperty = new SimpleBooleanProperty();
	}

	public static PreviousPatientInfoModel getInstance() {
		// The instance is created and registered only when none is registered yet. The cast relies
		// on ServiceLookup returning the object registered under this class.
		if (!ServiceLookup.exists(PreviousPatientInfoModel.class)) ServiceLookup.add(new PreviousPatientInfoModel());
		return (PreviousPatientInfoModel) ServiceLookup.lookup(PreviousPatientInfoModel.class);
	}

	public void fillIfValid(final IPatientModel patientModel, final IVisitModel visitModel, final IRecordingModel recordingModel, EPDQMode pdqMode, boolean emergency) {
		// Nothing happens unless at least one model is dirty, so an untouched form leaves the
		// earlier snapshot in place, including its old PDQ mode and emergency flag.
		if (patientModel.isDirty() || visitModel.isDirty() || recordingModel.isDirty()) {
			Patient previousPatient = new Patient();
			patientModel.fillPatientDataWithModel(previousPatient);
			// Each property is set right after its object is filled but before the objects are
			// linked. So a listener on previousPatientProperty runs before the visit has been
			// added to the patient.
			previousPatientProperty.set(previousPatient);
			Visit previousVisit = new Visit();
			visitModel.fillVisitDataWithModel(previousVisit);
			previousVisitProperty.set(previousVisit);
			previousPatient.addVisit(previousVisit);
			Recording previousRecording = new Recording();
			recordingModel.fillRecordingDataWithModel(previousRecording);
			previousRecordingProperty.set(previousRecording);
			previousVisit.addRecording(previousRecording);
			previousPDQModeProperty.set(pdqMode);
			emergencyProperty.set(emergency);
		}

	}

	public Patient getPreviousPatient() {
		return previousPatientProperty.get();
	}

	public ObjectProperty<Patient> previousPatientProperty() {
		return previousPatientProperty;
	}

	public Visit getPreviousVisit() {
		return previousVisitProperty.get();
	}

	public ObjectProperty<Visit> previousVisitProperty() {
		return previousVisitProperty;
	}

	public Recording getPreviousRecording() {
		return previousRecordingProperty.get();
	}

	public ObjectProperty<Recording> previousRecordingProperty() {
		return previousRecordingProperty;
	}

	public EPDQMode getPreviousPDQMode() {
		return previousPDQModeProperty.get();
	}

	public ObjectProperty<EPDQMode> previousPDQModeProperty() {
		return previousPDQModeProperty;
	}
	
	public boolean isPreviousEmergency() {
		return emergencyProperty.get();
	}
	
	public BooleanProperty previousEmergencyProperty() {
		return emergencyProperty;
	}
}

/*
 * Lists thirteen patient and visit data fields of a recording as constants.
 */
package ch.schiller.recording.ui;

public enum EMandatoryRecordingField {
	PatientId,
	Lastname,
	Firstname,
	DateOfBirth,
	Gender,
	Ethnicity,
	Height,
	Weight,
	ReferringPhysician,
	AttendingPhysician,
	VisitId,
	Remarks,
	AcquiringTechnician

}

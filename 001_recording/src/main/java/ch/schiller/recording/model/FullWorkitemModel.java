/*
 * Combines a work-item model, a patient model and a visit model behind one object that implements
 * all three interfaces. Each property accessor and fill method forwards to the single sub-model
 * that declares it and returns that sub-model's result unchanged. Reset, dirty tracking and
 * reverting fan out to all three parts. The sub-models are created once in the constructor and
 * held in final fields, so what the accessors hand out stays tied to the same sub-models for the
 * object's lifetime.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.ECommInterface;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.EWorkItemPriority;
import ch.schiller.ecg.pdms.model.EWorkItemState;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.WorkItem;

import java.time.LocalDate;
import java.time.ZonedDateTime;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.StringProperty;

public final class FullWorkitemModel implements IWorkitemModel, IPatientModel,
		IVisitModel {

	/**
	 * Receives every work-item accessor below, from jobIdProperty through startTimeProperty, plus
	 * the work-item fill methods.
	 */
	private final IWorkitemModel workItemModel;

	/**
	 * Receives the patient accessors, the BMI binding and the patient fill methods.
	 */
	private final IPatientModel patientModel;

	/**
	 * Receives the visit accessors and the visit fill methods.
	 */
	private final IVisitModel visitModel;

	/**
	 * Instantiates a new full workitem model.
	 */
	public FullWorkitemModel() {
		workItemModel = new WorkitemModel();
		patientModel = new PatientModel();
		visitModel = new VisitModel();
	}


	@Override
	public void reset() {
		// Resets the three parts in a fixed order: work item, patient, visit.
		workItemModel.reset();
		patientModel.reset();
		visitModel.reset();
	}

	@Override
	public BooleanExpression dirtyBinding() {
		// Each call builds a new or-chain over the three dirty flags, true when any part has
		// changes; keep the returned expression when listening rather than calling this again.
		return workItemModel.dirtyBinding()
				.or(patientModel.dirtyBinding())
				.or(visitModel.dirtyBinding());
	}

	@Override
	public boolean isDirty(final Property<?> property) {
		// Short-circuits: the patient and visit models are asked only when the ones before them
		// report the property clean, so a property from any part can be checked here.
		return workItemModel.isDirty(property) ||
				patientModel.isDirty(property) ||
				visitModel.isDirty(property);
	}

	@Override
	public void revertChanges() {
		// Reverts every part, not just the one that holds an edited property.
		workItemModel.revertChanges();
		patientModel.revertChanges();
		visitModel.revertChanges();
	}

	/**
	 * Boxed type, so the job id can be null.
	 */
	@Override
	public ObjectProperty<Long> jobIdProperty() {
		return workItemModel.jobIdProperty();
	}

	@Override
	public ObjectProperty<EWorkItemState> stateProperty() {
		// Like every accessor down to startTimeProperty, this returns the same object the
		// work-item model returns, so binding to it equals binding on that model.
		return workItemModel.stateProperty();
	}

	@Override
	public ObjectProperty<ERecordingType> recordingTypeProperty() {
		return workItemModel.recordingTypeProperty();
	}

	@Override
	public ObjectProperty<ECommInterface> commInterfaceProperty() {
		return workItemModel.commInterfaceProperty();
	}

	@Override
	public ObjectProperty<EWorkItemPriority> priorityProperty() {
		return workItemModel.priorityProperty();
	}

	@Override
	public StringProperty acquiringDeviceIdProperty() {
		return workItemModel.acquiringDeviceIdProperty();
	}

	@Override
	public StringProperty deviceIdProperty() {
		return workItemModel.deviceIdProperty();
	}

	@Override
	public StringProperty orderIdProperty() {
		return workItemModel.orderIdProperty();
	}

	@Override
	public StringProperty studyIdProperty() {
		return workItemModel.studyIdProperty();
	}

	@Override
	public StringProperty studyDescriptionProperty() {
		return workItemModel.studyDescriptionProperty();
	}

	@Override
	public StringProperty medicineProperty() {
		return workItemModel.medicineProperty();
	}

	@Override
	public StringProperty diagnosisProperty() {
		return workItemModel.diagnosisProperty();
	}

	@Override
	public StringProperty indicationProperty() {
		return workItemModel.indicationProperty();
	}

	@Override
	public StringProperty remarkProperty() {
		return workItemModel.remarkProperty();
	}

	@Override
	public StringProperty orderingProviderProperty() {
		return workItemModel.orderingProviderProperty();
	}

	@Override
	public StringProperty orderProtocolProperty() {
		return workItemModel.orderProtocolProperty();
	}

	@Override
	public StringProperty genericData1Property() {
		return workItemModel.genericData1Property();
	}

	@Override
	public StringProperty genericData2Property() {
		return workItemModel.genericData2Property();
	}

	@Override
	public StringProperty genericData3Property() {
		return workItemModel.genericData3Property();
	}

	/**
	 * The work item's start time, separate from the visit start time forwarded further down.
	 */
	@Override
	public ObjectProperty<ZonedDateTime> startTimeProperty() {
		return workItemModel.startTimeProperty();
	}

	@Override
	public void fillModelWithWorkitemData(final WorkItem workItem) {
		// Copies only work-item fields from the domain object; patient and visit data need their
		// own fill calls.
		workItemModel.fillModelWithWorkitemData(workItem);
	}

	@Override
	public WorkItem fillWorkitemDataWithModel(final WorkItem workItem) {
		// Writes the model back into the given work item and returns the work-item model's result.
		return workItemModel.fillWorkitemDataWithModel(workItem);
	}

	@Override
	public StringProperty patientUUIDProperty() {
		// From here to socialSecurityNumberProperty, each accessor hands out the patient model's
		// property as it is.
		return patientModel.patientUUIDProperty();
	}

	@Override
	public StringProperty patientIdProperty() {
		return patientModel.patientIdProperty();
	}

	@Override
	public ObjectProperty<LocalDate> dateOfBirthProperty() {
		return patientModel.dateOfBirthProperty();
	}

	@Override
	public ObjectProperty<EEthnicity> ethnicityProperty() {
		return patientModel.ethnicityProperty();
	}

	@Override
	public StringProperty firstnameProperty() {
		return patientModel.firstnameProperty();
	}

	@Override
	public StringProperty alternatePatientIdProperty() {
		return patientModel.alternatePatientIdProperty();
	}

	@Override
	public StringProperty initialsProperty() {
		return patientModel.initialsProperty();
	}

	@Override
	public ObjectProperty<EGender> genderProperty() {
		return patientModel.genderProperty();
	}

	/**
	 * Height and weight are boxed Integer properties and may hold null.
	 */
	@Override
	public ObjectProperty<Integer> patientHeightProperty() {
		return patientModel.patientHeightProperty();
	}

	@Override
	public StringProperty lastnameProperty() {
		return patientModel.lastnameProperty();
	}

	@Override
	public ObjectProperty<EPacemaker> patientPacemakerProperty() {
		return patientModel.patientPacemakerProperty();
	}

	@Override
	public ObjectProperty<Integer> patientWeightProperty() {
		return patientModel.patientWeightProperty();
	}

	@Override
	public ObjectBinding<Float> patientBMIBinding() {
		// Computed by the patient model; read-only from here since it is a binding, not a
		// property.
		return patientModel.patientBMIBinding();
	}

	@Override
	public void fillModelWithPatientData(final Patient patient) {
		// Patient data is copied in and out only through the patient model, independently of the
		// work-item and visit parts.
		patientModel.fillModelWithPatientData(patient);
	}

	@Override
	public Patient fillPatientDataWithModel(final Patient patient) {
		return patientModel.fillPatientDataWithModel(patient);
	}

	@Override
	public IntegerProperty patientDatasourceProperty() {
		return patientModel.patientDatasourceProperty();
	}

	@Override
	public StringProperty accountNumberProperty() {
		return patientModel.accountNumberProperty();
	}

	@Override
	public StringProperty anamneseProperty() {
		return patientModel.anamneseProperty();
	}

	@Override
	public StringProperty maidenNameProperty() {
		return patientModel.maidenNameProperty();
	}

	@Override
	public StringProperty socialSecurityNumberProperty() {
		return patientModel.socialSecurityNumberProperty();
	}

	@Override
	public StringProperty visitUUIDProperty() {
		// The visit accessors from here down forward to the visit model in the same way.
		return visitModel.visitUUIDProperty();
	}

	@Override
	public StringProperty visitIdProperty() {
		return visitModel.visitIdProperty();
	}

	@Override
	public StringProperty attendingPhysicianProperty() {
		return visitModel.attendingPhysicianProperty();
	}

	@Override
	public StringProperty attendingInstituteProperty() {
		return visitModel.attendingInstituteProperty();
	}

	@Override
	public StringProperty attendingDepartmentProperty() {
		return visitModel.attendingDepartmentProperty();
	}

	@Override
	public StringProperty locationProperty() {
		return visitModel.locationProperty();
	}

	@Override
	public StringProperty referringPhysicianProperty() {
		return visitModel.referringPhysicianProperty();
	}

	@Override
	public StringProperty referringInstituteProperty() {
		return visitModel.referringInstituteProperty();
	}

	@Override
	public StringProperty referringDepartmentProperty() {
		return visitModel.referringDepartmentProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
		// Start time of the visit, distinct from the work item's startTimeProperty.
		return visitModel.visitStartTimeProperty();
	}

	@Override
	public IntegerProperty visitDatasourceProperty() {
		return visitModel.visitDatasourceProperty();
	}

	@Override
	public void fillModelWithVisitData(final Visit visit) {
		// Copies only visit fields; fillVisitDataWithModel below writes them back and returns the
		// visit model's result.
		visitModel.fillModelWithVisitData(visit);
	}

	@Override
	public Visit fillVisitDataWithModel(final Visit visit) {
		return visitModel.fillVisitDataWithModel(visit);
	}


}

/*
 * Combines a patient, a visit and a recording model behind one IPdfModel, and nearly every
 * accessor just returns a property of one of the three sub-models. The three sub-models are
 * created and owned here, so callers reach them only through these accessors. Three listeners copy
 * recording height, weight and pacemaker into the patient model in one direction, and they are
 * detached while recording data is loaded. Reset, revert and the dirty checks fan out to all three
 * models, while three edit-state accessors return fixed values instead of model state.
 */
package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.Visit;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;

public class PdfModel implements IPdfModel {

	/**
	 * The fields are final and created eagerly, so every accessor below reaches the same sub-model
	 * instance for this object's whole life.
	 */
	private final IPatientModel patientModel = new PatientModel();
	private final IVisitModel visitModel = new VisitModel();
	private final IRecordingModel recordingModel = new RecordingModel();
	
	/**
	 * Kept in a field because removeListener detaches only the exact instance that was added, and
	 * a fresh lambda in removeRecordingListeners would leave this one attached. A null new value
	 * is passed on, so clearing the recording height also clears the patient height.
	 */
	private final ChangeListener<Integer> recordingHeightListener = (obs, oldValue, newValue) -> 
		patientModel.patientHeightProperty().set(newValue);
	
	/**
	 * The weight is copied the same way: a weight of 80 set on the recording becomes 80 in the
	 * patient model, but a patient weight change never reaches the recording.
	 */
	private final ChangeListener<Integer> recordingWeightListener = (obs, oldValue, newValue) -> 
		patientModel.patientWeightProperty().set(newValue);
	
	/**
	 * The pacemaker choice is copied one way too, and the patient model never writes back.
	 */
	private final ChangeListener<EPacemaker> recordingPacemakerListener = (obs, oldValue, newValue) -> 
		patientModel.patientPacemakerProperty().set(newValue);

	/**
	 * Model that links the patient-, visit-, and recording model.
	 * <br>
	 * If the recording height, weight or pacemaker is updated, at the same time the
	 * same property in the patient model is updated. This way the data is kept in sync.
	 * <br>
	 * {@link #isDirty(Property)} returns true if any of the linked models reports the
	 * given property as dirty.
	 */
	public PdfModel() {
		// Attaching at construction makes the sync active from the first edit, even before any
		// fill call.
		addRecordingListeners();
	}

	/**
	 * This must stay paired with removeRecordingListeners. Adding twice without a removal in
	 * between registers each listener twice, and a single remove then leaves one copy attached.
	 */
	private void addRecordingListeners() {
		recordingModel.recordingHeightProperty().addListener(recordingHeightListener);
		recordingModel.recordingWeightProperty().addListener(recordingWeightListener);
		recordingModel.recordingPacemakerProperty().addListener(recordingPacemakerListener);
	}

	private void removeRecordingListeners() {
		recordingModel.recordingHeightProperty().removeListener(recordingHeightListener);
		recordingModel.recordingWeightProperty().removeListener(recordingWeightListener);
		recordingModel.recordingPacemakerProperty().removeListener(recordingPacemakerListener);
	}

	@Override
	public void reset() {
		// The listeners stay attached during reset, and the recording model is reset last. So any
		// height, weight or pacemaker change made by its reset is copied into the patient model
		// after that model was reset.
		patientModel.reset();
		visitModel.reset();
		recordingModel.reset();
	}

	@Override
	public Recording fillRecordingDataWithModel(Recording recording) {
		return recordingModel.fillRecordingDataWithModel(recording);
	}

	@Override
	public BooleanExpression dirtyBinding() {
		// Each call builds a new chained or-binding instead of reusing one. A caller holding the
		// result sees it turn true as soon as any of the three models becomes dirty.
		return patientModel.dirtyBinding().or(visitModel.dirtyBinding()).or(recordingModel.dirtyBinding());
	}

	@Override
	public boolean isDirty(Property<?> property) {
		// Checks patient, then visit, then recording and stops at the first true; the result is
		// false only when all three report the property as not dirty.
		return patientModel.isDirty(property) || visitModel.isDirty(property) || recordingModel.isDirty(property);
	}

	@Override
	public void revertChanges() {
		// As with reset, the listeners stay attached. Height, weight or pacemaker values restored
		// in the recording model are copied over the patient values that were just reverted.
		patientModel.revertChanges();
		visitModel.revertChanges();
		recordingModel.revertChanges();
	}

	/**
	 * From here on, most accessors return a sub-model's own property, so setting or binding it
	 * changes that sub-model directly; this class copies or wraps nothing.
	 */
	@Override
	public BooleanProperty editRecordingEnabledProperty() {
		return recordingModel.editRecordingEnabledProperty();
	}

	@Override
	public BooleanProperty revalidateRecordingEnabledProperty() {
		return recordingModel.revalidateRecordingEnabledProperty();
	}

	@Override
	public StringProperty acquiringTechnicianProperty() {
		return recordingModel.acquiringTechnicianProperty();
	}

	@Override
	public StringProperty acquiringInstituteProperty() {
		return recordingModel.acquiringInstituteProperty();
	}

	@Override
	public StringProperty acquiringDepartmentProperty() {
		return recordingModel.acquiringDepartmentProperty();
	}

	@Override
	public StringProperty relatedDepartmentProperty() {
		return recordingModel.relatedDepartmentProperty();
	}

	@Override
	public StringProperty relatedInstituteProperty() {
		return recordingModel.relatedInstituteProperty();
	}

	@Override
	public ObjectProperty<Period> ageProperty() {
		return recordingModel.ageProperty();
	}

	/**
	 * Writes to this property also reach patientHeightProperty through recordingHeightListener,
	 * except while fillModelWithRecordingData runs.
	 */
	@Override
	public ObjectProperty<Integer> recordingHeightProperty() {
		return recordingModel.recordingHeightProperty();
	}

	@Override
	public ObjectProperty<Integer> recordingWeightProperty() {
		return recordingModel.recordingWeightProperty();
	}

	@Override
	public ObjectBinding<Float> recordingBMIBinding() {
		return recordingModel.recordingBMIBinding();
	}

	@Override
	public ObjectProperty<EPacemaker> recordingPacemakerProperty() {
		return recordingModel.recordingPacemakerProperty();
	}

	@Override
	public StringProperty recordingUUIDProperty() {
		return recordingModel.recordingUUIDProperty();
	}

	@Override
	public StringProperty externalRecordingIdProperty() {
		return recordingModel.externalRecordingIdProperty();
	}

	@Override
	public StringProperty applicationIdProperty() {
		return recordingModel.applicationIdProperty();
	}

	@Override
	public StringProperty deviceIdProperty() {
		return recordingModel.deviceIdProperty();
	}

	@Override
	public StringProperty deviceModelProperty() {
		return recordingModel.deviceModelProperty();
	}

	@Override
	public StringProperty deviceVersionProperty() {
		return recordingModel.deviceVersionProperty();
	}

	@Override
	public StringProperty indicationProperty() {
		return recordingModel.indicationProperty();
	}

	@Override
	public ObjectProperty<Long> jobIdProperty() {
		return recordingModel.jobIdProperty();
	}

	@Override
	public StringProperty roomProperty() {
		return recordingModel.roomProperty();
	}

	@Override
	public ListProperty<Medication> getMedications() {
		return recordingModel.getMedications();
	}

	/**
	 * Only a read-only view is handed out, so callers cannot set digitalis here; its value comes
	 * from the recording model alone.
	 */
	@Override
	public ReadOnlyBooleanProperty digitalisProperty() {
		return recordingModel.digitalisProperty();
	}

	@Override
	public StringProperty recordingCommentProperty() {
		return recordingModel.recordingCommentProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> recordingEndTimeProperty() {
		return recordingModel.recordingEndTimeProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> recordingStartTimeProperty() {
		return recordingModel.recordingStartTimeProperty();
	}

	@Override
	public IntegerProperty timeZoneOffsetProperty() {
		return recordingModel.timeZoneOffsetProperty();
	}

	@Override
	public ObjectProperty<RecordingLock> recordingLockProperty() {
		return recordingModel.recordingLockProperty();
	}

	@Override
	public BooleanProperty readStateProperty() {
		return recordingModel.readStateProperty();
	}

	@Override
	public ReadOnlyObjectProperty<ERecordingSyncState> syncStateProperty() {
		return recordingModel.syncStateProperty();
	}

	@Override
	public ReadOnlyObjectProperty<ERecordingState> recordingStateProperty() {
		return recordingModel.recordingStateProperty();
	}

	@Override
	public ObjectProperty<ERecordingType> recordingTypeProperty() {
		return recordingModel.recordingTypeProperty();
	}

	@Override
	public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
		return recordingModel.interpretationCategoryProperty();
	}

	@Override
	public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
		return recordingModel.interpretationAlgorithmProperty();
	}

	@Override
	public StringProperty serialNrProperty() {
		return recordingModel.serialNrProperty();
	}

	/**
	 * Visit properties come from the visit model, which has no listeners in this class, so nothing
	 * is copied between it and the other two models.
	 */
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
	public StringProperty visitUUIDProperty() {
		return visitModel.visitUUIDProperty();
	}

	@Override
	public StringProperty visitIdProperty() {
		return visitModel.visitIdProperty();
	}

	@Override
	public IntegerProperty visitDatasourceProperty() {
		return visitModel.visitDatasourceProperty();
	}

	/**
	 * Patient properties come from the patient model; its height, weight and pacemaker can be
	 * overwritten at any time by the recording listeners above.
	 */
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
	 * Changes made here are not copied back to recordingHeightProperty, because the sync runs from
	 * recording to patient only.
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
	public StringProperty patientUUIDProperty() {
		return patientModel.patientUUIDProperty();
	}

	@Override
	public StringProperty patientIdProperty() {
		return patientModel.patientIdProperty();
	}

	@Override
	public ObjectProperty<Integer> patientWeightProperty() {
		return patientModel.patientWeightProperty();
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
	public ObjectBinding<Float> patientBMIBinding() {
		return patientModel.patientBMIBinding();
	}

	@Override
	public ObjectProperty<RecordingFile> semaFileProperty() {
		return recordingModel.semaFileProperty();
	}

	@Override
	public ObjectProperty<RecordingFile> refFileProperty() {
		return recordingModel.refFileProperty();
	}

	@Override
	public ObservableList<RecordingFile> getPdfFiles() {
		return recordingModel.getPdfFiles();
	}

	@Override
	public Patient fillPatientDataWithModel(Patient patient) {
		return patientModel.fillPatientDataWithModel(patient);
	}

	@Override
	public Visit fillVisitDataWithModel(Visit visit) {
		return visitModel.fillVisitDataWithModel(visit);
	}

	@Override
	public void fillModelWithPatientData(Patient patient) {
		//detach the listeners that write into the patient model while it is being filled
		removeRecordingListeners();
		patientModel.fillModelWithPatientData(patient);
		addRecordingListeners();
	}

	@Override
	public void fillModelWithVisitData(Visit visit) {
		// Visit data is loaded without detaching anything, since the three listeners watch only
		// recording properties.
		visitModel.fillModelWithVisitData(visit);
	}

	@Override
	public void fillModelWithRecordingData(Recording recording) {
		// Detaching first keeps the height, weight and pacemaker that the recording load sets from
		// being copied over the patient model's values. The listeners are re-attached afterwards
		// without try/finally, so if the fill throws they stay detached.
		removeRecordingListeners();
		recordingModel.fillModelWithRecordingData(recording);
		addRecordingListeners();
	}

	@Override
	public IntegerProperty patientDatasourceProperty() {
		return patientModel.patientDatasourceProperty();
	}

	@Override
	public ObjectProperty<EAdditionalDisease> additionalDisease1Property() {
		return recordingModel.additionalDisease1Property();
	}

	@Override
	public ObjectProperty<EAdditionalDisease> additionalDisease2Property() {
		return recordingModel.additionalDisease2Property();
	}

	@Override
	public ObjectProperty<EConsciousness> consciousnessProperty() {
		return recordingModel.consciousnessProperty();
	}

	@Override
	public ObjectProperty<ESmokingStatus> smokingStatusProperty() {
		return recordingModel.smokingStatusProperty();
	}

	@Override
	public ObjectProperty<ECardioVascularDisease> cardioVascularDiseaseProperty() {
		return recordingModel.cardioVascularDiseaseProperty();
	}

	@Override
	public StringProperty genericData1Property() {
		return recordingModel.genericData1Property();
	}

	@Override
	public StringProperty genericData2Property() {
		return recordingModel.genericData2Property();
	}

	@Override
	public StringProperty genericData3Property() {
		return recordingModel.genericData3Property();
	}

	@Override
	public StringProperty trialIdProperty() {
		return recordingModel.trialIdProperty();
	}

	@Override
	public StringProperty trialOIDProperty() {
		return recordingModel.trialOIDProperty();
	}

	@Override
	public StringProperty studySiteOIDProperty() {
		return recordingModel.studySiteOIDProperty();
	}

	@Override
	public StringProperty visitCodeProperty() {
		return recordingModel.visitCodeProperty();
	}

	@Override
	public StringProperty studySiteIdProperty() {
		return recordingModel.studySiteIdProperty();
	}

	@Override
	public StringProperty randomizationIdProperty() {
		return recordingModel.randomizationIdProperty();
	}

	@Override
	public BooleanProperty emergencyProperty() {
		return recordingModel.emergencyProperty();
	}

	@Override
	public StringProperty orderIdProperty() {
		return recordingModel.orderIdProperty();
	}

	@Override
	public StringProperty orderProtocolProperty() {
		return recordingModel.orderProtocolProperty();
	}

	@Override
	public StringProperty studyIdProperty() {
		return recordingModel.studyIdProperty();
	}

	@Override
	public StringProperty studyDescriptionProperty() {
		return recordingModel.studyDescriptionProperty();
	}

	@Override
	public StringProperty diagnosisProperty() {
		return recordingModel.diagnosisProperty();
	}

	@Override
	public StringProperty orderingProviderProperty() {
		return recordingModel.orderingProviderProperty();
	}

	@Override
	public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
		return visitModel.visitStartTimeProperty();
	}

	@Override
	public BooleanProperty newRecordingProperty() {
		// Each call returns a new property fixed at false, so setting it changes nothing elsewhere
		// and the next call returns false again.
		return new SimpleBooleanProperty(false);
	}

	@Override
	public BooleanProperty readOnlyProperty() {
		// This is likewise a fresh property each call, fixed at true, so this model always reports
		// itself read-only.
		return new SimpleBooleanProperty(true);
	}

	@Override
	public BooleanExpression editableBinding() {
		// A fresh constant false is returned, so this model never reports itself editable,
		// whatever editRecordingEnabledProperty holds.
		return new SimpleBooleanProperty(false);
	}

	@Override
	public BooleanExpression hasNoPdfBinding() {
		return recordingModel.hasNoPdfBinding();
	}
}

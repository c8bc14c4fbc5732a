package ch.schiller.recording.model;

import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.time.Period;
import java.time.ZonedDateTime;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;

/**
 * The Interface IRecordingModel providing properties to access a
 * {@link Recording} object according to the needs of
 * {@link ch.schiller.ecg.pdms.model.Recording}.
 *
 */
public interface IRecordingModel extends WorkflowDataModel, IDirtySupport {

	/**
	 * Exposes the id (unique reference id as {@link java.util.UUID}) of the
	 * {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty recordingUUIDProperty();

	/**
	 * The external recording-id of the {@link Recording} (a reference id the other
	 * pdms system of the Recording (data source)).
	 *
	 * @return the property
	 */
	public StringProperty externalRecordingIdProperty();

	/**
	 * The acquiring technician of the {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty acquiringTechnicianProperty();

	/**
	 * The acquiring institute.
	 *
	 * @return the property
	 */
	public StringProperty acquiringInstituteProperty();

	/**
	 * The acquiring department.
	 *
	 * @return the property
	 */
	public StringProperty acquiringDepartmentProperty();

	/**
	 * The related department: the related department where any user responsible
	 * processes this recording.
	 *
	 * @return the property
	 */
	public StringProperty relatedDepartmentProperty();

	/**
	 * The related institute: the related institute where any user responsible
	 * processes this recording.
	 *
	 * @return the property
	 */
	public StringProperty relatedInstituteProperty();

	/**
	 * The age of the patient at the time the recording was created.
	 *
	 * @return the property
	 */
	public ObjectProperty<Period> ageProperty();

	/**
	 * The {@code recordingHeightProperty()} describes the height of the patient
	 * at the time the recording was created in mm.
	 *
	 * @return the property
	 */
	public ObjectProperty<Integer> recordingHeightProperty();

	/**
	 * The {@code recordingWeightProperty()} describes the weight of the patient at
	 * the time the recording was created in gram.
	 *
	 * @return the property
	 */
	public ObjectProperty<Integer> recordingWeightProperty();

	/**
	 * The Binding to calculate the Body-Mass-Index are based on the recording's
	 * {@link #recordingHeightProperty()} and {@link #recordingWeightProperty()}.
	 *
	 * @return the property
	 */
	public ObjectBinding<Float> recordingBMIBinding();

	/**
	 * Indicates if a pacemaker was set up at the time the recording was created.
	 *
	 * @return the property
	 */
	public ObjectProperty<EPacemaker> recordingPacemakerProperty();

	/**
	 * The Device Id - the id of the device (hardware) which stored the recording.
	 *
	 * @return the property
	 */
	public StringProperty deviceIdProperty();

	/**
	 * The device model: marketing name of the device.
	 *
	 * @return the property
	 */
	public StringProperty deviceModelProperty();

	/**
	 * The device version: marketing version of the device (firmware).
	 *
	 * @return the property
	 */
	public StringProperty deviceVersionProperty();

	/**
	 * The related application id: id of the application that created the
	 * recording.
	 *
	 * @return the property
	 */
	public StringProperty applicationIdProperty();

	/**
	 * The indication of the {@link Recording}: a note indicating the purpose.
	 *
	 * @return the property
	 */
	public StringProperty indicationProperty();

	/**
	 * The janus-job-id related to this {@link Recording} (if successfully sent to
	 * janus).
	 *
	 * @return the property
	 */
	public ObjectProperty<Long> jobIdProperty();

	/**
	 * The room the {@link Recording} was carried out (if any room was assigned -
	 * not mandatory).
	 *
	 * @return the property
	 */
	public StringProperty roomProperty();

	/**
	 * The list of medications used at the time the recording was created. The list
	 * is read-only and the list can be extended safely, without changing the base
	 * property.
	 *
	 * @return the property
	 */
	public ListProperty<Medication> getMedications();

	/**
	 * Indicates a Glycosidus-Cardio intake of the patient at the time the recording
	 * was created.
	 *
	 * @return the property
	 */
	public ReadOnlyBooleanProperty digitalisProperty();

	/**
	 * Get a reference to the UI property of recordingComment.
	 *
	 * @return the property
	 */
	public StringProperty recordingCommentProperty();

	/**
	 * The {@link ZonedDateTime} this {@link Recording} has ended (end-time has been
	 * set).
	 *
	 * @return the property
	 */
	public ObjectProperty<ZonedDateTime> recordingEndTimeProperty();

	/**
	 * The {@link ZonedDateTime} this {@link Recording} has been started (created).
	 *
	 * @return the property
	 */
	public ObjectProperty<ZonedDateTime> recordingStartTimeProperty();

	/**
	 * The offset in minutes of the local time zone.
	 *
	 * @return the property
	 */
	public IntegerProperty timeZoneOffsetProperty();

	/**
	 * The serial number of the device used to measure the recording.
	 *
	 * @return the property
	 */
	public StringProperty serialNrProperty();

	/**
	 * The {@link RecordingLock} used to secure the {@link Recording} data (e.g.
	 * Medilog file secured by password etc.).
	 *
	 * @return the property
	 */
	public ObjectProperty<RecordingLock> recordingLockProperty();

	/**
	 * Returns an indication about the read state of the study. It shall contain
	 * {@code true} if the {@link Recording} shall be marked as being read,
	 * otherwise {@code false}. Depending on the cool-off limits, this illustration
	 * may differ from the the recording's read-state!
	 *
	 * @return the property
	 */
	public BooleanProperty readStateProperty();

	/**
	 * Indicates the sync-state of the {@link Recording} object (e.g. a
	 * userinterface binding).
	 *
	 * @return the property
	 */
	public ReadOnlyObjectProperty<ERecordingSyncState> syncStateProperty();

	/**
	 * Returns the state of the {@link Recording}.
	 *
	 * @return the property
	 */
	public ReadOnlyObjectProperty<ERecordingState> recordingStateProperty();

	/**
	 * The category of a recording's interpretation (e.g. Mortara 3.0 standard:
	 * Normal, Pre-critical and Critical).
	 *
	 * @return the property
	 */
	public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty();

	/**
	 * The algorithm used for the initial interpretation of the Recording (if any
	 * interpretation from the device was made).
	 *
	 * @return the property
	 */
	public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty();

	/**
	 * The {@link ERecordingType} - this value describes the base recording type:
	 * which kind of data are contained within the {@link Recording} object.
	 *
	 * @return the property
	 */
	public ObjectProperty<ERecordingType> recordingTypeProperty();

	/**
	 * The order-id: an identifier indicating the order the recording has been made
	 * for.
	 *
	 * @return the property
	 */
	public StringProperty orderIdProperty();

	/**
	 * The order-provider protocol: an identifier indicating the order's (reference)
	 * protocol.
	 *
	 * @return the property
	 */
	public StringProperty orderProtocolProperty();

	/**
	 * The cardio-vascular disease of the patient was acquired with.
	 *
	 * @return the property
	 */
	public ObjectProperty<ECardioVascularDisease> cardioVascularDiseaseProperty();

	/**
	 * Additional disease one the patient was acquired with.
	 *
	 * @return the property
	 */
	public ObjectProperty<EAdditionalDisease> additionalDisease1Property();

	/**
	 * Additional disease two the patient was acquired with.
	 *
	 * @return the property
	 */
	public ObjectProperty<EAdditionalDisease> additionalDisease2Property();

	/**
	 * The consciousness supported by the {@link Recording} (see
	 * {@link EConsciousness}).
	 *
	 * @return the property
	 */
	public ObjectProperty<EConsciousness> consciousnessProperty();

	/**
	 * The smoking status of the patient the {@link Recording} was acquired with
	 * (values see {@link ESmokingStatus}).
	 *
	 * @return the property
	 */
	public ObjectProperty<ESmokingStatus> smokingStatusProperty();

	/**
	 * General purpose (generic) property of a {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty genericData1Property();

	/**
	 * General purpose (generic) property of a {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty genericData2Property();

	/**
	 * General purpose (generic) property of a {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty genericData3Property();

	/**
	 * Trial-ID - the ID of a study, the {@link Recording} is contained in.
	 *
	 * @return the property
	 */
	public StringProperty trialIdProperty();

	/**
	 * Trial-OID - the ID of a study, the {@link Recording} is contained in.
	 *
	 * @return the property
	 */
	public StringProperty trialOIDProperty();

	/**
	 * Visit-ID - the ID of a visit-type for this {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty visitCodeProperty();

	/**
	 * The Study-Site-Id - the ID of the study-site this {@link Recording} belongs
	 * to.
	 *
	 * @return the property
	 */
	public StringProperty studySiteIdProperty();

	/**
	 * The Study-Site-OID - the ID of the study-site this {@link Recording} belongs
	 * to.
	 *
	 * @return the property
	 */
	public StringProperty studySiteOIDProperty();

	/**
	 * Randomization-Id - the ID for the patients randomization (within a clinical
	 * study).
	 *
	 * @return the property
	 */
	public StringProperty randomizationIdProperty();

	/**
	 * Contains the ID of the study this {@link Recording} was created in.
	 *
	 * @return the property
	 */
	public StringProperty studyIdProperty();

	/**
	 * Contains the description of the study this {@link Recording} was created in.
	 *
	 * @return the property
	 */
	public StringProperty studyDescriptionProperty();

	/**
	 * The acquired diagnosis of the {@link Recording}.
	 *
	 * @return the property
	 */
	public StringProperty diagnosisProperty();

	/**
	 * The ordering provider (physician) of the acquired diagnosis.
	 *
	 * @return the property
	 */
	public StringProperty orderingProviderProperty();

	/**
	 * Indication if the {@link Recording} data is classified as an emergency case
	 * (the {@link Recording} data is classified as an emergency case).
	 *
	 * @return the property
	 */
	public BooleanProperty emergencyProperty();

	/**
	 * Provides access to a file (PDF) document that is related to the
	 * {@link Recording} that shall be sent to the cloud (jPDMS) during comminication/sync
	 * with the cloud.
	 *
	 * @return the property
	 */
	public ObjectProperty<RecordingFile> semaFileProperty();

	/**
	 * Provides access to a file (HTML/Text) document that is related to the
	 * {@link Recording} that shall be sent to the cloud (jPDMS) during comminication/sync
	 * with the cloud.
	 *
	 * @return the property
	 */
	public ObjectProperty<RecordingFile> refFileProperty();

	/**
	 * Returns a list of PDF documents, which shall be exported to PDF and sent to
	 * jPDMS coupling during data exchange.
	 *
	 * @return the property
	 */
	public ObservableList<RecordingFile> getPdfFiles();

	/**
	 * Returns a boolean binding that computes if no PDF-Documents are available.
	 *
	 * @return the property
	 */
	public BooleanExpression hasNoPdfBinding();

	/**
	 * Returns a boolean property. This property can be used to indicate if the
	 * {@link Recording} is a new {@link Recording} (still under processing, no data
	 * from external system).
	 *
	 * @return the property
	 */
	public BooleanProperty newRecordingProperty();

	/**
	 * Returns a boolean property. This property can be used indicate if the UI
	 * needs to be readonly (modifications are not allowed).
	 *
	 * @return the property
	 */
	public BooleanProperty readOnlyProperty();

	/**
	 * Returns a boolean binding, depending on external properties: allows editing
	 * based on user settings.
	 *
	 * @return the {@link BooleanExpression} instance.
	 */
	public BooleanExpression editableBinding();

	/**
	 * Returns a boolean property. This property can be used to indicate to enable
	 * revalidation (re-evaluation of {@link Recording} data).
	 *
	 * @return the property
	 */

	public BooleanProperty revalidateRecordingEnabledProperty();

	/**
	 * Returns a boolean property. This property can be used to indicate to allow
	 * editing the meta data of the {@link Recording}.
	 *
	 * @return the property
	 */
	public BooleanProperty editRecordingEnabledProperty();

	/**
	 * This method fills in the specified {@link Recording} data as input values of
	 * the model.
	 *
	 * @param paramRecording the {@link Recording} with raw data (input).
	 */
	public void fillModelWithRecordingData(Recording paramRecording);

	/**
	 * This method transfers the properties of the model in the specified
	 * {@link Recording} (output).
	 *
	 * @param paramRecording the {@link Recording} object to modify (output).
	 * @return the modified {@link Recording} instance.
	 */
	public Recording fillRecordingDataWithModel(Recording paramRecording);

}

/*
 * Holds one ECG recording as JavaFX properties for the UI, and copies it to and from the
 * persistent Recording entity. fillModelWithRecordingData loads an entity and then resets dirty
 * tracking. Edits change the properties, and fillRecordingDataWithModel writes them back onto a
 * Recording the caller supplies. reset returns the model to defaults between recordings. Most
 * properties are registered with one shared DirtyFlagSupport, which backs dirtyBinding, isDirty
 * and revertChanges. The values digitalis, bmi, editable and hasNoPdf are derived from other
 * properties through a list listener and bindings.
 */
package ch.schiller.recording.model;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingReadState;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingSyncState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.UUID;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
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
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class RecordingModel implements IRecordingModel {

    /**
     * Shared tracker for every property passed through include below; include hands back a
     * property of the same type, which the field initializers assign directly.
     */
    private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();

    /**
     * Gets a fresh random UUID per instance, which reset and fillModelWithRecordingData later
     * replace; it is not registered with dirtyFlagSupport.
     */
    private final StringProperty                 id                        = new SimpleStringProperty(null, "id", UUID.randomUUID().toString());
    private final StringProperty                 externalRecordingId       = dirtyFlagSupport.include(new SimpleStringProperty(null, "externalRecordingId"));
    private final StringProperty                 recordingComment          = dirtyFlagSupport.include(new SimpleStringProperty(null, "recordingComment"));
    private final StringProperty                 room                      = dirtyFlagSupport.include(new SimpleStringProperty(null, "room"));
    /**
     * Wraps a non-null empty observable list from the start, so clear and setAll in reset and the
     * fill methods need no null check.
     */
    private final ListProperty<Medication>       medications               = dirtyFlagSupport.include(new SimpleListProperty<>(null, "medications", FXCollections.observableArrayList()));
    /**
     * Derived rather than edited: the constructor's listener recomputes it from medications,
     * digitalisProperty hands it out as read-only, and it is not registered for dirty tracking.
     */
    private final BooleanProperty                digitalis                 = new SimpleBooleanProperty(null, "digitalis", false);
    private final StringProperty                 diagnosis                 = dirtyFlagSupport.include(new SimpleStringProperty(null, "diagnosis"));
    private final StringProperty                 indication                = dirtyFlagSupport.include(new SimpleStringProperty(null, "indication"));
    private final ObjectProperty<Period>         age                       = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "age"));
    private final ObjectProperty<Integer>        height                    = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "height"));
    private final ObjectProperty<Integer>        weight                    = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "weight"));
    /**
     * Must stay declared after height and weight, because createBMIBinding passes those fields as
     * binding dependencies while this initializer runs; declared earlier, they would still be null
     * at that moment.
     */
    private final ObjectBinding<Float>           bmi                       = createBMIBinding();
    /**
     * The Unknown default here matches the value reset restores, so a fresh model and a reset
     * model start alike.
     */
    private final ObjectProperty<EPacemaker>     pacemaker                 = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "pacemaker", EPacemaker.Unknown));
    private final ObjectProperty<ZonedDateTime>  recordingStartTime        = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "recordingStartTime"));
    private final ObjectProperty<ZonedDateTime>  recordingEndTime          = dirtyFlagSupport.include(new SimpleObjectProperty<ZonedDateTime>(null, "recordingEndTime"));
    /**
     * A primitive int property, so its empty state is 0 rather than null; reset sets 0 for the
     * same reason.
     */
    private final IntegerProperty                timeZoneOffset            = dirtyFlagSupport.include(new SimpleIntegerProperty(null, "timeZoneOffset"));
    /**
     * Not dirty-tracked; it is one of the inputs of the editable binding, which compares the
     * lock's user and device with the current session.
     */
    private final ObjectProperty<RecordingLock>  recordingLock             = new SimpleObjectProperty<>(null, "recordingLock");
    private final BooleanProperty                readState                 = new SimpleBooleanProperty(null, "readState");
    /**
     * Exposed through syncStateProperty as read-only, so inside this class it changes through
     * reset, fillModelWithRecordingData and cloneMembers.
     */
    private final ObjectProperty<ERecordingSyncState> syncState = new SimpleObjectProperty<>(null, "syncState", ERecordingSyncState.NotSynced);
    private final StringProperty                 applicationId             = dirtyFlagSupport.include(new SimpleStringProperty(null, "applicationId"));
    private final StringProperty                 serialNr                  = dirtyFlagSupport.include(new SimpleStringProperty(null, "serialNr"));
    private final StringProperty                 deviceModel               = dirtyFlagSupport.include(new SimpleStringProperty(null, "deviceModel"));
    private final StringProperty                 deviceVersion             = dirtyFlagSupport.include(new SimpleStringProperty(null, "deviceVersion"));
    private final StringProperty                 deviceId                  = dirtyFlagSupport.include(new SimpleStringProperty(null, "deviceId"));
    private final StringProperty                 acquiringTechnician       = dirtyFlagSupport.include(new SimpleStringProperty(null, "acquiringTechnician"));
    private final StringProperty                 acquiringInstitute        = dirtyFlagSupport.include(new SimpleStringProperty(null, "acquiringInstitute"));
    private final StringProperty                 acquiringDepartment       = dirtyFlagSupport.include(new SimpleStringProperty(null, "acquiringDepartment"));
    /**
     * The related department and institute are loaded and written back like the other fields but
     * are not registered with dirtyFlagSupport.
     */
    private final StringProperty                 relatedDepartment         = new SimpleStringProperty(null, "relatedDepartment");
    private final StringProperty                 relatedInstitute          = new SimpleStringProperty(null, "relatedInstitute");
    /**
     * Starts as Stored, which isRecordingEditable maps straight to editEnabled; it is handed out
     * read-only like syncState.
     */
    private final ObjectProperty<ERecordingState> recordingState           = new SimpleObjectProperty<>(null, "recordingState", ERecordingState.Stored);
    private final ObjectProperty<ERecordingType> recordingType             = new SimpleObjectProperty<>(null, "recordingType", ERecordingType.Unknown);
    /**
     * May be bound by outside code, which is why reset and fillModelWithRecordingData check
     * isBound before setting it; setting a bound JavaFX property throws.
     */
    private final ObjectProperty<EInterpretationCategory> interpretationCategory        = new SimpleObjectProperty<>(null, "interpretationCategory", EInterpretationCategory.Undefined);
    private final ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithm      = new SimpleObjectProperty<>(null, "interpretationAlgorithm", EInterpretationAlgorithm.Normal);
    private final ObjectProperty<Long>           jobId                     = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "jobId"));
    private final StringProperty                 orderId                   = dirtyFlagSupport.include(new SimpleStringProperty(null, "orderId"));
    private final StringProperty                 orderProtocol             = dirtyFlagSupport.include(new SimpleStringProperty(null, "orderProtocol"));
    private final StringProperty                 studyId                   = dirtyFlagSupport.include(new SimpleStringProperty(null, "studyId"));
    private final StringProperty                 studyDescription          = dirtyFlagSupport.include(new SimpleStringProperty(null, "studyDescription"));
    private final StringProperty                 orderingProvider          = dirtyFlagSupport.include(new SimpleStringProperty(null, "orderingProvider"));
    private final ObjectProperty<EAdditionalDisease> additionalDisease1        = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "additionalDisease1", EAdditionalDisease.Undefined));
    private final ObjectProperty<EAdditionalDisease> additionalDisease2        = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "additionalDisease2", EAdditionalDisease.Undefined));
    private final ObjectProperty<ECardioVascularDisease> cardioVascularDisease    = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "cardioVascularDisease", ECardioVascularDisease.Undefined));
    private final ObjectProperty<EConsciousness> consciousness             = dirtyFlagSupport.include(new SimpleObjectProperty<>(null, "consciousness", EConsciousness.Undefined));
    private final ObjectProperty<ESmokingStatus> smokingStatus              = new SimpleObjectProperty<>(null, "smokingStatus", ESmokingStatus.Unknown);
    private final StringProperty                 genericData1              = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData1"));
    private final StringProperty                 genericData2              = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData2"));
    private final StringProperty                 genericData3              = dirtyFlagSupport.include(new SimpleStringProperty(null, "genericData3"));
    private final StringProperty                 trialId                   = dirtyFlagSupport.include(new SimpleStringProperty(null, "trialId"));
    private final StringProperty                 trialOID                  = dirtyFlagSupport.include(new SimpleStringProperty(null, "trialOID"));
    private final StringProperty                 visitCode                 = dirtyFlagSupport.include(new SimpleStringProperty(null, "visitCode"));
    private final StringProperty                 studySiteId               = dirtyFlagSupport.include(new SimpleStringProperty(null, "studySiteId"));
    private final StringProperty                 studySiteOID              = dirtyFlagSupport.include(new SimpleStringProperty(null, "studySiteOID"));
    private final StringProperty                 randomizationId           = dirtyFlagSupport.include(new SimpleStringProperty(null, "randomizationId"));
    private final BooleanProperty                emergency                 = new SimpleBooleanProperty(null, "emergency");
    /**
     * The file holders are created without bean or name, unlike the other properties, and none of
     * them is dirty-tracked.
     */
    private final ObjectProperty<RecordingFile>  semaFile                  = new SimpleObjectProperty<>();
    private final ObjectProperty<RecordingFile>  refFile                   = new SimpleObjectProperty<>();
    private final ObservableList<RecordingFile>  pdfFiles                  = FXCollections.observableArrayList();
    /**
     * Dirty-tracked, but neither fillModelWithRecordingData nor fillRecordingDataWithModel touches
     * it; only reset and cloneMembers' omission decide its value here.
     */
    private final BooleanProperty                newRecording              = dirtyFlagSupport.include(new SimpleBooleanProperty(null, "newRecording", false));
    /**
     * Checked first by isRecordingEditable, so true blocks editing whatever the lock or state; the
     * fill methods leave it alone, while cloneMembers copies it.
     */
    private final BooleanProperty                readOnly                  = new SimpleBooleanProperty(null, "readOnly");
    /**
     * Together with revalidateEnabled, this gates editing per recording state; neither is changed
     * by reset or the fill methods, so callers set them through the two accessors.
     */
    private final BooleanProperty                editEnabled               = new SimpleBooleanProperty(false);
    private final BooleanProperty                revalidateEnabled         = new SimpleBooleanProperty(false);

    /**
     * Declared after all five inputs so they exist when the binding is built; it recomputes only
     * when one of them changes, so the user and device id looked up inside are read anew on each
     * recompute but do not trigger one.
     */
    private final BooleanBinding editable = Bindings.createBooleanBinding(this::isRecordingEditable, readOnly, recordingLock, recordingState, revalidateEnabled, editEnabled);
    /**
     * True while no PDF file is attached; a fresh or reset model therefore reports true.
     */
    private final BooleanBinding hasNoPdf = Bindings.createBooleanBinding(() -> pdfFiles.isEmpty(), pdfFiles);

    public RecordingModel() {
        // Each change to the medication list fires this listener, which rescans the list so
        // digitalis follows any entry named Digitalis in any letter case.
        medications.addListener((javafx.beans.InvalidationListener) observable -> digitalis.set(hasDigitalis()));
    }

    @Override
    public BooleanProperty editRecordingEnabledProperty() {
        return this.editEnabled;
    }

    @Override
    public BooleanProperty revalidateRecordingEnabledProperty() {
        return this.revalidateEnabled;
    }

    @Override
    public StringProperty recordingUUIDProperty() {
        return this.id;
    }

    @Override
    public StringProperty externalRecordingIdProperty() {
        return this.externalRecordingId;
    }

    @Override
    public StringProperty recordingCommentProperty() {
        return this.recordingComment;
    }

    @Override
    public ObjectProperty<ZonedDateTime> recordingStartTimeProperty() {
        return this.recordingStartTime;
    }

    @Override
    public IntegerProperty timeZoneOffsetProperty() {
        return this.timeZoneOffset;
    }

    @Override
    public ObjectProperty<ZonedDateTime> recordingEndTimeProperty() {
        return this.recordingEndTime;
    }

    @Override
    public StringProperty acquiringTechnicianProperty() {
        return this.acquiringTechnician;
    }

    @Override
    public StringProperty acquiringInstituteProperty() {
        return this.acquiringInstitute;
    }

    @Override
    public StringProperty acquiringDepartmentProperty() {
        return this.acquiringDepartment;
    }

    @Override
    public StringProperty relatedDepartmentProperty() {
        return this.relatedDepartment;
    }

    @Override
    public StringProperty relatedInstituteProperty() {
        return this.relatedInstitute;
    }

    @Override
    public StringProperty deviceModelProperty() {
        return this.deviceModel;
    }

    @Override
    public StringProperty deviceIdProperty() {
        return this.deviceId;
    }

    @Override
    public StringProperty deviceVersionProperty() {
        return this.deviceVersion;
    }

    @Override
    public StringProperty applicationIdProperty() {
        return this.applicationId;
    }

    @Override
    public StringProperty serialNrProperty() {
        return this.serialNr;
    }

    @Override
    public StringProperty roomProperty() {
        return this.room;
    }

    /**
     * Edits made through this list reach the constructor's listener, so digitalis updates without
     * further calls.
     */
    @Override
    public ListProperty<Medication> getMedications() {
        return this.medications;
    }

    /**
     * Read-only because its value is always computed from medications.
     */
    @Override
    public ReadOnlyBooleanProperty digitalisProperty() {
        return this.digitalis;
    }

    @Override
    public StringProperty indicationProperty() {
        return this.indication;
    }

    @Override
    public ObjectProperty<Period> ageProperty() {
        return this.age;
    }

    @Override
    public ObjectProperty<Integer> recordingHeightProperty() {
        return this.height;
    }

    @Override
    public ObjectProperty<Integer> recordingWeightProperty() {
        return this.weight;
    }

    /**
     * Null when height or weight is missing or the result is not finite; see createBMIBinding.
     */
    @Override
    public ObjectBinding<Float> recordingBMIBinding() {
        return this.bmi;
    }

    @Override
    public ObjectProperty<EPacemaker> recordingPacemakerProperty() {
        return this.pacemaker;
    }

    @Override
    public ObjectProperty<Long> jobIdProperty() {
        return this.jobId;
    }

    @Override
    public StringProperty studyIdProperty() {
        return this.studyId;
    }

    @Override
    public StringProperty studyDescriptionProperty() {
        return this.studyDescription;
    }

    @Override
    public StringProperty diagnosisProperty() {
        return this.diagnosis;
    }

    @Override
    public StringProperty orderingProviderProperty() {
        return this.orderingProvider;
    }

    @Override
    public ObjectProperty<RecordingLock> recordingLockProperty() {
        return this.recordingLock;
    }

    @Override
    public BooleanProperty readStateProperty() {
        return this.readState;
    }

    /**
     * Returned as read-only so views can observe but not assign the sync state.
     */
    @Override
    public ReadOnlyObjectProperty<ERecordingSyncState> syncStateProperty() {
        return syncState;
    }

    @Override
    public ReadOnlyObjectProperty<ERecordingState> recordingStateProperty() {
        return this.recordingState;
    }

    @Override
    public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
        return this.interpretationCategory;
    }

    @Override
    public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
        return this.interpretationAlgorithm;
    }

    @Override
    public ObjectProperty<ERecordingType> recordingTypeProperty() {
        return this.recordingType;
    }

    @Override
    public StringProperty orderIdProperty() {
        return this.orderId;
    }

    @Override
    public StringProperty orderProtocolProperty() {
        return this.orderProtocol;
    }

    @Override
    public ObjectProperty<EAdditionalDisease> additionalDisease1Property() {
        return this.additionalDisease1;
    }

    @Override
    public ObjectProperty<EAdditionalDisease> additionalDisease2Property() {
        return this.additionalDisease2;
    }

    @Override
    public ObjectProperty<ECardioVascularDisease> cardioVascularDiseaseProperty() {
        return this.cardioVascularDisease;
    }

    @Override
    public ObjectProperty<EConsciousness> consciousnessProperty() {
        return this.consciousness;
    }

    @Override
    public ObjectProperty<ESmokingStatus> smokingStatusProperty() {
        return this.smokingStatus;
    }

    @Override
    public StringProperty genericData1Property() {
        return this.genericData1;
    }

    @Override
    public StringProperty genericData2Property() {
        return this.genericData2;
    }

    @Override
    public StringProperty genericData3Property() {
        return this.genericData3;
    }

    @Override
    public StringProperty trialIdProperty() {
        return this.trialId;
    }

    @Override
    public StringProperty trialOIDProperty() {
        return this.trialOID;
    }

    @Override
    public StringProperty visitCodeProperty() {
        return this.visitCode;
    }

    @Override
    public StringProperty studySiteIdProperty() {
        return this.studySiteId;
    }

    @Override
    public StringProperty studySiteOIDProperty() {
        return this.studySiteOID;
    }

    @Override
    public StringProperty randomizationIdProperty() {
        return this.randomizationId;
    }

    @Override
    public BooleanProperty emergencyProperty() {
        return this.emergency;
    }

    @Override
    public ObjectProperty<RecordingFile> semaFileProperty() {
        return semaFile;
    }

    @Override
    public ObjectProperty<RecordingFile> refFileProperty() {
        return refFile;
    }

    @Override
    public ObservableList<RecordingFile> getPdfFiles() {
        return this.pdfFiles;
    }

    @Override
    public BooleanProperty newRecordingProperty() {
        return this.newRecording;
    }

    @Override
    public BooleanProperty readOnlyProperty() {
        return this.readOnly;
    }

    /**
     * Callers should observe this binding rather than call isRecordingEditable, which is private
     * and does the service lookups.
     */
    @Override
    public BooleanBinding editableBinding() {
        return this.editable;
    }

    @Override
    public BooleanBinding hasNoPdfBinding() {
        return this.hasNoPdf;
    }

    /**
     * Delegates to the shared tracker, so only the properties registered with include feed this
     * flag.
     */
    @Override
    public BooleanExpression dirtyBinding() {
        return dirtyFlagSupport.dirtyFlagProperty();
    }

    @Override
    public void reset() {
        // A new UUID is drawn, so a reset model never keeps the previous recording's id.
        id.set(UUID.randomUUID().toString());
        externalRecordingId.set(null);
        recordingComment.set(null);
        room.set(null);
        // Clearing fires the medications listener, which drops digitalis back to false.
        medications.clear();
        indication.set(null);
        age.set(null);
        height.set(null);
        weight.set(null);
        pacemaker.set(EPacemaker.Unknown);
        recordingStartTime.set(null);
        recordingEndTime.set(null);
        timeZoneOffset.set(0);
        recordingLock.set(null);
        readState.set(false);
        syncState.set(ERecordingSyncState.NotSynced);
        serialNr.set(null);
        deviceModel.set(null);
        deviceVersion.set(null);
        deviceId.set(null);
        applicationId.set(null);
        acquiringTechnician.set(null);
        acquiringInstitute.set(null);
        acquiringDepartment.set(null);
        // Skipped while bound, since set on a bound property throws; a bound category keeps its
        // source's value.
        if (!interpretationCategory.isBound()) {
            interpretationCategory.set(EInterpretationCategory.Undefined);
        }
        // editEnabled, revalidateEnabled and digitalis are not set in this method; the first two
        // keep whatever callers gave them, digitalis follows the cleared list.
        emergency.set(false);
        relatedDepartment.set(null);
        relatedInstitute.set(null);
        jobId.set(null);
        studyId.set(null);
        studyDescription.set(null);
        diagnosis.set(null);
        orderingProvider.set(null);
        recordingState.set(ERecordingState.Stored);
        recordingType.set(ERecordingType.Unknown);
        interpretationAlgorithm.set(EInterpretationAlgorithm.Normal);
        orderId.set(null);
        orderProtocol.set(null);
        additionalDisease1.set(EAdditionalDisease.Undefined);
        additionalDisease2.set(EAdditionalDisease.Undefined);
        cardioVascularDisease.set(ECardioVascularDisease.Undefined);
        consciousness.set(EConsciousness.Undefined);
        smokingStatus.set(ESmokingStatus.Unknown);
        genericData1.set(null);
        genericData2.set(null);
        genericData3.set(null);
        trialId.set(null);
        trialOID.set(null);
        visitCode.set(null);
        studySiteId.set(null);
        studySiteOID.set(null);
        randomizationId.set(null);
        semaFile.set(null);
        refFile.set(null);
        pdfFiles.clear();
        newRecording.set(false);
        readOnly.set(false);
        // Runs after every property has its default, so whatever the tracker records on reset
        // reflects the cleared values, not the previous recording.
        dirtyFlagSupport.reset();
    }

    @Override
    public boolean isDirty(Property<?> property) {
        return dirtyFlagSupport.isPropertyDirty(property);
    }

    /**
     * Delegates fully; which properties can be rolled back is decided by the include registrations
     * above.
     */
    @Override
    public void revertChanges() {
        dirtyFlagSupport.revertChanges();
    }

    @Override
    public void fillModelWithRecordingData(Recording recording) {
        // The recording is dereferenced at once, so null throws a NullPointerException before any
        // property changes.
        id.set(recording.getId());
        externalRecordingId.set(recording.getExternalRecordingId());
        recordingComment.set(recording.getComment());
        room.set(recording.getRoom());
        medications.clear();
        // setAll replaces the list content with the entity's medications, and the listener
        // recomputes digitalis from them.
        medications.setAll(recording.getMedications());
        // Only the plain text of the indication document is kept; a missing document becomes null,
        // and fillIndication rebuilds a document from that text.
        indication.set(recording.getIndicationDocument() == null ? null : recording.getIndicationDocument().getPlainText());
        age.set(recording.getAgeAsPeriod());
        height.set(recording.getHeight());
        weight.set(recording.getWeight());
        pacemaker.set(recording.getPacemaker());
        recordingStartTime.set(recording.getStartTime());
        recordingEndTime.set(recording.getEndTime());
        timeZoneOffset.set(recording.getTimeZoneOffset());
        recordingLock.set(recording.getLock());
        // True only when the stored mark equals READ's byte; any other byte, UNREAD or not, loads
        // as unread.
        readState.set(ERecordingReadState.READ.getByte() == recording.getMarkAsRead());
        syncState.set(recording.getSynced());
        serialNr.set(recording.getDeviceSerialNr());
        deviceModel.set(recording.getDeviceModel());
        deviceVersion.set(recording.getDeviceVersion());
        deviceId.set(recording.getDeviceId());
        applicationId.set(recording.getApplicationId());

        // All three acquiring fields come from one ResponsiblePerson; without one, name, institute
        // and department each load as null.
        acquiringTechnician.set(recording.getAcquiringTechnician() == null ? null : recording.getAcquiringTechnician().getName());
        acquiringInstitute.set(recording.getAcquiringTechnician() == null ? null : recording.getAcquiringTechnician().getInstitute());
        acquiringDepartment.set(recording.getAcquiringTechnician() == null ? null : recording.getAcquiringTechnician().getDepartment());
        relatedDepartment.set(recording.getRelatedDepartment());
        relatedInstitute.set(recording.getRelatedInstitute());
        jobId.set(recording.getJobId());
        studyId.set(recording.getStudyId());
        studyDescription.set(recording.getStudyDescription());
        diagnosis.set(recording.getDiagnosisDocument() == null ? null : recording.getDiagnosisDocument().getPlainText());
        orderingProvider.set(recording.getOrderingProvider());
        recordingState.set(recording.getRecordingState());
        recordingType.set(recording.getRecordingType());
        // Same guard as in reset: a bound category is left alone while loading.
        if (!interpretationCategory.isBound()) {
            interpretationCategory.set(recording.getCategory());
        }
        interpretationAlgorithm.set(recording.getInterpretationAlgorithm());
        orderId.set(recording.getOrderId());
        orderProtocol.set(recording.getOrderProtocol());
        additionalDisease1.set(recording.getAdditionalDisease1());
        additionalDisease2.set(recording.getAdditionalDisease2());
        cardioVascularDisease.set(recording.getCardioVascularDisease());
        consciousness.set(recording.getConsciousness());
        smokingStatus.set(recording.getSmokingStatus());
        genericData1.set(recording.getGenericData1());
        genericData2.set(recording.getGenericData2());
        genericData3.set(recording.getGenericData3());
        trialId.set(recording.getTrialId());
        trialOID.set(recording.getTrialOID());
        visitCode.set(recording.getVisitCode());
        studySiteId.set(recording.getStudySiteId());
        studySiteOID.set(recording.getStudySiteOID());
        randomizationId.set(recording.getRandomizationId());
        // Any nonzero byte counts as emergency; for example a stored 2 loads as true and is
        // written back as 1 by fillRecordingDataWithModel.
        emergency.set(recording.getEmergency() != 0);
        // The SEMA3 and REF files are each taken as a single file by format, while PDFs are kept
        // as a list in the order the entity returns them.
        semaFile.set(recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3));
        refFile.set(recording.getSingleRecordingFileByFileFormat(EFileFormat.REF));
        pdfFiles.setAll(recording.getRecordingFilesByFileFormat(EFileFormat.PDF));
        // Runs after every load step, so the loaded values become the starting point for dirty
        // tracking instead of counting as edits.
        dirtyFlagSupport.reset();
    }

    @Override
    public Recording fillRecordingDataWithModel(Recording recording) {
        // Writes into the given recording and returns that same instance; newRecording, readOnly,
        // digitalis, editEnabled and revalidateEnabled are not written.
        recording.setId(id.get());
        recording.setExternalRecordingId(externalRecordingId.get());
        recording.setStartTime(recordingStartTime.get());
        recording.setEndTime(recordingEndTime.get());
        recording.setTimeZoneOffset(timeZoneOffset.get());
        recording.setLock(recordingLock.get());
        // Maps the boolean back to the READ or UNREAD byte, the reverse of the check in
        // fillModelWithRecordingData.
        recording.setMarkAsRead(readState.get() ? ERecordingReadState.READ.getByte() : ERecordingReadState.UNREAD.getByte());
        recording.setSynced(syncState.get());
        recording.setComment(recordingComment.get());
        recording.setApplicationId(applicationId.get());
        recording.setDeviceSerialNr(serialNr.get());
        recording.setDeviceModel(deviceModel.get());
        recording.setDeviceVersion(deviceVersion.get());
        recording.setDeviceId(deviceId.get());
        // A new ResponsiblePerson is created only when the entity has none and at least one of the
        // three text fields is not blank; for example name blank, institute "X" and no existing
        // person gives a new person with name blank and institute "X". When all three are blank
        // and no person exists, the entity keeps none.
        if (recording.getAcquiringTechnician() == null && (Strings.isNotBlank(acquiringTechnician.get()) || Strings.isNotBlank(acquiringInstitute.get()) || Strings.isNotBlank(acquiringDepartment.get()))) {
            recording.setAcquiringTechnician(new ResponsiblePerson());
            recording.getAcquiringTechnician().setName(acquiringTechnician.get());
            recording.getAcquiringTechnician().setInstitute(acquiringInstitute.get());
            recording.getAcquiringTechnician().setDepartment(acquiringDepartment.get());
        } else if (recording.getAcquiringTechnician() != null) {
            recording.getAcquiringTechnician().setName(acquiringTechnician.get());
            recording.getAcquiringTechnician().setInstitute(acquiringInstitute.get());
            recording.getAcquiringTechnician().setDepartment(acquiringDepartment.get());
        }
        recording.setRelatedDepartment(relatedDepartment.get());
        recording.setRelatedInstitute(relatedInstitute.get());
        recording.setJobId(jobId.get());
        recording.setStudyId(studyId.get());
        recording.setStudyDescription(studyDescription.get());
        recording.setOrderingProvider(orderingProvider.get());
        recording.setAge(age.get());
        recording.setHeight(height.get());
        recording.setWeight(weight.get());
        recording.setPacemaker(pacemaker.get());
        // Writes 1 or 0, so any other nonzero byte loaded earlier is normalized here.
        recording.setEmergency(emergencyProperty().get() ? (byte) 1 : (byte) 0);
        recording.setRoom(room.get());
        // Medications and text documents are replaced on the entity, while fillRecordingFiles only
        // adds files without clearing the entity's existing ones first.
        fillMedication(recording);
        fillIndication(recording);
        fillDiagnosis(recording);
        fillRecordingFiles(recording);
        recording.setRecordingState(recordingState.get());
        recording.setRecordingType(recordingType.get());
        // Written whether or not the property is bound, so a bound category is saved with its
        // current source value.
        recording.setCategory(interpretationCategory.get());
        recording.setInterpretationAlgorithm(interpretationAlgorithm.get());
        recording.setOrderId(orderId.get());
        recording.setOrderProtocol(orderProtocol.get());
        recording.setAdditionalDisease1(additionalDisease1.get());
        recording.setAdditionalDisease2(additionalDisease2.get());
        recording.setCardioVascularDisease(cardioVascularDisease.get());
        recording.setConsciousness(consciousness.get());
        recording.setSmokingStatus(smokingStatus.get());
        recording.setGenericData1(genericData1.get());
        recording.setGenericData2(genericData2.get());
        recording.setGenericData3(genericData3.get());
        recording.setTrialId(trialId.get());
        recording.setTrialOID(trialOID.get());
        recording.setVisitCode(visitCode.get());
        recording.setStudySiteId(studySiteId.get());
        recording.setStudySiteOID(studySiteOID.get());
        recording.setRandomizationId(randomizationId.get());
        return recording;
    }

    /**
     * Clears the entity's list first, then adds the model's medications one by one in list order,
     * so the entity ends with exactly the model's items.
     */
    private void fillMedication(Recording recording) {
        recording.getMedications().clear();
        for (Medication medication : medications) {
            recording.addMedication(medication);
        }
    }

    /**
     * Clears the document first, so a blank or null indication removes any old document instead of
     * leaving stale text; otherwise a new TextBlockDocument is built from the text.
     */
    private void fillIndication(Recording recording) {
        recording.setIndicationDocument(null);
        if (Strings.isNotBlank(indication.get())) {
            TextBlockDocument tbd = new TextBlockDocument();
            tbd.setText(indication.get());
            recording.setIndicationDocument(tbd);
        }
    }

    /**
     * Same pattern as fillIndication: the diagnosis is loaded from getPlainText and written back
     * as a new document through setText.
     */
    private void fillDiagnosis(Recording recording) {
        recording.setDiagnosisDocument(null);
        if (Strings.isNotBlank(diagnosis.get())) {
            TextBlockDocument tbd = new TextBlockDocument();
            tbd.setText(diagnosis.get());
            recording.setDiagnosisDocument(tbd);
        }
    }

    /**
     * Adds the SEMA3 file, then the REF file, each only when present, then every PDF in list
     * order; it adds through addRecordingFile and does not clear anything first.
     */
    public void fillRecordingFiles(Recording recording) {
        if (semaFile.get() != null) {
            recording.addRecordingFile(semaFile.get());
        }
        if (refFile.get() != null) {
            recording.addRecordingFile(refFile.get());
        }
        for (RecordingFile pdfFile : pdfFiles) {
            recording.addRecordingFile(pdfFile);
        }
    }

    /**
     * Copies this model's state onto target and returns target; interpretationCategory, emergency,
     * semaFile, refFile, pdfFiles, newRecording, editEnabled and revalidateEnabled are not copied,
     * and target's dirty tracker is not reset.
     */
    public RecordingModel cloneMembers(RecordingModel target) {
        target.id.set(id.get());
        target.externalRecordingId.set(externalRecordingId.get());
        target.recordingComment.set(recordingComment.get());
        target.room.set(room.get());
        // Copies the list content, so both models share the same Medication objects; the target's
        // own listener then recomputes its digitalis.
        target.medications.setAll(medications);
        target.indication.set(indication.get());
        target.age.set(age.get());
        target.height.set(height.get());
        target.weight.set(weight.get());
        target.pacemaker.set(pacemaker.get());
        target.recordingStartTime.set(recordingStartTime.get());
        target.recordingEndTime.set(recordingEndTime.get());
        target.timeZoneOffset.set(timeZoneOffset.get());
        // The lock is cloned when present, so changing the lock object of one model does not
        // affect the other, unlike the shared medications.
        target.recordingLock.set(recordingLock.get() != null ? recordingLock.get().clone() : null);
        target.applicationId.set(applicationId.get());
        target.serialNr.set(serialNr.get());
        target.deviceModel.set(deviceModel.get());
        target.deviceVersion.set(deviceVersion.get());
        target.deviceId.set(deviceId.get());
        target.acquiringTechnician.set(acquiringTechnician.get());
        target.acquiringInstitute.set(acquiringInstitute.get());
        target.acquiringDepartment.set(acquiringDepartment.get());
        target.relatedDepartment.set(relatedDepartment.get());
        target.relatedInstitute.set(relatedInstitute.get());
        target.jobId.set(jobId.get());
        target.studyId.set(studyId.get());
        target.studyDescription.set(studyDescription.get());
        target.diagnosis.set(diagnosis.get());
        target.orderingProvider.set(orderingProvider.get());
        target.recordingState.set(recordingState.get());
        // The getters return the same fields, so this copies readState and syncState directly,
        // bypassing the read-only view.
        target.readState.set(readStateProperty().get());
        target.syncState.set(syncStateProperty().get());
        target.recordingType.set(recordingType.get());
        target.interpretationAlgorithm.set(interpretationAlgorithm.get());
        target.orderId.set(orderId.get());
        target.orderProtocol.set(orderProtocol.get());
        target.additionalDisease1.set(additionalDisease1.get());
        target.additionalDisease2.set(additionalDisease2.get());
        target.cardioVascularDisease.set(cardioVascularDisease.get());
        target.consciousness.set(consciousness.get());
        target.smokingStatus.set(smokingStatus.get());
        target.genericData1.set(genericData1.get());
        target.genericData2.set(genericData2.get());
        target.genericData3.set(genericData3.get());
        target.trialId.set(trialId.get());
        target.trialOID.set(trialOID.get());
        target.visitCode.set(visitCode.get());
        target.studySiteId.set(studySiteId.get());
        target.studySiteOID.set(studySiteOID.get());
        target.randomizationId.set(randomizationId.get());
        target.readOnly.set(readOnly.get());
        return target;
    }

    /**
     * Returns true on the first medicine named Digitalis in any letter case; an empty list, or
     * entries with a null medicine name, give false.
     */
    private boolean hasDigitalis() {
        for (Medication med : medications) {
            if ("Digitalis".equalsIgnoreCase(med.getMedicine())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads all five inputs up front so the binding's dependencies are what the decision uses;
     * readOnly wins before any service lookup runs.
     */
    private boolean isRecordingEditable() {
        final boolean isReadOnly = readOnly.get();
        final RecordingLock lock = recordingLock.get();
        final ERecordingState recState = recordingState.get();
        final boolean canRevalidate = revalidateEnabled.get();
        final boolean canEdit = editEnabled.get();

        if (isReadOnly) {
            return false;
        }

        // The security subject is optional: without one, user is null.
        String user = ServiceLookup.lookupOptional(ISecuritySubject.class).map(ISecuritySubject::getPrincipal).orElse(null);
        // Unlike the subject, the device info is looked up as a required service.
        String stationId = ServiceLookup.lookup(IDeviceInfo.class).getDeviceId();

        // a locked recording may only be edited by the lock owner on the locking station
        if (lock != null) {
            // Objects.equals treats two nulls as equal, so a lock with no user matches when no
            // security subject is registered; for example a lock by user "a" on station "s1"
            // denies user "a" on station "s2".
            if (!Objects.equals(lock.getUser(), user)) {
                return false;
            }
            if (!Objects.equals(lock.getDeviceId(), stationId)) {
                return false;
            }
        }

        // Stored and Edited need only editEnabled; Validated and Revalidated need both
        // revalidateEnabled and editEnabled; Rejected and any other state are never editable.
        switch (recState) {
            case Stored, Edited -> {
                return canEdit;
            }
            case Rejected -> {
                return false;
            }
            case Validated, Revalidated -> {
                return canRevalidate && canEdit;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Divides the stored height and weight by the factors of EHeight.m and EWeight.kg before
     * combining them; the binding recomputes whenever either property changes.
     */
    private ObjectBinding<Float> createBMIBinding() {
        return Bindings.createObjectBinding(() -> {
            // Unboxes the Integer to a float before dividing, so the division is floating point
            // and keeps fractions.
            Float _height = height.get() == null ? null : ((float) height.get()) / EHeight.m.getFactor();
            Float _weight = weight.get() == null ? null : ((float) weight.get()) / EWeight.kg.getFactor();
            if (_height != null && _weight != null) {
                // Weight over height squared; for example a height of 1.8 and a weight of 81 after
                // scaling gives 81 / 3.24 = 25.0.
                float bmi = _weight / (_height * _height);
                // A zero height gives Infinity or NaN here, which this check turns into null, the
                // same as a missing value.
                return Float.isFinite(bmi) ? bmi : null;
            }
            return null;
        }, height, weight);
    }

}

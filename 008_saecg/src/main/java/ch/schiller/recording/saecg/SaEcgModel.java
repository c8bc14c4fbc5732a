/*
 * Presents one editable view of a signal-averaged ECG record by combining four component models
 * (patient, visit, recording, interpretation editor) with its own lead, masterlead, polarity,
 * sample-list, measurement and display-scale properties. Loading runs through
 * fillModelWithSaEcgData, which fills patient, visit and recording in that order and then the
 * SaECG fields. Saving runs through fillSaEcgDataWithModel, which writes the SaECG fields, creates
 * any missing Recording, Visit or Patient link, and then writes recording, visit and patient back.
 * Listeners copy recording height, weight and pacemaker into the patient model, and they are
 * detached while a patient or recording is loaded. Dirty tracking and revert are combined across
 * the four components, while most other members pass straight through to one component.
 */
package ch.schiller.recording.saecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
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
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.model.PatientModel;
import ch.schiller.recording.model.RecordingModel;
import ch.schiller.recording.model.VisitModel;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.Set;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;

/**
 * Holds only the SaECG-specific state itself; every patient, visit, recording and interpretation
 * property it exposes is the component model's own property instance, so binding to it binds to
 * the component.
 */
@SuppressWarnings("nls")
public final class SaEcgModel implements ISaEcgModel {
    // Own properties
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    /**
     * The masterlead and polarity defaults are the same undefined values that reset restores, so a
     * reset model matches a freshly built one for these fields.
     */
    private final ObjectProperty<ESaMasterlead> masterlead = new SimpleObjectProperty<>(ESaMasterlead.Saecg_Lead_Undef);
    private final ObjectProperty<ESaPolarity> polarity = new SimpleObjectProperty<>(ESaPolarity.Saecg_Polarity_Undef);
    /**
     * The three sample lists have no initial value and are null until loaded; reset sets them back
     * to null, so readers must handle null.
     */
    private final ObjectProperty<IImmutableSampleList2D> referenceData = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> averageData = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> filteredData = new SimpleObjectProperty<>();
    /**
     * Starts as the shared empty set and reset restores it, but clearRecordingData sets null, so
     * readers of this property can see either an empty set or null.
     */
    private final ObjectProperty<IImmutableMeasurementSet> measurements
        = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    /**
     * The amplitude and speed pairs for the average, rhythm, filtered and magnitude views are set
     * only by their initializers here; reset and clearRecordingData leave them alone and
     * fillSaEcgDataWithModel does not write them, so user choices persist across loaded records.
     */
    private final ObjectProperty<EWaveWidgetAmplitude> averageAmplitude
        = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> averageSpeed
        = new SimpleObjectProperty<>(EWaveWidgetSpeed._100_mm_per_s);
    private final ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitude
        = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> rhythmSpeed
        = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);
    private final ObjectProperty<EWaveWidgetAmplitude> filteredAmplitude
        = new SimpleObjectProperty<>(EWaveWidgetAmplitude._100_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> filteredSpeed
        = new SimpleObjectProperty<>(EWaveWidgetSpeed._100_mm_per_s);
    private final ObjectProperty<EWaveWidgetAmplitude> magnitudeAmplitude
        = new SimpleObjectProperty<>(EWaveWidgetAmplitude._1000_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> magnitudeSpeed
        = new SimpleObjectProperty<>(EWaveWidgetSpeed._200_mm_per_s);
    // Component models
    private final IPatientModel patientModel;
    /**
     * Either injected or created by the default constructor; all are final, so listeners and the
     * constructor binding stay attached to the same instances for the model's lifetime.
     */
    private final IVisitModel visitModel;
    private final IRecordingModel recordingModel;
    private final IInterpretationEditorModel editorModel;
    // Cache for the recording listeners
    private ChangeListener<Integer> recordingHeightListener;
    private ChangeListener<Integer> recordingWeightListener;
    private ChangeListener<EPacemaker> recordingPacemakerListener;

    /**
     * Builds fresh default components; the four-argument constructor allows substitutes to be
     * injected instead.
     */
    public SaEcgModel() {
        this(new PatientModel(), new VisitModel(), new RecordingModel(), new InterpretationEditorModel());
    }

    /**
     * Passing a null component makes initializeListeners or the binding below throw, since both
     * call methods on the recording and editor models at once.
     */
    public SaEcgModel(IPatientModel patientModel, IVisitModel visitModel, IRecordingModel recordingModel,
        IInterpretationEditorModel editorModel) {
        this.patientModel = patientModel;
        this.visitModel = visitModel;
        this.recordingModel = recordingModel;
        this.editorModel = editorModel;
        // Must run after the fields are assigned, because addRecordingListeners reads
        // recordingModel; the binding that follows keeps the editor's recording-editable flag
        // tracking the recording model's editable expression.
        initializeListeners();
        // The editor model needs the editable property from the recording to make the interpretation editor fields
        // read only
        editorModel.recordingEditableProperty().bind(recordingModel.editableBinding());
    }

    /**
     * Fills the model with data from the specified {@link SaEcgData}.
     */
    @Override
    public void fillModelWithSaEcgData(SaEcgData data) {
        // Each step reaches through data.getRecording().getVisit(), so a record without recording
        // or visit throws a NullPointerException before anything is set; the patient is filled
        // before the recording so the recording listeners, detached during the recording fill,
        // cannot overwrite it.
        fillModelWithPatientData(data.getRecording().getVisit().getPatient());
        fillModelWithVisitData(data.getRecording().getVisit());
        // Throws IllegalArgumentException for a non-SaECG recording, after the patient and visit
        // have already been filled, and before any SaECG field below is set.
        fillModelWithRecordingData(data.getRecording());
        // SaEcg specific ones only here
        leadConfig.set(data.getLeadConfig());
        masterlead.set(data.getMasterlead());
        polarity.set(data.getPolarity());
        // The sample lists are stored as the references the data object returns.
        referenceData.set(data.getReferenceSampleList());
        averageData.set(data.getAverageSampleList());
        filteredData.set(data.getFilteredSampleList());
        // Unlike the sample lists, the measurement map goes through cloneReadOnly before it is
        // stored.
        measurements.set(data.getMeasurementMap().cloneReadOnly());
    }

    @Override
    public SaEcgData fillSaEcgDataWithModel(SaEcgData data) {
        // Writes the model's current values even when they are the reset defaults, so after reset
        // the data gets undefined enums and null sample lists, and after clearRecordingData a null
        // measurement map.
        data.setLeadConfig(leadConfig.get());
        data.setMasterlead(masterlead.get());
        data.setPolarity(polarity.get());
        data.setReferenceSampleList(referenceData.get());
        data.setAverageSampleList(averageData.get());
        data.setFilteredSampleList(filteredData.get());
        data.setMeasurementMap(measurements.get());
        // Always anonymous
        data.setAnonymous(true);
        // Ensure that data structure is consistent
        if (data.getRecording() == null) {
            // A missing recording is replaced with a new one so the chain recording, visit,
            // patient can be filled below.
            data.setRecording(new Recording());
        }
        if (data.getRecording().getVisit() == null) {
            // The next check reads data.getRecording().getVisit() again, so this step depends on
            // addRecording attaching the recording to the new visit.
            new Visit().addRecording(data.getRecording());
        }
        if (data.getRecording().getVisit().getPatient() == null) {
            // Likewise depends on addVisit attaching the visit to the new patient, since the
            // patient is read back through the visit just below.
            new Patient().addVisit(data.getRecording().getVisit());
        }
        // Fill data structure
        fillRecordingDataWithModel(data.getRecording());
        // Writes back in the reverse order of loading: recording (including interpretations,
        // through this class's fillRecordingDataWithModel), then visit, then patient.
        fillVisitDataWithModel(data.getRecording().getVisit());
        fillPatientDataWithModel(data.getRecording().getVisit().getPatient());
        // Returns the same instance that was passed in, now mutated, not a new object.
        return data;
    }

    @Override
    public void reset() {
        // Patient is reset before recording while the recording listeners stay attached, so any
        // height, weight or pacemaker change fired by the recording reset is copied into the
        // already reset patient; own properties then return to their initializer values except the
        // display scales.
        patientModel.reset();
        visitModel.reset();
        recordingModel.reset();
        editorModel.reset();
        leadConfig.set(ELeadConfiguration.UNDEFINED);
        masterlead.set(ESaMasterlead.Saecg_Lead_Undef);
        polarity.set(ESaPolarity.Saecg_Polarity_Undef);
        referenceData.set(null);
        averageData.set(null);
        filteredData.set(null);
        measurements.set(MeasurementUtils.EMPTY_SET);
    }

    /**
     * The model needs to listen on the recording height and weight to update the patient height or weight. This
     * is necessary, if a recording object is freshly created. Also, if a recording from the existing visit is
     * being edited by the user, the height and weight must be synced with the patient. Same goes for the
     * pacemaker property.
     */
    private void initializeListeners() {
        // Copies are one-way from recording to patient, and a null new value is copied as null;
        // changes made on the patient side never reach the recording.
        recordingHeightListener = (obs, oldValue, newValue) -> patientModel.patientHeightProperty().set(newValue);
        recordingWeightListener = (obs, oldValue, newValue) -> patientModel.patientWeightProperty().set(newValue);
        recordingPacemakerListener
            = (obs, oldValue, newValue) -> patientModel.patientPacemakerProperty().set(newValue);
        // Listeners are live from construction on, so any recording edit before the first load
        // already updates the patient.
        addRecordingListeners();
    }

    private void addRecordingListeners() {
        // Each add here is matched by a remove in the fill methods; calls must stay paired so the
        // listeners are attached once whenever no fill is running.
        recordingModel.recordingHeightProperty().addListener(recordingHeightListener);
        recordingModel.recordingWeightProperty().addListener(recordingWeightListener);
        recordingModel.recordingPacemakerProperty().addListener(recordingPacemakerListener);
    }

    private void removeRecordingListeners() {
        // Uses the cached instances from initializeListeners so removal finds the registered
        // listeners.
        recordingModel.recordingHeightProperty().removeListener(recordingHeightListener);
        recordingModel.recordingWeightProperty().removeListener(recordingWeightListener);
        recordingModel.recordingPacemakerProperty().removeListener(recordingPacemakerListener);
    }

    @Override
    public void clearRecordingData() {
        // Clears only acquisition-specific recording values and interpretations; patient, visit,
        // sample lists, masterlead and polarity keep their values. The listeners stay attached,
        // but none of the properties cleared here is watched.
        recordingModel.recordingStartTimeProperty().set(null);
        recordingModel.recordingEndTimeProperty().set(null);
        recordingModel.timeZoneOffsetProperty().set(0);
        editorModel.getInterpretations().clear();
        // The time zone offset goes to 0 rather than null because it is an integer property.
        leadConfig.set(ELeadConfiguration.UNDEFINED);
        // Uses null here, while reset uses the empty set; fillSaEcgDataWithModel then writes null
        // into the data.
        measurements.set(null);
    }

    @Override
    public ObjectProperty<ELeadConfiguration> leadConfigProperty() {
        // Each SaECG getter returns the live field, so callers can bind or listen, and setting it
        // changes what fillSaEcgDataWithModel writes.
        return leadConfig;
    }

    @Override
    public ObjectProperty<ESaMasterlead> masterleadProperty() {
        return masterlead;
    }

    @Override
    public ObjectProperty<ESaPolarity> polarityProperty() {
        return polarity;
    }

    @Override
    public ObjectProperty<IImmutableSampleList2D> referenceDataProperty() {
        return referenceData;
    }

    @Override
    public ObjectProperty<IImmutableSampleList2D> averageDataProperty() {
        return averageData;
    }

    @Override
    public ObjectProperty<IImmutableSampleList2D> filteredDataProperty() {
        return filteredData;
    }

    @Override
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty() {
        // Display-scale getters; these values are kept only in this model and are never written to
        // SaEcgData.
        return rhythmAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty() {
        return rhythmSpeed;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> averageAmplitudeProperty() {
        return averageAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> averageSpeedProperty() {
        return averageSpeed;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> filteredAmplitudeProperty() {
        return filteredAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> filteredSpeedProperty() {
        return filteredSpeed;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> magnitudeAmplitudeProperty() {
        return magnitudeAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> magnitudeSpeedProperty() {
        return magnitudeSpeed;
    }

    @Override
    public StringProperty acquiringTechnicianProperty() {
        // From here on, recording getters hand out the recording model's own properties unchanged.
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

    @Override
    public ObjectProperty<Integer> recordingHeightProperty() {
        // Setting this value fires recordingHeightListener, which also sets the patient height;
        // the weight and pacemaker properties below behave the same way.
        return recordingModel.recordingHeightProperty();
    }

    @Override
    public ObjectProperty<Integer> recordingWeightProperty() {
        return recordingModel.recordingWeightProperty();
    }

    @Override
    public ObjectBinding<Float> recordingBMIBinding() {
        // The BMI comes from the recording model's binding; patientBMIBinding is a separate
        // binding on the patient model.
        return recordingModel.recordingBMIBinding();
    }

    @Override
    public ObjectProperty<EPacemaker> recordingPacemakerProperty() {
        return recordingModel.recordingPacemakerProperty();
    }

    @Override
    public BooleanProperty editRecordingEnabledProperty() {
        return recordingModel.editRecordingEnabledProperty();
    }

    @Override
    public BooleanProperty revalidateRecordingEnabledProperty() {
        return recordingModel.revalidateRecordingEnabledProperty();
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

    @Override
    public ReadOnlyBooleanProperty digitalisProperty() {
        // Exposed read-only here; it is not filled from this class, so its value is whatever the
        // recording model derives or loads.
        return recordingModel.digitalisProperty();
    }

    @Override
    public StringProperty recordingCommentProperty() {
        return recordingModel.recordingCommentProperty();
    }

    @Override
    public ObjectProperty<ZonedDateTime> recordingEndTimeProperty() {
        // Both time properties are cleared to null by clearRecordingData.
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
        // The lock and the editable-related flags below are held by the recording model;
        // editableBinding also drives the editor's recording-editable flag through the constructor
        // binding.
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
    public StringProperty applicationIdProperty() {
        return recordingModel.applicationIdProperty();
    }

    @Override
    public StringProperty serialNrProperty() {
        return recordingModel.serialNrProperty();
    }

    @Override
    public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
        return recordingModel.interpretationCategoryProperty();
    }

    @Override
    public StringProperty attendingPhysicianProperty() {
        // Visit getters delegate to the visit model, which is filled and written only through
        // fillModelWithVisitData and fillVisitDataWithModel.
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

    @Override
    public ObjectProperty<LocalDate> dateOfBirthProperty() {
        // Patient getters delegate to the patient model.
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
    public ObjectProperty<EGender> genderProperty() {
        return patientModel.genderProperty();
    }

    @Override
    public ObjectProperty<Integer> patientHeightProperty() {
        // Overwritten whenever the recording height changes while listeners are attached, so a
        // value set here directly can be replaced by the next recording height edit.
        return patientModel.patientHeightProperty();
    }

    @Override
    public StringProperty lastnameProperty() {
        return patientModel.lastnameProperty();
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
    public ObjectBinding<Float> patientBMIBinding() {
        return patientModel.patientBMIBinding();
    }

    @Override
    public ObjectProperty<RecordingFile> semaFileProperty() {
        // Attached files live in the recording model and are written back with the rest of the
        // recording.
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
        // Writes only patient fields; fillSaEcgDataWithModel calls it last, after the recording
        // and visit.
        return patientModel.fillPatientDataWithModel(patient);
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

    /**
     * Writes only visit fields into the given visit and returns what the visit model returns.
     */
    @Override
    public Visit fillVisitDataWithModel(Visit visit) {
        return visitModel.fillVisitDataWithModel(visit);
    }

    @Override
    public Recording fillRecordingDataWithModel(Recording recording) {
        // The recording model writes its fields first, then the editor writes interpretations into
        // the same recording; the recording itself is returned.
        recordingModel.fillRecordingDataWithModel(recording);
        editorModel.fillInterpretationDataWithModel(recording);
        return recording;
    }

    @Override
    public void fillModelWithPatientData(Patient patient) {
        // Listeners are detached while the patient is loaded and re-attached afterwards; there is
        // no finally, so if the patient fill throws they stay detached.
        removeRecordingListeners();
        patientModel.fillModelWithPatientData(patient);
        addRecordingListeners();
    }

    @Override
    public void fillModelWithVisitData(Visit visit) {
        // Needs no listener handling, since the listeners watch only recording properties.
        visitModel.fillModelWithVisitData(visit);
    }

    @Override
    public void fillModelWithRecordingData(Recording recording) {
        // Rejects every recording type except SaECG before anything is changed.
        if (recording.getRecordingType() != ERecordingType.SaECG) {
            throw new IllegalArgumentException("Expected recording type is rhythm ecg, but was: "
                + recording.getRecordingType());
        }
        // Filling the recording must not overwrite the patient values through the listeners
        removeRecordingListeners();
        // As with the patient fill, a throw here leaves the listeners detached because there is no
        // finally.
        recordingModel.fillModelWithRecordingData(recording);
        addRecordingListeners();
        // Runs after the listeners are re-attached; the editor fill writes into the editor model,
        // not the watched recording properties.
        editorModel.fillModelWithInterpretationData(recording);
    }

    @Override
    public IntegerProperty patientDatasourceProperty() {
        // Data-source indicator of the patient, separate from the visit's own data source.
        return patientModel.patientDatasourceProperty();
    }

    @Override
    public ObjectProperty<EAdditionalDisease> additionalDisease1Property() {
        // The clinical classification getters below are recording-level values, not patient-level
        // ones.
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
        // Generic, trial, study and order fields all live on the recording model and are saved
        // with the recording.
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
        // The emergency flag is a recording-level boolean held by the recording model.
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
    public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
        // The visit start time comes from the visit model, while recording start and end times
        // come from the recording model.
        return visitModel.visitStartTimeProperty();
    }

    @Override
    public BooleanProperty newRecordingProperty() {
        // Held by the recording model; this class does not read this flag or readOnly itself.
        return recordingModel.newRecordingProperty();
    }

    @Override
    public BooleanProperty readOnlyProperty() {
        return recordingModel.readOnlyProperty();
    }

    @Override
    public BooleanExpression editableBinding() {
        // This is the same expression the constructor binds the editor's recording-editable flag
        // to.
        return recordingModel.editableBinding();
    }

    @Override
    public BooleanExpression hasNoPdfBinding() {
        return recordingModel.hasNoPdfBinding();
    }

    @Override
    public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
        return recordingModel.interpretationAlgorithmProperty();
    }

    @Override
    public BooleanProperty automaticInterpretationEnabledProperty() {
        // Interpretation getters and actions from here on pass through to the editor model.
        return editorModel.automaticInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty editInterpretationEnabledProperty() {
        return editorModel.editInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty validateInterpretationEnabledProperty() {
        return editorModel.validateInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty revalidateInterpretationEnabledProperty() {
        return editorModel.revalidateInterpretationEnabledProperty();
    }

    @Override
    public ObservableList<Interpretation> getInterpretations() {
        return editorModel.getInterpretations();
    }

    @Override
    public BooleanProperty recordingEditableProperty() {
        // Bound in the constructor, so calling set on it throws, as JavaFX forbids setting a bound
        // property; it follows editableBinding instead.
        return editorModel.recordingEditableProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> latestInterpretationProperty() {
        return editorModel.latestInterpretationProperty();
    }

    @Override
    public ObjectProperty<Interpretation> editedInterpretationProperty() {
        return editorModel.editedInterpretationProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> activeInterpretationProperty() {
        return editorModel.activeInterpretationProperty();
    }

    @Override
    public ReadOnlyStringProperty counterProperty() {
        return editorModel.counterProperty();
    }

    @Override
    public ReadOnlyStringProperty headerProperty() {
        return editorModel.headerProperty();
    }

    @Override
    public BooleanExpression interpretationValidatableBinding() {
        return editorModel.interpretationValidatableBinding();
    }

    @Override
    public BooleanExpression interpretationEditableBinding() {
        return editorModel.interpretationEditableBinding();
    }

    @Override
    public BooleanExpression isNewestInterpretation() {
        return editorModel.isNewestInterpretation();
    }

    @Override
    public BooleanExpression isOldestInterpretation() {
        return editorModel.isOldestInterpretation();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> describedByProperty() {
        return editorModel.describedByProperty();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> validatedByProperty() {
        return editorModel.validatedByProperty();
    }

    @Override
    public void selectNewerInterpretation() {
        // Moves the editor's active interpretation; whether there is a newer or older one is shown
        // by isNewestInterpretation and isOldestInterpretation.
        editorModel.selectNewerInterpretation();
    }

    @Override
    public void selectOlderInterpretation() {
        editorModel.selectOlderInterpretation();
    }

    @Override
    public void duplicateNewestInterpretationIfNecessary(String currentText, Set<TextBlockRef> textBlockRefs) {
        // The editor decides from the current text and text blocks whether a new interpretation is
        // created.
        editorModel.duplicateNewestInterpretationIfNecessary(currentText, textBlockRefs);
    }

    @Override
    public void updateInterpretationCategory() {
        editorModel.updateInterpretationCategory();
    }

    @Override
    public ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty() {
        return editorModel.categoryOfActiveInterpretationProperty();
    }

    @Override
    public void validateNewestInterpretation() {
        // Validation applies to the newest interpretation held by the editor.
        editorModel.validateNewestInterpretation();
    }

    @Override
    public void addInterpretation(Interpretation newInterpretation) {
        editorModel.addInterpretation(newInterpretation);
    }

    @Override
    public void switchToManual() {
        editorModel.switchToManual();
    }

    @Override
    public Recording fillInterpretationDataWithModel(Recording recording) {
        // Writes only interpretations; fillRecordingDataWithModel calls the same editor method
        // after writing the recording fields.
        return editorModel.fillInterpretationDataWithModel(recording);
    }

    @Override
    public void fillModelWithInterpretationData(Recording recording) {
        // Unlike fillModelWithRecordingData, this path does no recording type check and touches no
        // listeners.
        editorModel.fillModelWithInterpretationData(recording);
    }

    @Override
    public BooleanExpression dirtyBinding() {
        // Builds a new combined expression on each call that is true while any component reports
        // dirty; the SaECG and display-scale properties held here take no part in it.
        return patientModel.dirtyBinding().or(visitModel.dirtyBinding()).or(recordingModel.dirtyBinding())
            .or(editorModel.dirtyBinding());
    }

    @Override
    public boolean isDirty(Property<?> property) {
        // Asks the components in order and stops at the first one that reports the property dirty.
        return patientModel.isDirty(property) || visitModel.isDirty(property) || recordingModel.isDirty(property)
            || editorModel.isDirty(property);
    }

    @Override
    public void revertChanges() {
        // Patient is reverted before recording while the listeners stay attached, so reverted
        // recording height, weight or pacemaker values are copied into the patient again; SaECG
        // properties held here are not reverted.
        patientModel.revertChanges();
        visitModel.revertChanges();
        recordingModel.revertChanges();
        editorModel.revertChanges();
    }

}

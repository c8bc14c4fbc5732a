/*
 * Holds the state behind one rescue recording view. It combines patient, visit and recording
 * sub-models, an event model, the raw and filtered signal data, the trend lists and the
 * chest-compression statistics derived from events. fillModelWithRescueData loads a RescueData
 * into all of these, and fillRescueDataWithModel writes them back. Property listeners then keep
 * the derived values current: trend lists are checked and extended whenever the source trend list
 * changes. Compression statistics are recomputed whenever the latest event list or any of the four
 * rate/depth thresholds changes. Most accessors simply return the matching property of one
 * sub-model, so the view and the sub-models share the same property instances.
 */
package ch.schiller.recording.rescue.ui;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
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
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.recording.model.FilteredRhythmProperty;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.model.PatientModel;
import ch.schiller.recording.model.RecordingModel;
import ch.schiller.recording.model.VisitModel;
import ch.schiller.recording.rescue.analyze.CCCycleAnalyzer;
import ch.schiller.recording.rescue.analyze.CCCycleProvider;
import ch.schiller.recording.rescue.analyze.CCIntervention;
import ch.schiller.recording.rescue.analyze.TrendUtils;
import ch.schiller.ui.settings.EImpedanceAmplitude;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.function.Predicate;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import org.slf4j.LoggerFactory;

/**
 * Only the signal, trend and compression-statistics state lives here. Every patient, visit,
 * recording and event property is owned by a sub-model, and this class returns that sub-model's
 * instance, so binding to it binds to the sub-model.
 */
public final class RescueModel implements IRescueModel {
    /**
     * Marks a compression threshold as unset. While any of the four thresholds equals this value,
     * updateReadOnlyProperties uses an empty CCIntervention instead of deriving cycles from the
     * event list.
     */
    private static final int INVALID_NUMBER = -1;

    /**
     * The defaults given here and on the next lines are the same values that reset restores, so a
     * fresh model and a reset model look alike.
     */
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(null, "leadConfig", ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(null, "powerlineFilter", EPowerlineFilter.OFF);
    /**
     * Feeds the filter choice into filteredRhythmSampleData through the binding set up in the
     * constructor; reset sets it back to OFF.
     */
    private final ObjectProperty<EApplicableFilter> displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);
    /**
     * Unfiltered rhythm samples, set from the ECG sample list of the loaded data, or null when
     * there is none. The filtered property derives its value from this one.
     */
    private final ObjectProperty<IImmutableSampleList2D> rhythmSampleData = new SimpleObjectProperty<>();
    /**
     * Recomputes the rhythm signal from the bound raw data, display filter, powerline filter,
     * recording type and device model. Its running state is exposed as filteringProperty, and
     * reset cancels any run in progress.
     */
    private final FilteredRhythmProperty filteredRhythmSampleData = new FilteredRhythmProperty();
    private final ObjectProperty<IImmutableSampleList2D> defiSampleData = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> impedanceSampleData = new SimpleObjectProperty<>();
    /**
     * Source trend lists exactly as loaded; this is the list written back by
     * fillRescueDataWithModel, and its listener rebuilds trendDataLists.
     */
    private final ObservableList<IImmutableSampleList2D> originalTrendDataLists = FXCollections.observableArrayList();
    /**
     * Display copy of the trend lists: the validated source lists plus, when TrendUtils can build
     * one, an extra EtCO2 list. Edits here are rebuilt on the next source change and are never
     * written back.
     */
    private final ObservableList<IImmutableSampleList2D> trendDataLists = FXCollections.observableArrayList();
    private final ObservableList<ISignal> trendSignals = FXCollections.observableArrayList();

    /**
     * Starts with an empty intervention so readers get a non-null value before any threshold has
     * been set.
     */
    private final ObjectProperty<CCIntervention> ccIntervention = new SimpleObjectProperty<>(new CCIntervention());
    private final ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);
    private final ObjectProperty<EImpedanceAmplitude> impedanceAmplitude = new SimpleObjectProperty<>(EImpedanceAmplitude._12_mm_per_ohm);
    private final ObjectProperty<ISignal> rhythmLead = new SimpleObjectProperty<>();

    /**
     * Owns the original and latest event lists, the selected event, the event type filter and the
     * event dirty state. Changes to its latest event list drive the compression recomputation.
     */
    private final RescueEventModel eventModel = new RescueEventModel();

    private final IPatientModel patientModel;
    private final IVisitModel visitModel;
    private final IRecordingModel recordingModel;

    /**
     * All four thresholds start unset, so compression cycles are only derived once a caller has
     * supplied every one of them.
     */
    private final IntegerProperty lowerCcRateThreshold = new SimpleIntegerProperty(INVALID_NUMBER);
    private final IntegerProperty higherCcRateThreshold = new SimpleIntegerProperty(INVALID_NUMBER);
    private final IntegerProperty lowerDepthThreshold = new SimpleIntegerProperty(INVALID_NUMBER);
    private final IntegerProperty higherDepthThreshold = new SimpleIntegerProperty(INVALID_NUMBER);

    /**
     * This and the other duration, factor, count and start-time fields are written only by
     * updateReadOnlyProperties and exposed read-only. The durations and start time stay null until
     * the first recomputation runs.
     */
    private final ObjectProperty<Duration> compressionDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> adequateCompressionDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> inaccurateCompressionDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> badCompressionDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> noCompressionDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> analysisDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> resuscitationDuration = new SimpleObjectProperty<>();
    private final ObjectProperty<Duration> electrodeDisconnectedDuration = new SimpleObjectProperty<>();

    private final DoubleProperty compressionFactor = new SimpleDoubleProperty();
    private final DoubleProperty noCompressionFactor = new SimpleDoubleProperty();
    private final DoubleProperty analysisFactor = new SimpleDoubleProperty();
    private final DoubleProperty electrodeDisconnectedFactor = new SimpleDoubleProperty();

    private final ObjectProperty<ZonedDateTime> aedStartTime = new SimpleObjectProperty<>();
    private final IntegerProperty analysisCount = new SimpleIntegerProperty();
    private final IntegerProperty shockAdvisedCount = new SimpleIntegerProperty();
    private final IntegerProperty shockDeliveredCount = new SimpleIntegerProperty();
    private final IntegerProperty interruptedAnalysisCount = new SimpleIntegerProperty();
    private final IntegerProperty compressionDepth = new SimpleIntegerProperty();
    private final IntegerProperty compressionRate = new SimpleIntegerProperty();

    /**
     * Kept as fields so the very same listener instances can be removed and added again around
     * each fill; a fresh lambda would not match in removeListener.
     */
    private final ChangeListener<Integer> recordingHeightListener;
    private final ChangeListener<Integer> recordingWeightListener;
    private final ChangeListener<EPacemaker> recordingPacemakerListener;
    private final ListChangeListener<IImmutableSampleList2D> trendDataListener;

    /**
     * Builds its own fresh sub-models for standalone use.
     */
    public RescueModel() {
        this(new PatientModel(), new VisitModel(), new RecordingModel());
    }

    /**
     * The sub-models must be set before the listeners are created and registered, because the
     * listener lambdas and the registration both dereference them.
     */
    public RescueModel(IPatientModel patientModel, IVisitModel visitModel, IRecordingModel recordingModel) {
        this.patientModel = patientModel;
        this.visitModel = visitModel;
        this.recordingModel = recordingModel;

        // Copies each recording-level height, weight and pacemaker change into the patient model.
        // Editing the value on the recording therefore updates the patient's value too.
        this.recordingHeightListener = (obs, oldValue, newValue) -> patientModel.patientHeightProperty().set(newValue);
        this.recordingWeightListener = (obs, oldValue, newValue) -> patientModel.patientWeightProperty().set(newValue);
        this.recordingPacemakerListener = (obs, oldValue, newValue) -> patientModel.patientPacemakerProperty().set(newValue);

        this.addRecordingListeners();
        // updateReadOnlyProperties always reads the latest event list again, which revalidates the
        // property so that the next invalidation is reported.
        this.latestEventListProperty().addListener((InvalidationListener) e -> this.updateReadOnlyProperties());
        // Each one-argument lambda here is an invalidation listener. Any threshold edit recomputes
        // the statistics, and setting a threshold back to INVALID_NUMBER falls back to the empty
        // intervention.
        this.lowerCcRateThreshold.addListener(e -> this.updateReadOnlyProperties());
        this.higherCcRateThreshold.addListener(e -> this.updateReadOnlyProperties());
        this.lowerDepthThreshold.addListener(e -> this.updateReadOnlyProperties());
        this.higherDepthThreshold.addListener(e -> this.updateReadOnlyProperties());

        // Validation must come first: updateEtCO2Trend reads trendDataLists, which
        // validateTrendData has just rebuilt from the source lists.
        this.trendDataListener = (change) -> {
            this.validateTrendData();
            this.updateEtCO2Trend();
        };
        // When validation clears the source list from inside this listener, that clear is itself a
        // change. The listener then runs again with an empty list and leaves trendDataLists empty.
        this.originalTrendDataLists.addListener(trendDataListener);

        // These are bindings, so the filtered property's inputs can only be changed through the
        // model's own properties. Setting a bound property directly throws in JavaFX.
        this.filteredRhythmSampleData.recordingTypeProperty().bind(this.recordingTypeProperty());
        this.filteredRhythmSampleData.deviceModelProperty().bind(this.deviceModelProperty());
        this.filteredRhythmSampleData.displayFilterProperty().bind(this.displayFilter);
        this.filteredRhythmSampleData.displayPowerlineFilterProperty().bind(this.powerlineFilter);
        this.filteredRhythmSampleData.rawSampleDataProperty().bind(this.rhythmSampleData);
    }

    /**
     * Always called after removeRecordingListeners, and once in the constructor, so each listener
     * stays registered at most once.
     */
    private void addRecordingListeners() {
        this.recordingModel.recordingHeightProperty().addListener(recordingHeightListener);
        this.recordingModel.recordingWeightProperty().addListener(recordingWeightListener);
        this.recordingModel.recordingPacemakerProperty().addListener(recordingPacemakerListener);
    }

    /**
     * Removing a listener that is not registered does nothing, so this is harmless when called
     * twice.
     */
    private void removeRecordingListeners() {
        this.recordingModel.recordingHeightProperty().removeListener(recordingHeightListener);
        this.recordingModel.recordingWeightProperty().removeListener(recordingWeightListener);
        this.recordingModel.recordingPacemakerProperty().removeListener(recordingPacemakerListener);
    }

    /**
     * Expects a recording that has a visit, which in turn has a patient; a missing link fails on
     * the chained getters. The recording-type check runs only after the patient and visit data
     * have been loaded. A non-rescue recording therefore throws with those two already replaced.
     * Filling the event model changes the latest event list, which triggers the compression
     * recomputation.
     */
    @Override
    public void fillModelWithRescueData(RescueData rescueData) {
        this.fillModelWithPatientData(rescueData.getRecording().getVisit().getPatient());
        this.fillModelWithVisitData(rescueData.getRecording().getVisit());
        this.fillModelWithRecordingData(rescueData.getRecording());
        this.eventModel.fillModelWithEventData(rescueData);

        this.leadConfig.set(rescueData.getLeadConfig());
        this.powerlineFilter.set(rescueData.getDisplayedPowerlineFilter());
        // setAll fires the trend listener, which validates the lists and appends any EtCO2 list to
        // trendDataLists.
        this.originalTrendDataLists.setAll(rescueData.getTrendDataLists());
        // A missing sample list is stored as null, which clears the previous recording's data
        // instead of keeping it.
        this.rhythmSampleData.set(rescueData.findEcgSampleList().orElse(null));
        this.defiSampleData.set(rescueData.findDefiSampleList().orElse(null));
        this.impedanceSampleData.set(rescueData.findImpedanceSampleList().orElse(null));
    }

    @Override
    public RescueData fillRescueDataWithModel(RescueData data) {
        data.setAnonymous(true);
        if (data.getRecording() == null) {
            data.setRecording(new Recording());
        }
        if (data.getRecording().getVisit() == null) {
            new Visit().addRecording(data.getRecording());
        }
        if (data.getRecording().getVisit().getPatient() == null) {
            new Patient().addVisit(data.getRecording().getVisit());
        }
        // Writes in the reverse order of loading: the recording first, then its visit, then the
        // patient.
        this.fillRecordingDataWithModel(data.getRecording());
        this.fillVisitDataWithModel(data.getRecording().getVisit());
        this.fillPatientDataWithModel(data.getRecording().getVisit().getPatient());

        data.setLeadConfig(this.leadConfig.get());
        data.setDisplayedPowerlineFilter(this.powerlineFilter.get());
        // Writes the source lists, not trendDataLists, so the derived EtCO2 list never ends up in
        // the stored data.
        data.setTrendDataLists(this.originalTrendDataLists);
        this.eventModel.fillEventDataWithModel(data);

        return data;
    }

    @Override
    public void reset() {
        this.patientModel.reset();
        this.visitModel.reset();
        this.recordingModel.reset();
        this.eventModel.reset();

        this.leadConfig.set(ELeadConfiguration.UNDEFINED);
        this.powerlineFilter.set(EPowerlineFilter.OFF);
        this.displayFilter.set(EApplicableFilter.OFF);

        this.rhythmSampleData.set(null);
        // Stops a filtering run that may still be working on the previous recording's data.
        this.filteredRhythmSampleData.cancel();
        this.defiSampleData.set(null);
        this.impedanceSampleData.set(null);

        this.originalTrendDataLists.clear();
        this.trendDataLists.clear();
        this.trendSignals.clear();

        this.rhythmAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        this.speed.set(EWaveWidgetSpeed._25_mm_per_s);
        this.impedanceAmplitude.set(EImpedanceAmplitude._12_mm_per_ohm);

        this.lowerCcRateThreshold.setValue(INVALID_NUMBER);
        this.higherCcRateThreshold.setValue(INVALID_NUMBER);
        this.lowerDepthThreshold.setValue(INVALID_NUMBER);
        this.higherDepthThreshold.setValue(INVALID_NUMBER);
    }

    @Override
    public ObjectProperty<ELeadConfiguration> leadConfigProperty() {
        return this.leadConfig;
    }

    @Override
    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return this.powerlineFilter;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty() {
        return this.rhythmAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> speedProperty() {
        return this.speed;
    }

    @Override
    public ObjectProperty<ISignal> rhythmLeadProperty() {
        return this.rhythmLead;
    }

    @Override
    public ObjectProperty<EImpedanceAmplitude> impedanceAmplitudeProperty() {
        return this.impedanceAmplitude;
    }

    @Override
    public IntegerProperty lowerCcRateThresholdProperty() {
        return this.lowerCcRateThreshold;
    }

    @Override
    public IntegerProperty higherCcRateThresholdProperty() {
        return this.higherCcRateThreshold;
    }

    @Override
    public IntegerProperty lowerDepthThresholdProperty() {
        return this.lowerDepthThreshold;
    }

    @Override
    public IntegerProperty higherDepthThresholdProperty() {
        return this.higherDepthThreshold;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getTrendDataLists() {
        return this.trendDataLists;
    }

    @Override
    public ObservableList<ISignal> getTrendSignals() {
        return this.trendSignals;
    }

    @Override
    public ReadOnlyObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty() {
        return this.filteredRhythmSampleData;
    }

    @Override
    public ReadOnlyObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty() {
        return rhythmSampleData;
    }

    @Override
    public ReadOnlyObjectProperty<IImmutableSampleList2D> defiSampleDataProperty() {
        return defiSampleData;
    }

    @Override
    public ReadOnlyObjectProperty<IImmutableSampleList2D> impedanceSampleDataProperty() {
        return impedanceSampleData;
    }

    @Override
    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return this.displayFilter;
    }

    @Override
    public BooleanBinding rhythmSampleDataFilteredBinding() {
        return this.filteredRhythmSampleData.filteredBinding();
    }

    @Override
    public ReadOnlyBooleanProperty filteringProperty() {
        return this.filteredRhythmSampleData.runningProperty();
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

    /**
     * Unlike the recording-model accessors around it, the duration comes from the event model.
     */
    public ReadOnlyObjectProperty<Duration> recordingDurationProperty() {
        return eventModel.recordingDurationProperty();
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
        return this.recordingModel.orderingProviderProperty();
    }

    @Override
    public StringProperty serialNrProperty() {
        return recordingModel.serialNrProperty();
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
    public ObjectBinding<Float> patientBMIBinding() {
        return patientModel.patientBMIBinding();
    }

    @Override
    public ObjectProperty<RecordingFile> semaFileProperty() {
        return this.recordingModel.semaFileProperty();
    }

    @Override
    public ObjectProperty<RecordingFile> refFileProperty() {
        return this.recordingModel.refFileProperty();
    }

    @Override
    public ObservableList<RecordingFile> getPdfFiles() {
        return this.recordingModel.getPdfFiles();
    }

    @Override
    public Patient fillPatientDataWithModel(Patient patient) {
        return this.patientModel.fillPatientDataWithModel(patient);
    }

    @Override
    public Visit fillVisitDataWithModel(Visit visit) {
        return this.visitModel.fillVisitDataWithModel(visit);
    }

    /**
     * Returns the passed instance rather than any result of the sub-model call, so callers always
     * get the object they handed in.
     */
    @Override
    public Recording fillRecordingDataWithModel(Recording recording) {
        this.recordingModel.fillRecordingDataWithModel(recording);
        return recording;
    }

    @Override
    public void fillModelWithPatientData(Patient patient) {
        // The listeners are detached while the patient is loaded and attached again afterwards.
        this.removeRecordingListeners();
        this.patientModel.fillModelWithPatientData(patient);
        this.addRecordingListeners();
    }

    @Override
    public void fillModelWithVisitData(Visit visit) {
        this.visitModel.fillModelWithVisitData(visit);
    }

    @Override
    public void fillModelWithRecordingData(Recording recording) {
        if (recording.getRecordingType() != ERecordingType.Rescue) {
            throw new IllegalArgumentException("Expected recording type is rescue, but was: " + recording.getRecordingType());
        }

        // With the listeners detached, loading recording height, weight and pacemaker does not
        // overwrite the patient values that were just loaded.
        this.removeRecordingListeners();
        this.recordingModel.fillModelWithRecordingData(recording);
        this.addRecordingListeners();
    }

    @Override
    public IntegerProperty patientDatasourceProperty() {
        return this.patientModel.patientDatasourceProperty();
    }

    @Override
    public StringProperty accountNumberProperty() {
        return this.patientModel.accountNumberProperty();
    }

    @Override
    public StringProperty anamneseProperty() {
        return this.patientModel.anamneseProperty();
    }

    @Override
    public StringProperty maidenNameProperty() {
        return this.patientModel.maidenNameProperty();
    }

    @Override
    public StringProperty socialSecurityNumberProperty() {
        return this.patientModel.socialSecurityNumberProperty();
    }

    @Override
    public ObjectProperty<EAdditionalDisease> additionalDisease1Property() {
        return this.recordingModel.additionalDisease1Property();
    }

    @Override
    public ObjectProperty<EAdditionalDisease> additionalDisease2Property() {
        return this.recordingModel.additionalDisease2Property();
    }

    @Override
    public ObjectProperty<EConsciousness> consciousnessProperty() {
        return this.recordingModel.consciousnessProperty();
    }

    @Override
    public ObjectProperty<ESmokingStatus> smokingStatusProperty() {
        return this.recordingModel.smokingStatusProperty();
    }

    @Override
    public ObjectProperty<ECardioVascularDisease> cardioVascularDiseaseProperty() {
        return this.recordingModel.cardioVascularDiseaseProperty();
    }

    @Override
    public StringProperty genericData1Property() {
        return this.recordingModel.genericData1Property();
    }

    @Override
    public StringProperty genericData2Property() {
        return this.recordingModel.genericData2Property();
    }

    @Override
    public StringProperty genericData3Property() {
        return this.recordingModel.genericData3Property();
    }

    @Override
    public StringProperty trialIdProperty() {
        return this.recordingModel.trialIdProperty();
    }

    @Override
    public StringProperty trialOIDProperty() {
        return this.recordingModel.trialOIDProperty();
    }

    @Override
    public StringProperty studySiteOIDProperty() {
        return this.recordingModel.studySiteOIDProperty();
    }

    @Override
    public StringProperty visitCodeProperty() {
        return this.recordingModel.visitCodeProperty();
    }

    @Override
    public StringProperty studySiteIdProperty() {
        return this.recordingModel.studySiteIdProperty();
    }

    @Override
    public StringProperty randomizationIdProperty() {
        return this.recordingModel.randomizationIdProperty();
    }

    @Override
    public BooleanProperty emergencyProperty() {
        return this.recordingModel.emergencyProperty();
    }

    @Override
    public StringProperty orderIdProperty() {
        return this.recordingModel.orderIdProperty();
    }

    @Override
    public StringProperty orderProtocolProperty() {
        return this.recordingModel.orderProtocolProperty();
    }

    @Override
    public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
        return this.visitModel.visitStartTimeProperty();
    }

    @Override
    public BooleanProperty readOnlyProperty() {
        return this.recordingModel.readOnlyProperty();
    }

    @Override
    public BooleanExpression editableBinding() {
        return this.recordingModel.editableBinding();
    }

    @Override
    public BooleanExpression hasNoPdfBinding() {
        return this.recordingModel.hasNoPdfBinding();
    }

    @Override
    public BooleanProperty newRecordingProperty() {
        return this.recordingModel.newRecordingProperty();
    }

    @Override
    public ObjectProperty<EInterpretationCategory> interpretationCategoryProperty() {
        return this.recordingModel.interpretationCategoryProperty();
    }

    @Override
    public ObjectProperty<EInterpretationAlgorithm> interpretationAlgorithmProperty() {
        return this.recordingModel.interpretationAlgorithmProperty();
    }

    public ObjectProperty<Event> selectedEventProperty() {
        return this.eventModel.selectedEventProperty();
    }

    @Override
    public ObjectProperty<IEventList> latestEventListProperty() {
        return this.eventModel.latestEventListProperty();
    }

    public ObjectProperty<IEventList> originalEventListProperty() {
        return this.eventModel.originalEventListProperty();
    }

    public ObservableList<EEventType> getDefaultEventTypes() {
        return this.eventModel.getDefaultEventTypes();
    }

    public ObservableList<EEventType> getSelectedEventTypes() {
        return this.eventModel.getSelectedEventTypes();
    }

    public ObjectProperty<Predicate<? super Event>> eventFilterProperty() {
        return this.eventModel.eventFilterProperty();
    }

    @Override
    public BooleanExpression dirtyBinding() {
        return this.patientModel.dirtyBinding()
                .or(this.visitModel.dirtyBinding())
                .or(this.recordingModel.dirtyBinding())
                .or(this.eventModel.dirtyBinding());
    }

    @Override
    public boolean isDirty(Property<?> property) {
        return this.patientModel.isDirty(property)
                || this.visitModel.isDirty(property)
                || this.recordingModel.isDirty(property)
                || this.eventModel.isDirty(property);
    }

    @Override
    public void revertChanges() {
        this.patientModel.revertChanges();
        this.visitModel.revertChanges();
        this.recordingModel.revertChanges();
        this.eventModel.revertChanges();
    }

    /**
     * Keeps the trend lists only if they all share one sampling frequency, compared with != by
     * identity. It then copies the result into trendDataLists. Example: frequencies A, A, B cause
     * the third list to fail the check. The error is logged, every source list is cleared, and
     * trendDataLists ends up empty. An empty or one-element source list passes unchanged.
     */
    private void validateTrendData() {
        SamplingFrequency referenceFrequency = null;
        // Iterates over a snapshot, because the loop may clear the list it reads from.
        for (IImmutableSampleList2D sampleList : new ArrayList<>(originalTrendDataLists)) {
            SamplingFrequency frequency = sampleList.getMetaData().getSamplingFrequency();
            if (referenceFrequency == null) {
                referenceFrequency = frequency;
                continue;
            }
            if (referenceFrequency != frequency) {
                LoggerFactory.getLogger(RescueModel.class)
                        .error("All trend data lists must have the same sampling frequency. Expected {} but was {}", referenceFrequency, frequency);
                originalTrendDataLists.clear();
                break;
            }
        }
        this.trendDataLists.setAll(originalTrendDataLists);
    }

    /**
     * Asks TrendUtils for an EtCO2 list built from the current display lists and appends it when
     * there is one. Because validateTrendData rebuilds the list with setAll just before, the
     * display list holds at most one such derived entry.
     */
    private void updateEtCO2Trend() {
        IImmutableSampleList2D etCo2SampleList = TrendUtils.createEtCO2SampleList(trendDataLists);
        if (etCo2SampleList != null) {
            trendDataLists.add(etCo2SampleList);
        }
    }

    @Override
    public ReadOnlyObjectProperty<Duration> compressionDurationProperty() {
        return compressionDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> noCompressionDurationProperty() {
        return noCompressionDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> adequateCompressionDurationProperty() {
        return adequateCompressionDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> inaccurateCompressionDurationProperty() {
        return inaccurateCompressionDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> badCompressionDurationProperty() {
        return badCompressionDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> analysisDurationProperty() {
        return analysisDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> resuscitationDurationProperty() {
        return resuscitationDuration;
    }

    @Override
    public ReadOnlyObjectProperty<Duration> electrodeDisconnectedDurationProperty() {
        return electrodeDisconnectedDuration;
    }

    @Override
    public ReadOnlyObjectProperty<ZonedDateTime> aedStartTimeProperty() {
        return aedStartTime;
    }

    @Override
    public ReadOnlyIntegerProperty shockAdvisedCountProperty() {
        return shockAdvisedCount;
    }

    @Override
    public ReadOnlyIntegerProperty shockDeliveredCountProperty() {
        return shockDeliveredCount;
    }

    @Override
    public ReadOnlyIntegerProperty interruptedAnalysisCountProperty() {
        return interruptedAnalysisCount;
    }

    @Override
    public ReadOnlyIntegerProperty compressionDepthProperty() {
        return this.compressionDepth;
    }

    @Override
    public ReadOnlyIntegerProperty compressionRateProperty() {
        return this.compressionRate;
    }

    @Override
    public ReadOnlyDoubleProperty compressionFactorProperty() {
        return compressionFactor;
    }

    @Override
    public ReadOnlyDoubleProperty noCompressionFactorProperty() {
        return noCompressionFactor;
    }

    @Override
    public ReadOnlyDoubleProperty analysisFactorProperty() {
        return analysisFactor;
    }

    @Override
    public ReadOnlyDoubleProperty electrodeDisconnectedFactorProperty() {
        return electrodeDisconnectedFactor;
    }

    @Override
    public ReadOnlyObjectProperty<CCIntervention> ccInterventionProperty() {
        return ccIntervention;
    }

    /**
     * Rebuilds the compression intervention and every statistic derived from it. With all four
     * thresholds set, CCCycleProvider turns the latest event list into cycles relative to the
     * recording start time. Otherwise an empty intervention is used. Example: rate thresholds 100
     * and 120 with the lower depth still at INVALID_NUMBER give the empty intervention. All
     * durations, factors and counts then come from analysing that intervention.
     */
    private void updateReadOnlyProperties() {
        if (lowerCcRateThreshold.get() == INVALID_NUMBER
                || higherCcRateThreshold.get() == INVALID_NUMBER
                || lowerDepthThreshold.get() == INVALID_NUMBER
                || higherDepthThreshold.get() == INVALID_NUMBER) {
            ccIntervention.set(new CCIntervention());
        } else {
            ccIntervention.set(new CCCycleProvider(latestEventListProperty().get(), recordingStartTimeProperty().get(), lowerCcRateThreshold.get(), higherCcRateThreshold.get(), lowerDepthThreshold.get(), higherDepthThreshold.get()).transformEventList());
        }

        // analyze must run before any getter is read, because the getters report the result of
        // that analysis.
        CCCycleAnalyzer resultProvider = new CCCycleAnalyzer();
        resultProvider.analyze(ccIntervention.get());

        this.compressionDuration.set(resultProvider.getCompressionDuration());
        this.noCompressionDuration.set(resultProvider.getNoCompressionDuration());
        this.adequateCompressionDuration.set(resultProvider.getAdequateCompressionDuration());
        this.inaccurateCompressionDuration.set(resultProvider.getInaccurateCompressionDuration());
        this.badCompressionDuration.set(resultProvider.getBadCompressionDuration());
        this.analysisDuration.set(resultProvider.getAnalysisDuration());
        this.resuscitationDuration.set(resultProvider.getResuscitationDuration());
        this.electrodeDisconnectedDuration.set(resultProvider.getElectrodeDisconnectedDuration());

        this.compressionFactor.set(resultProvider.getCompressionFactor());
        this.noCompressionFactor.set(resultProvider.getNoCompressionFactor());
        this.analysisFactor.set(resultProvider.getAnalysisFactor());
        this.electrodeDisconnectedFactor.set(resultProvider.getElectrodeDisconnectedFactor());

        // The AED start time is read straight from the event list, independent of the thresholds.
        // This read of the latest event list also revalidates the property for its invalidation
        // listener.
        this.aedStartTime.set(CCCycleProvider.readAedStartTime(latestEventListProperty().get(), recordingStartTimeProperty().get()));
        this.shockAdvisedCount.set(resultProvider.getShockAdvisedCount());
        this.shockDeliveredCount.set(resultProvider.getShockDeliveredCount());
        this.interruptedAnalysisCount.set(resultProvider.getInterruptedAnalysisCount());
        this.analysisCount.set(resultProvider.getAnalysisCount());

        // Rate and depth are computed from the cycles of the current intervention, so with unset
        // thresholds they come from the empty intervention's cycles.
        this.compressionRate.set(CCCycleProvider.calcCompressionRate(ccIntervention.get().getCCCycles()));
        this.compressionDepth.set(CCCycleProvider.calcCompressionDepth(ccIntervention.get().getCCCycles()));
    }
}

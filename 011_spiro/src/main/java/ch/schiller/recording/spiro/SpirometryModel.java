/*
 * Presents one spirometry recording as a single JavaFX model by combining a patient, a visit, a
 * recording and an interpretation-editor model with spirometry state of its own. Most accessors
 * forward to one of those four sub-models. The class itself holds the event list, the predicted
 * and lower-limit measurement sets, report and chart settings, and a measurement list and a sample
 * list for each pre/post FVC, SVC and MVV step. fillModelWithSpirometryData loads a SpirometryData
 * into all of this and fillSpirometryDataWithModel writes it back, while bindings recompute
 * reference values, lower limits and best-trial indices whenever their inputs change. deleteTrial
 * removes one trial and lets a step-specific data controller rebuild the event list from the
 * trials that remain.
 */
package ch.schiller.recording.spiro;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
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
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.ecg.pdms.model.RecordingLock;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.model.PatientModel;
import ch.schiller.recording.model.RecordingModel;
import ch.schiller.recording.model.VisitModel;
import ch.schiller.recording.spiro.acquire.SpirometryDataController;
import ch.schiller.recording.spiro.acquire.SpirometryFvcDataController;
import ch.schiller.recording.spiro.acquire.SpirometryMvvDataController;
import ch.schiller.recording.spiro.acquire.SpirometrySvcDataController;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Final facade over four sub-models plus spirometry lists and settings. Callers see one
 * ISpirometryModel, but every patient, visit, recording or interpretation property returned here
 * is the sub-model's own property object, so binding to it or setting it changes that sub-model
 * directly.
 */
public final class SpirometryModel implements ISpirometryModel {
    /**
     * Holds the recording's event list. deleteTrial reads guideline, normals, measurement standard
     * and calibration values from it, and then replaces it with the list returned by the data
     * controller.
     */
    private final ObjectProperty<IEventList> events = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);
    /**
     * Only stored and reset here. Nothing in this class reads it to change a computed value.
     */
    private final BooleanProperty showReference = new SimpleBooleanProperty(false);
    /**
     * Predicted values per signal. The seven reference bindings built in the constructor depend
     * only on this property, so they recompute when a new set is assigned. Changes inside a set
     * that is not reassigned do not trigger them.
     */
    private final ObjectProperty<IImmutableMeasurementSet> referenceMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    /**
     * Lower-limit values per signal, feeding the seven lower-limit bindings in the same way as
     * referenceMeasurements.
     */
    private final ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurements = new SimpleObjectProperty<>(MeasurementUtils.EMPTY_SET);
    /**
     * Controls how the best-trial index is chosen. Trial1 always picks index 0. Any other value
     * picks the trial with the highest compare value. All six best-index bindings list this
     * property as a dependency.
     */
    private final ObjectProperty<ESpirometryReportType> reportType = new SimpleObjectProperty<>(ESpirometryReportType.Best);
    /**
     * Unit and chart scale defaults. reset() sets these four back to the same values they are
     * given here.
     */
    private final ObjectProperty<EUnit> pefUnit = new SimpleObjectProperty<>(EUnit.LiterPerSecond);
    private final ObjectProperty<ESpirometryVolume> fvcVolume = new SimpleObjectProperty<>(ESpirometryVolume._10_mm_per_l);
    private final ObjectProperty<ESpirometryTime> fvcTime = new SimpleObjectProperty<>(ESpirometryTime._20_mm_per_s);
    private final ObjectProperty<ESpirometryVolume> svcMvvVolume = new SimpleObjectProperty<>(ESpirometryVolume._10_mm_per_l);
    private final ObjectProperty<ESpirometryTime> svcMvvTime = new SimpleObjectProperty<>(ESpirometryTime._10_mm_per_s);
    /**
     * Each best-index property starts at 0, but the constructor binds it at once, so its value is
     * -1 for an empty list. Because it is bound, calling set on it would throw. It is exposed only
     * as ReadOnlyIntegerProperty.
     */
    private final IntegerProperty bestPreFvcTrialIndex = new SimpleIntegerProperty();
    private final IntegerProperty bestPostFvcTrialIndex = new SimpleIntegerProperty();
    private final IntegerProperty bestPreSvcTrialIndex = new SimpleIntegerProperty();
    private final IntegerProperty bestPostSvcTrialIndex = new SimpleIntegerProperty();
    private final IntegerProperty bestPreMvvTrialIndex = new SimpleIntegerProperty();
    private final IntegerProperty bestPostMvvTrialIndex = new SimpleIntegerProperty();
    /**
     * Per-trial measurement sets for each step. Index i here belongs to the same trial as index i
     * in the matching sample list and, when present, in the origin sample list for that step.
     * deleteTrial relies on this alignment.
     */
    private final ObservableList<IImmutableMeasurementSet> preFvcMeasurements = FXCollections.observableArrayList();
    private final ObservableList<IImmutableMeasurementSet> postFvcMeasurements = FXCollections.observableArrayList();
    private final ObservableList<IImmutableMeasurementSet> preSvcMeasurements = FXCollections.observableArrayList();
    private final ObservableList<IImmutableMeasurementSet> postSvcMeasurements = FXCollections.observableArrayList();
    private final ObservableList<IImmutableMeasurementSet> preMvvMeasurements = FXCollections.observableArrayList();
    private final ObservableList<IImmutableMeasurementSet> postMvvMeasurements = FXCollections.observableArrayList();
    /**
     * Per-trial curve samples, kept in step with the measurement lists above.
     * fillModelWithSpirometryData fills or clears each pair together, and deleteTrial removes from
     * each pair together.
     */
    private final ObservableList<IImmutableSampleList2D> preFvcSamples = FXCollections.observableArrayList();
    private final ObservableList<IImmutableSampleList2D> postFvcSamples = FXCollections.observableArrayList();
    private final ObservableList<IImmutableSampleList2D> preSvcSamples = FXCollections.observableArrayList();
    private final ObservableList<IImmutableSampleList2D> postSvcSamples = FXCollections.observableArrayList();
    private final ObservableList<IImmutableSampleList2D> preMvvSamples = FXCollections.observableArrayList();
    private final ObservableList<IImmutableSampleList2D> postMvvSamples = FXCollections.observableArrayList();
    /**
     * Sub-models that own the patient, visit, recording and interpretation state. They are set
     * once in the constructor and are never replaced, not even by reset().
     */
    private final IPatientModel patientModel;
    private final IVisitModel visitModel;
    private final IRecordingModel recordingModel;
    private final IInterpretationEditorModel editorModel;
    /**
     * Per-signal predicted values and lower limits. Each is built by extraxtValue, so a missing or
     * zero value shows as NaN instead of 0.
     */
    private final DoubleBinding fvcReference;
    private final DoubleBinding fev10Reference;
    private final DoubleBinding pefReference;
    private final DoubleBinding mef75Reference;
    private final DoubleBinding mef50Reference;
    private final DoubleBinding mef25Reference;
    private final DoubleBinding svcReference;
    private final DoubleBinding fvcLowerLimit;
    private final DoubleBinding fev10LowerLimit;
    private final DoubleBinding pefLowerLimit;
    private final DoubleBinding mef75LowerLimit;
    private final DoubleBinding mef50LowerLimit;
    private final DoubleBinding mef25LowerLimit;
    private final DoubleBinding svcLowerLimit;
    /**
     * Origin samples per step type, in the same trial order as the step lists. It is not final,
     * because fillModelWithSpirometryData adopts the data's map and reset() installs a new
     * HashMap. addOriginSamples and deleteTrial change whichever map is current.
     */
    private Map<ESpirometryStepType, List<IImmutableSampleList2D>> originSamplesMap = new HashMap<>();
    /**
     * Kept as fields so the exact same listener instances can be removed and added again around
     * data loading. Removing a different lambda instance would leave these attached.
     */
    private ChangeListener<Integer> recordingHeightListener;
    private ChangeListener<Integer> recordingWeightListener;
    private ChangeListener<EPacemaker> recordingPacemakerListener;

    /**
     * Creates fresh default sub-models. Useful when no shared patient, visit, recording or editor
     * state has to be injected.
     */
    public SpirometryModel() {
        this(new PatientModel(), new VisitModel(), new RecordingModel(), new InterpretationEditorModel());
    }

    /**
     * Sub-models must be non-null, because the constructor calls methods on recordingModel and
     * editorModel at once.
     */
    public SpirometryModel(final IPatientModel patientModel, final IVisitModel visitModel, final IRecordingModel recordingModel, final IInterpretationEditorModel editorModel) {
        this.patientModel = patientModel;
        this.visitModel = visitModel;
        this.recordingModel = recordingModel;
        this.editorModel = editorModel;
        // Listeners are attached before any data is loaded. From then on, every change to the
        // recording's height, weight or pacemaker is pushed to the patient.
        initializeListeners();
        // Makes the editor's recordingEditable follow the recording model's editable state. Since
        // the property is bound, code that tries to set recordingEditableProperty() directly would
        // get an exception from JavaFX.
        editorModel.recordingEditableProperty().bind(recordingModel.editableBinding());
        // Each binding reads the current set and extracts one signal. For example, a set whose
        // SPIRO_FVC value is 4.2 gives fvcReference = 4.2, and a set where it is 0 gives NaN.
        fvcReference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_FVC), referenceMeasurements);
        fev10Reference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_FEV1_0), referenceMeasurements);
        pefReference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_PEF), referenceMeasurements);
        mef75Reference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_MEF75_PCT), referenceMeasurements);
        mef50Reference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_MEF50_PCT), referenceMeasurements);
        mef25Reference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_MEF25_PCT), referenceMeasurements);
        svcReference = Bindings.createDoubleBinding(() -> extraxtValue(referenceMeasurements.get(), ENumericSignal.SPIRO_SVC), referenceMeasurements);
        fvcLowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_FVC), lowerLimitMeasurements);
        fev10LowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_FEV1_0), lowerLimitMeasurements);
        pefLowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_PEF), lowerLimitMeasurements);
        mef75LowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_MEF75_PCT), lowerLimitMeasurements);
        mef50LowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_MEF50_PCT), lowerLimitMeasurements);
        mef25LowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_MEF25_PCT), lowerLimitMeasurements);
        svcLowerLimit = Bindings.createDoubleBinding(() -> extraxtValue(lowerLimitMeasurements.get(), ENumericSignal.SPIRO_SVC), lowerLimitMeasurements);
        // Each best index recomputes when its list changes (add, remove, setAll or clear) or when
        // reportType changes. Changing reportType from Best to Trial1 therefore sets every
        // non-empty step to 0 at the same moment.
        bestPreFvcTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.FVC, preFvcMeasurements), preFvcMeasurements, reportType));
        bestPostFvcTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.FVC, postFvcMeasurements), postFvcMeasurements, reportType));
        bestPreSvcTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.SVC, preSvcMeasurements), preSvcMeasurements, reportType));
        bestPostSvcTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.SVC, postSvcMeasurements), postSvcMeasurements, reportType));
        bestPreMvvTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.MVV, preMvvMeasurements), preMvvMeasurements, reportType));
        bestPostMvvTrialIndex.bind(Bindings.createIntegerBinding(() -> determineBestTrialIndex(EType.MVV, postMvvMeasurements), postMvvMeasurements, reportType));
    }

    // Recording height, weight and pacemaker changes are copied to the patient.
    private void initializeListeners() {
        // A recording value is copied only when it changes. Values already present when the
        // listener is attached are not copied. A null new value is passed through to the patient
        // as null.
        recordingHeightListener = (obs, oldV, newV) -> patientModel.patientHeightProperty().set(newV);
        recordingWeightListener = (obs, oldV, newV) -> patientModel.patientWeightProperty().set(newV);
        recordingPacemakerListener = (obs, oldV, newV) -> patientModel.patientPacemakerProperty().set(newV);
        addRecordingListeners();
    }

    /**
     * Paired with removeRecordingListeners. The fill methods call remove, then load, then add, so
     * the listeners are attached again once loading is done.
     */
    private void addRecordingListeners() {
        recordingModel.recordingHeightProperty().addListener(recordingHeightListener);
        recordingModel.recordingWeightProperty().addListener(recordingWeightListener);
        recordingModel.recordingPacemakerProperty().addListener(recordingPacemakerListener);
    }

    /**
     * Detaching during a load keeps recording values being loaded from overwriting the patient's
     * stored height, weight and pacemaker.
     */
    private void removeRecordingListeners() {
        recordingModel.recordingHeightProperty().removeListener(recordingHeightListener);
        recordingModel.recordingWeightProperty().removeListener(recordingWeightListener);
        recordingModel.recordingPacemakerProperty().removeListener(recordingPacemakerListener);
    }

    @Override
    public void fillModelWithSpirometryData(final SpirometryData data) {
        // Patient, visit and recording are loaded in that order. The recording's type check in
        // fillModelWithRecordingData runs only after the patient and visit have already been
        // loaded, so a non-spirometry recording leaves those two changed before the exception is
        // thrown. The recording, visit and patient getters must not return null here.
        fillModelWithPatientData(data.getRecording().getVisit().getPatient());
        fillModelWithVisitData(data.getRecording().getVisit());
        fillModelWithRecordingData(data.getRecording());
        // The map object returned by the data is stored as is, and no copy is made here. Later
        // addOriginSamples or deleteTrial calls act on that same map.
        originSamplesMap = data.getOriginSamplesMap();
        events.set(data.getEventList());
        // Assigning new sets makes all fourteen reference and lower-limit bindings recompute.
        referenceMeasurements.set(data.getPredictedMap());
        lowerLimitMeasurements.set(data.getLowerLimitMap());
        // A step that is present replaces both of its lists through setAll. A missing step clears
        // them, so no trials from a previously loaded recording remain. Each setAll or clear also
        // re-evaluates that step's best-trial index.
        if (data.getStepMap().containsKey(ESpirometryStepType.Pre_FVC)) {
            preFvcMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Pre_FVC).getMeasurementLists());
            preFvcSamples.setAll(data.getStepMap().get(ESpirometryStepType.Pre_FVC).getSampleLists());
        } else {
            preFvcMeasurements.clear();
            preFvcSamples.clear();
        }
        if (data.getStepMap().containsKey(ESpirometryStepType.Post_FVC)) {
            postFvcMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Post_FVC).getMeasurementLists());
            postFvcSamples.setAll(data.getStepMap().get(ESpirometryStepType.Post_FVC).getSampleLists());
        } else {
            postFvcMeasurements.clear();
            postFvcSamples.clear();
        }
        if (data.getStepMap().containsKey(ESpirometryStepType.Pre_SVC)) {
            preSvcMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Pre_SVC).getMeasurementLists());
            preSvcSamples.setAll(data.getStepMap().get(ESpirometryStepType.Pre_SVC).getSampleLists());
        } else {
            preSvcMeasurements.clear();
            preSvcSamples.clear();
        }
        if (data.getStepMap().containsKey(ESpirometryStepType.Post_SVC)) {
            postSvcMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Post_SVC).getMeasurementLists());
            postSvcSamples.setAll(data.getStepMap().get(ESpirometryStepType.Post_SVC).getSampleLists());
        } else {
            postSvcMeasurements.clear();
            postSvcSamples.clear();
        }
        if (data.getStepMap().containsKey(ESpirometryStepType.Pre_MVV)) {
            preMvvMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Pre_MVV).getMeasurementLists());
            preMvvSamples.setAll(data.getStepMap().get(ESpirometryStepType.Pre_MVV).getSampleLists());
        } else {
            preMvvMeasurements.clear();
            preMvvSamples.clear();
        }
        if (data.getStepMap().containsKey(ESpirometryStepType.Post_MVV)) {
            postMvvMeasurements.setAll(data.getStepMap().get(ESpirometryStepType.Post_MVV).getMeasurementLists());
            postMvvSamples.setAll(data.getStepMap().get(ESpirometryStepType.Post_MVV).getSampleLists());
        } else {
            postMvvMeasurements.clear();
            postMvvSamples.clear();
        }
    }

    @Override
    public SpirometryData fillSpirometryDataWithModel(final SpirometryData data) {
        // The data is always marked anonymous, whatever it held before.
        data.setAnonymous(true);
        // Missing parts of the Recording, Visit and Patient chain are created and linked through
        // addRecording and addVisit. This must happen before the three fill calls below, because
        // they navigate the same chain.
        if (data.getRecording() == null) {
            data.setRecording(new Recording());
        }
        if (data.getRecording().getVisit() == null) {
            new Visit().addRecording(data.getRecording());
        }
        if (data.getRecording().getVisit().getPatient() == null) {
            new Patient().addVisit(data.getRecording().getVisit());
        }
        // Writes the recording and its interpretations first, then the visit, then the patient,
        // each through its sub-model.
        fillRecordingDataWithModel(data.getRecording());
        fillVisitDataWithModel(data.getRecording().getVisit());
        fillPatientDataWithModel(data.getRecording().getVisit().getPatient());
        // The model's own map, event list and measurement sets are handed over as references. No
        // copy is made in this method.
        data.setOriginSamplesMap(originSamplesMap);
        data.setEventList(events.get());
        data.setPredictedMap(referenceMeasurements.get());
        data.setLowerLimitMap(lowerLimitMeasurements.get());
        // Only steps with at least one measurement set or sample list are put into the map. For
        // example, with three Pre_FVC trials and nothing else, the map holds just Pre_FVC. The
        // step constructor receives the model's observable lists themselves.
        final Map<ESpirometryStepType, SpirometryData.SpirometryStep> stepMap = new EnumMap<>(ESpirometryStepType.class);
        if (!preFvcMeasurements.isEmpty() || !preFvcSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Pre_FVC, new SpirometryData.SpirometryStep(preFvcSamples, preFvcMeasurements));
        }
        if (!postFvcMeasurements.isEmpty() || !postFvcSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Post_FVC, new SpirometryData.SpirometryStep(postFvcSamples, postFvcMeasurements));
        }
        if (!preSvcMeasurements.isEmpty() || !preSvcSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Pre_SVC, new SpirometryData.SpirometryStep(preSvcSamples, preSvcMeasurements));
        }
        if (!postSvcMeasurements.isEmpty() || !postSvcSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Post_SVC, new SpirometryData.SpirometryStep(postSvcSamples, postSvcMeasurements));
        }
        if (!preMvvMeasurements.isEmpty() || !preMvvSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Pre_MVV, new SpirometryData.SpirometryStep(preMvvSamples, preMvvMeasurements));
        }
        if (!postMvvMeasurements.isEmpty() || !postMvvSamples.isEmpty()) {
            stepMap.put(ESpirometryStepType.Post_MVV, new SpirometryData.SpirometryStep(postMvvSamples, postMvvMeasurements));
        }
        data.setStepMap(stepMap);
        return data;
    }

    /**
     * Appends samples for a step to originSamplesMap, creating that step's list on first use.
     * Duplicates are kept in the order they are added. Adding origin samples does not change the
     * measurement or sample lists.
     */
    @Override
    public void addOriginSamples(final ESpirometryStepType stepType, final IImmutableSampleList2D samples) {
        // A missing key and a null value are handled the same way, by creating a new list.
        List<IImmutableSampleList2D> stepTypeSamples = originSamplesMap.get(stepType);
        if (stepTypeSamples == null) {
            stepTypeSamples = new ArrayList<>();
            originSamplesMap.put(stepType, stepTypeSamples);
        }
        stepTypeSamples.add(samples);
    }

    /**
     * index must be valid in the step's measurement list and sample list, and also in its origin
     * list when one exists. Otherwise List.remove throws IndexOutOfBoundsException. The origin
     * list is changed first, then the measurements, then the samples.
     */
    @Override
    public void deleteTrial(final ESpirometryStepType stepType, final int index) {
        // Steps without origin samples, such as data loaded without any, skip this removal.
        final List<IImmutableSampleList2D> originSamples = originSamplesMap.get(stepType);
        if (originSamples != null) {
            originSamples.remove(index);
        }
        final SpirometryDataController dataController;
        // Chooses the controller by measurement family: FVC, SVC or MVV, for both pre and post
        // steps. Removing from the measurement list already triggers a new best-trial index for
        // that step before the controller runs.
        switch (stepType) {
            case Pre_FVC:
                dataController = new SpirometryFvcDataController();
                preFvcMeasurements.remove(index);
                preFvcSamples.remove(index);
                break;
            case Post_FVC:
                dataController = new SpirometryFvcDataController();
                postFvcMeasurements.remove(index);
                postFvcSamples.remove(index);
                break;
            case Pre_SVC:
                dataController = new SpirometrySvcDataController();
                preSvcMeasurements.remove(index);
                preSvcSamples.remove(index);
                break;
            case Post_SVC:
                dataController = new SpirometrySvcDataController();
                postSvcMeasurements.remove(index);
                postSvcSamples.remove(index);
                break;
            case Pre_MVV:
                dataController = new SpirometryMvvDataController();
                preMvvMeasurements.remove(index);
                preMvvSamples.remove(index);
                break;
            case Post_MVV:
                dataController = new SpirometryMvvDataController();
                postMvvMeasurements.remove(index);
                postMvvSamples.remove(index);
                break;
            // Reached only for step types outside the six handled cases. The removals above the
            // switch have already been made by then.
            default:
                throw new IllegalStateException("Unsupported step type: " + stepType);
        }
        // Recompute the remaining trials and update the event list accordingly.
        dataController.stepTypeProperty().set(stepType);
        // The controller is set up from this model's current gender, ethnicity, recording height
        // and weight, age, and settings read from the event list. This happens before
        // loadPreviousTrials, so the remaining trials are processed with the same inputs the
        // recording carries.
        dataController.genderProperty().set(genderProperty().get());
        dataController.ethnicityProperty().set(ethnicityProperty().get());
        dataController.heightProperty().set(recordingHeightProperty().get());
        dataController.weightProperty().set(recordingWeightProperty().get());
        dataController.ageProperty().set(ageProperty().get());
        // Each setting comes from the current event list, so these reads must happen before the
        // event list is replaced at the end of this method.
        dataController.guidelineProperty().set(SpirometryUtils.getGuideline(eventsProperty().get()));
        dataController.normalsProperty().set(SpirometryUtils.getNormal(eventsProperty().get()));
        dataController.measurementStandardProperty().set(SpirometryUtils.getMeasurementStandard(eventsProperty().get()));
        dataController.ethnicCorrectionProperty().set(SpirometryUtils.getEthnicCorrection(eventsProperty().get()));
        dataController.relativePressureProperty().set(SpirometryUtils.getCalibrationAbsPressure(eventsProperty().get()));
        dataController.temperatureProperty().set(SpirometryUtils.getCalibrationTemperature(eventsProperty().get()));
        dataController.humidityProperty().set(SpirometryUtils.getCalibrationRelHumidity(eventsProperty().get()));
        dataController.altitudeProperty().set(SpirometryUtils.getCalibrationAltitude(eventsProperty().get()));
        // The controller reads the remaining trials from this model, after the removal. A trial
        // deleted above therefore no longer contributes.
        dataController.loadPreviousTrials(this);
        // The old event list is passed in and replaced by the controller's result. Listeners on
        // eventsProperty fire once, with the new list.
        eventsProperty().set(dataController.updateEventList(eventsProperty().get()));
    }

    /**
     * Settable by callers. deleteTrial both reads from and writes to this same property.
     */
    @Override
    public ObjectProperty<IEventList> eventsProperty() {
        return events;
    }

    @Override
    public BooleanProperty showReferenceProperty() {
        return showReference;
    }

    @Override
    public ObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return referenceMeasurements;
    }

    @Override
    public ObjectProperty<IImmutableMeasurementSet> lowerLimitMeasurementsProperty() {
        return lowerLimitMeasurements;
    }

    @Override
    public ObjectProperty<ESpirometryReportType> reportTypeProperty() {
        return reportType;
    }

    @Override
    public ObjectProperty<EUnit> pefUnitProperty() {
        return pefUnit;
    }

    @Override
    public ObjectProperty<ESpirometryVolume> fvcVolumeProperty() {
        return fvcVolume;
    }

    @Override
    public ObjectProperty<ESpirometryTime> fvcTimeProperty() {
        return fvcTime;
    }

    @Override
    public ObjectProperty<ESpirometryVolume> svcMvvVolumeProperty() {
        return svcMvvVolume;
    }

    @Override
    public ObjectProperty<ESpirometryTime> svcMvvTimeProperty() {
        return svcMvvTime;
    }

    /**
     * These six getters return the bound best-trial indices. -1 means the step has no trials.
     */
    @Override
    public ReadOnlyIntegerProperty bestPreFvcTrialIndexProperty() {
        return bestPreFvcTrialIndex;
    }

    @Override
    public ReadOnlyIntegerProperty bestPostFvcTrialIndexProperty() {
        return bestPostFvcTrialIndex;
    }

    @Override
    public ReadOnlyIntegerProperty bestPreSvcTrialIndexProperty() {
        return bestPreSvcTrialIndex;
    }

    @Override
    public ReadOnlyIntegerProperty bestPostSvcTrialIndexProperty() {
        return bestPostSvcTrialIndex;
    }

    @Override
    public ReadOnlyIntegerProperty bestPreMvvTrialIndexProperty() {
        return bestPreMvvTrialIndex;
    }

    @Override
    public ReadOnlyIntegerProperty bestPostMvvTrialIndexProperty() {
        return bestPostMvvTrialIndex;
    }

    /**
     * The live observable lists are returned. Changes made through them, such as add or remove,
     * directly trigger the best-index bindings, and they must be kept aligned with the matching
     * sample list.
     */
    @Override
    public ObservableList<IImmutableMeasurementSet> getPreFvcMeasurements() {
        return preFvcMeasurements;
    }

    @Override
    public ObservableList<IImmutableMeasurementSet> getPostFvcMeasurements() {
        return postFvcMeasurements;
    }

    @Override
    public ObservableList<IImmutableMeasurementSet> getPreSvcMeasurements() {
        return preSvcMeasurements;
    }

    @Override
    public ObservableList<IImmutableMeasurementSet> getPostSvcMeasurements() {
        return postSvcMeasurements;
    }

    @Override
    public ObservableList<IImmutableMeasurementSet> getPreMvvMeasurements() {
        return preMvvMeasurements;
    }

    @Override
    public ObservableList<IImmutableMeasurementSet> getPostMvvMeasurements() {
        return postMvvMeasurements;
    }

    /**
     * The live sample lists. Any add or remove here must be matched in the corresponding
     * measurement list, or deleteTrial and the index alignment no longer hold.
     */
    @Override
    public ObservableList<IImmutableSampleList2D> getPreFvcSamples() {
        return preFvcSamples;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getPostFvcSamples() {
        return postFvcSamples;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getPreSvcSamples() {
        return preSvcSamples;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getPostSvcSamples() {
        return postSvcSamples;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getPreMvvSamples() {
        return preMvvSamples;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getPostMvvSamples() {
        return postMvvSamples;
    }

    /**
     * Values that are zero or absent in the predicted set come through as NaN.
     */
    @Override
    public DoubleBinding fvcReferenceBinding() {
        return fvcReference;
    }

    @Override
    public DoubleBinding fev10ReferenceBinding() {
        return fev10Reference;
    }

    @Override
    public DoubleBinding pefReferenceBinding() {
        return pefReference;
    }

    @Override
    public DoubleBinding mef75ReferenceBinding() {
        return mef75Reference;
    }

    @Override
    public DoubleBinding mef50ReferenceBinding() {
        return mef50Reference;
    }

    @Override
    public DoubleBinding mef25ReferenceBinding() {
        return mef25Reference;
    }

    @Override
    public DoubleBinding svcReferenceBinding() {
        return svcReference;
    }

    /**
     * Lower-limit bindings follow lowerLimitMeasurements in the same way as the reference bindings
     * follow referenceMeasurements.
     */
    @Override
    public DoubleBinding fvcLowerLimitBinding() {
        return fvcLowerLimit;
    }

    @Override
    public DoubleBinding fev10LowerLimitBinding() {
        return fev10LowerLimit;
    }

    @Override
    public DoubleBinding pefLowerLimitBinding() {
        return pefLowerLimit;
    }

    @Override
    public DoubleBinding mef75LowerLimitBinding() {
        return mef75LowerLimit;
    }

    @Override
    public DoubleBinding mef50LowerLimitBinding() {
        return mef50LowerLimit;
    }

    @Override
    public DoubleBinding mef25LowerLimitBinding() {
        return mef25LowerLimit;
    }

    @Override
    public DoubleBinding svcLowerLimitBinding() {
        return svcLowerLimit;
    }

    /**
     * These accessors return recordingModel's own properties, so all reads and writes go straight
     * to the recording sub-model.
     */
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
     * Changing this property through the model also updates the patient height, through
     * recordingHeightListener. Only fillModelWithPatientData and fillModelWithRecordingData
     * suppress that copy.
     */
    @Override
    public ObjectProperty<Integer> recordingHeightProperty() {
        return recordingModel.recordingHeightProperty();
    }

    /**
     * A change here is copied to patientWeightProperty by recordingWeightListener.
     */
    @Override
    public ObjectProperty<Integer> recordingWeightProperty() {
        return recordingModel.recordingWeightProperty();
    }

    @Override
    public ObjectBinding<Float> recordingBMIBinding() {
        return recordingModel.recordingBMIBinding();
    }

    /**
     * A change here is copied to patientPacemakerProperty by recordingPacemakerListener.
     */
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

    /**
     * Visit fields are forwarded to visitModel.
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
     * Patient fields are forwarded to patientModel. Writes made here are not copied back to the
     * recording, because the listeners only run in the recording-to-patient direction.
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
     * Recording file references are forwarded to recordingModel.
     */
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

    /**
     * Patient, visit and recording write-back helpers. fillSpirometryDataWithModel calls them
     * after making sure the chain exists.
     */
    @Override
    public Patient fillPatientDataWithModel(final Patient patient) {
        return patientModel.fillPatientDataWithModel(patient);
    }

    @Override
    public Visit fillVisitDataWithModel(final Visit visit) {
        return visitModel.fillVisitDataWithModel(visit);
    }

    /**
     * Writes recording fields and then interpretations into the same Recording, so a caller gets
     * both with one call.
     */
    @Override
    public Recording fillRecordingDataWithModel(final Recording recording) {
        recordingModel.fillRecordingDataWithModel(recording);
        editorModel.fillInterpretationDataWithModel(recording);
        return recording;
    }

    /**
     * Recording listeners are detached while the patient is loaded, and attached again afterwards.
     */
    @Override
    public void fillModelWithPatientData(final Patient patient) {
        removeRecordingListeners();
        patientModel.fillModelWithPatientData(patient);
        addRecordingListeners();
    }

    @Override
    public void fillModelWithVisitData(final Visit visit) {
        visitModel.fillModelWithVisitData(visit);
    }

    /**
     * Rejects any recording whose type is not Spirometry, before any recording or interpretation
     * state is changed.
     */
    @Override
    public void fillModelWithRecordingData(final Recording recording) {
        if (recording.getRecordingType() != ERecordingType.Spirometry) {
            throw new IllegalArgumentException("Expected recording type is spirometry, but was: " + recording.getRecordingType());
        }
        // Listeners are off while the recording loads, so its stored height, weight and pacemaker
        // do not overwrite the patient values. Interpretations are loaded after the listeners are
        // back, and they do not touch those three properties here.
        removeRecordingListeners();
        recordingModel.fillModelWithRecordingData(recording);
        addRecordingListeners();
        editorModel.fillModelWithInterpretationData(recording);
    }

    /**
     * The remaining accessors are forwarded to patientModel, recordingModel or editorModel. None
     * of them touches the spirometry lists or bindings.
     */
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
    public ObjectProperty<ZonedDateTime> visitStartTimeProperty() {
        return visitModel.visitStartTimeProperty();
    }

    @Override
    public BooleanProperty newRecordingProperty() {
        return recordingModel.newRecordingProperty();
    }

    @Override
    public BooleanProperty readOnlyProperty() {
        return recordingModel.readOnlyProperty();
    }

    @Override
    public BooleanExpression editableBinding() {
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

    /**
     * Interpretation-editor state is forwarded to editorModel.
     */
    @Override
    public BooleanProperty automaticInterpretationEnabledProperty() {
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

    /**
     * This property is bound in the constructor to recordingModel.editableBinding(), so it can
     * only be read, not set.
     */
    @Override
    public BooleanProperty recordingEditableProperty() {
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
    public ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty() {
        return editorModel.categoryOfActiveInterpretationProperty();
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

    /**
     * These interpretation actions are forwarded to editorModel without extra checks or state
     * changes in this class.
     */
    @Override
    public void selectNewerInterpretation() {
        editorModel.selectNewerInterpretation();
    }

    @Override
    public void selectOlderInterpretation() {
        editorModel.selectOlderInterpretation();
    }

    @Override
    public void duplicateNewestInterpretationIfNecessary(final String currentText, final Set<TextBlockRef> textBlockRefs) {
        editorModel.duplicateNewestInterpretationIfNecessary(currentText, textBlockRefs);
    }

    @Override
    public void updateInterpretationCategory() {
        editorModel.updateInterpretationCategory();
    }

    @Override
    public void validateNewestInterpretation() {
        editorModel.validateNewestInterpretation();
    }

    @Override
    public void addInterpretation(final Interpretation newInterpretation) {
        editorModel.addInterpretation(newInterpretation);
    }

    @Override
    public void switchToManual() {
        editorModel.switchToManual();
    }

    @Override
    public Recording fillInterpretationDataWithModel(final Recording recording) {
        return editorModel.fillInterpretationDataWithModel(recording);
    }

    @Override
    public void fillModelWithInterpretationData(final Recording recording) {
        editorModel.fillModelWithInterpretationData(recording);
    }

    /**
     * Restores the whole model to its initial state. The sub-models are reset first, then every
     * spirometry property is set back to its field default.
     */
    @Override
    public void reset() {
        // The recording listeners stay attached during these resets. Any height, weight or
        // pacemaker change made by recordingModel.reset() is therefore copied into the patient
        // model, which has already been reset by then.
        patientModel.reset();
        visitModel.reset();
        recordingModel.reset();
        editorModel.reset();
        // These defaults must match the field initializers, so that a reset model and a newly
        // built model behave the same.
        events.set(EventListUtils.EMPTY_EVENTLIST);
        showReference.set(false);
        referenceMeasurements.set(MeasurementUtils.EMPTY_SET);
        lowerLimitMeasurements.set(MeasurementUtils.EMPTY_SET);
        reportType.set(ESpirometryReportType.Best);
        pefUnit.set(EUnit.LiterPerSecond);
        fvcVolume.set(ESpirometryVolume._10_mm_per_l);
        fvcTime.set(ESpirometryTime._20_mm_per_s);
        svcMvvVolume.set(ESpirometryVolume._10_mm_per_l);
        svcMvvTime.set(ESpirometryTime._10_mm_per_s);
        // Clearing the lists makes every best-index binding fall to -1. The origin samples map is
        // replaced by a new empty map.
        originSamplesMap = new HashMap<>();
        preFvcMeasurements.clear();
        postFvcMeasurements.clear();
        preSvcMeasurements.clear();
        postSvcMeasurements.clear();
        preMvvMeasurements.clear();
        postMvvMeasurements.clear();
        preFvcSamples.clear();
        postFvcSamples.clear();
        preSvcSamples.clear();
        postSvcSamples.clear();
        preMvvSamples.clear();
        postMvvSamples.clear();
    }

    /**
     * A new OR expression over the four sub-models' dirty bindings is built on each call.
     * Spirometry lists, events and settings are not part of it.
     */
    @Override
    public BooleanExpression dirtyBinding() {
        return patientModel.dirtyBinding()
                .or(visitModel.dirtyBinding())
                .or(recordingModel.dirtyBinding())
                .or(editorModel.dirtyBinding());
    }

    /**
     * Returns true as soon as any sub-model reports the property as dirty. Later sub-models are
     * then not asked.
     */
    @Override
    public boolean isDirty(final Property<?> property) {
        return patientModel.isDirty(property)
                || visitModel.isDirty(property)
                || recordingModel.isDirty(property)
                || editorModel.isDirty(property);
    }

    /**
     * Only the four sub-models are reverted. Spirometry lists, events, reference sets and chart
     * settings keep their current values.
     */
    @Override
    public void revertChanges() {
        patientModel.revertChanges();
        visitModel.revertChanges();
        recordingModel.revertChanges();
        editorModel.revertChanges();
    }

    /**
     * Returns -1 for no trials, 0 for Trial1, and otherwise the index of the highest compare
     * value. For example, with compare values [2.1, 3.4, 3.4] and reportType Best, the result is
     * 1.
     */
    private int determineBestTrialIndex(final EType type,
                                        final ObservableList<IImmutableMeasurementSet> trials) {
        // Read before the empty check. Reading it inside the binding lambda is what makes
        // reportType a live input alongside the declared dependency.
        final ESpirometryReportType reportTypeValue = reportType.get();
        if (trials.isEmpty()) {
            return -1;
        }
        // Trial1 ignores the compare values and picks the first trial.
        if (reportTypeValue == ESpirometryReportType.Trial1) {
            return 0;
        }
        // Starts from the first trial with a threshold of 0. If no trial scores above 0, for
        // example [0, -1] or all NaN, the result is 0.
        IImmutableMeasurementSet bestTrial = trials.get(0);
        double currentBestValue = 0;
        for (final IImmutableMeasurementSet trial : trials) {
            final double bestValue = getTrialCompareValue(type, trial);
            // The strict comparison keeps the earlier trial on ties. NaN never wins, because any
            // comparison with NaN is false.
            if (bestValue > currentBestValue) {
                bestTrial = trial;
                currentBestValue = bestValue;
            }
        }
        // indexOf returns the first position equal to bestTrial. If an equal set appears earlier
        // in the list, that earlier index is returned.
        return trials.indexOf(bestTrial);
    }

    /**
     * Maps each EType to its SpirometryDataProvider compare function. This is the single place
     * where the comparison criterion per family is chosen.
     */
    private double getTrialCompareValue(final EType type,
                                        final IImmutableMeasurementSet trial) {
        switch (type) {
            case FVC:
                return SpirometryDataProvider.getFvcTrialCompareValue(trial);
            case SVC:
                return SpirometryDataProvider.getSvcTrialCompareValue(trial);
            case MVV:
                return SpirometryDataProvider.getMvvTrialCompareValue(trial);
            default:
                // Unreachable with the three current EType constants. It is there only because
                // switch statements on enums need an explicit default.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }

    // A value of zero is reported as NaN.
    private double extraxtValue(final IImmutableMeasurementSet measurementSet,
                                final ISignal signal) {
        // The value comes from whatever the set holds for the signal. SpirometryDataProvider
        // converts it to a double, including when the entry is missing.
        final double value = SpirometryDataProvider.getMeasurementValue(measurementSet.get(signal));
        // Double.compare tells -0.0 apart from 0.0, so only positive zero becomes NaN. A -0.0
        // value is returned unchanged.
        return Double.compare(value, 0) == 0 ? Double.NaN : value;
    }

    /**
     * Selects which compare function determineBestTrialIndex uses. Pre and post steps of the same
     * family share one constant.
     */
    private enum EType {
        FVC,
        SVC,
        MVV
    }

}

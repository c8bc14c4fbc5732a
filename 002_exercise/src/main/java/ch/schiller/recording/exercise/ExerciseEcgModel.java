/*
 * Holds everything an exercise-ECG or ergospirometry view shows as JavaFX properties, merging its
 * own waveform, step, measurement and reference state with injected patient, visit, recording and
 * interpretation-editor models and an event model, most of whose properties it forwards unchanged.
 * A fill call loads a data object into the sub-models and local properties and then clears the
 * local dirty state; the matching write-back call copies everything into a data object, creating
 * any missing recording, visit or patient on the way. Bindings derive the trend lists and the
 * pre-stress and ST-max references from the trend lists, lead configuration, J point, references
 * and latest event list. Listeners wired in the constructor keep the selected step, the per-step
 * models, the available J points, the ST-max summary entry and the timeline colors in step with
 * the step map, event list, start time, J point and references.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.ErgoSpirometryData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EAdditionalDisease;
import ch.schiller.ecg.pdms.model.ECardioVascularDisease;
import ch.schiller.ecg.pdms.model.EConsciousness;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EJPoint;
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
import ch.schiller.ecg.pdms.model.event.exercise.ExerciseReferenceEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.fx.components.converter.AwtToFxColorConverter;
import ch.schiller.fx.components.wavewidget.timeline.ColorSection;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.recording.exercise.interpretation.ExercisePlaceholderSupport;
import ch.schiller.recording.model.FilteredRhythmProperty;
import ch.schiller.recording.model.IPatientModel;
import ch.schiller.recording.model.IRecordingModel;
import ch.schiller.recording.model.IVisitModel;
import ch.schiller.recording.model.PatientModel;
import ch.schiller.recording.model.RecordingModel;
import ch.schiller.recording.model.VisitModel;
import ch.schiller.ui.DirtyFlagSupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationPlaceholderSupport;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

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
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.paint.Color;
import javafx.util.Pair;

import javax.annotation.Nullable;

/**
 * Every interface method either forwards to one of the five held models or reads and writes the
 * properties declared below; the logic of its own is the property wiring in the constructor and
 * the private helpers at the end, which derive trends, references, J points, step models and
 * timeline colors.
 */
public final class ExerciseEcgModel implements IExerciseEcgModel, IErgoSpirometryModel, InterpretationPlaceholderSupport {

    /**
     * Tracks changes only for the properties passed through include, here measurements and
     * stepMap; its flag joins the sub-models' dirty state in dirtyBinding, isDirty and
     * revertChanges. Both fill methods and reset call reset on it after assigning those
     * properties, so freshly loaded or cleared values are not reported as edits.
     */
    private final DirtyFlagSupport dirtyFlagSupport = new DirtyFlagSupport();
    /**
     * Supplies the exercise type, the last J point, the recovery times and the exercise time
     * formatting, each read from an event list.
     */
    private final ExerciseDataProvider provider = new ExerciseDataProvider();
    /**
     * Finds the step index for a time and supplies step colors, step types, the pre-test and
     * max-load times and the formatted load, heart rate, SpO2 and METs strings.
     */
    private final StepDataProvider stepProvider = new StepDataProvider();
    /**
     * Set later through setPlaceholderSupport rather than the constructor; until then
     * replacePlaceholders throws IllegalStateException.
     */
    private ExercisePlaceholderSupport placeholderSupport = null;

    /**
     * The selected J point; InvalidJPoint makes the amplitude and slope trends, the ST-max
     * reference and the ST-max summary entry empty. The same property object is handed to the
     * event model below, so both work on one selection.
     */
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);

    private final IPatientModel patientModel;
    private final IVisitModel visitModel;
    private final IRecordingModel recordingModel;
    private final IInterpretationEditorModel editorModel;
    /**
     * Receives the jPoint property itself, not its current value, so later J point changes reach
     * the event model too.
     */
    private final ExerciseEcgEventModel eventModel = new ExerciseEcgEventModel(jPoint);

    /**
     * Time position in the recording; each change refills selectedStep with the step that
     * stepProvider finds for this time in the current step map.
     */
    private final IntegerProperty startTime = new SimpleIntegerProperty(0);

    /**
     * UNDEFINED empties the available J point list through updateAvailableJPoints; reset and
     * clearRecordingData set it back to UNDEFINED.
     */
    private final ObjectProperty<ELeadConfiguration> leadconfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<EPowerlineFilter> displayPowerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
    private final ObjectProperty<EApplicableFilter> displayFilter = new SimpleObjectProperty<>(EApplicableFilter.OFF);

    /**
     * These display defaults are the same values reset restores.
     */
    private final ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> rhythmSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);
    private final ObjectProperty<EWaveWidgetAmplitude> averageAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> averageSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._50_mm_per_s);
    private final ObjectProperty<EWaveWidgetAmplitude> continuousAmplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> continuousSpeed = new SimpleObjectProperty<>(EWaveWidgetSpeed._12_5_mm_per_s);
    private final ObjectProperty<ESTTrendChartScale> stTrendChartScale = new SimpleObjectProperty<>(ESTTrendChartScale._5);
    private final ObjectProperty<EExerciseSummaryChartScale> summaryChartScale = new SimpleObjectProperty<>(EExerciseSummaryChartScale._250);
    private final ObjectProperty<EHRxBPUnit> hrXbpUnit = new SimpleObjectProperty<>(EHRxBPUnit.DivideBy100);

    /**
     * Unfiltered rhythm samples; the constructor binds them as the input of
     * filteredRhythmSampleData.
     */
    private final ObjectProperty<IImmutableSampleList2D> rhythmSampleData = new SimpleObjectProperty<>();
    /**
     * Filtered rhythm samples driven by the recording type, device model and both display filters
     * bound in the constructor; reset and clearRecordingData cancel any running filtering before
     * clearing its input.
     */
    private final FilteredRhythmProperty filteredRhythmSampleData = new FilteredRhythmProperty();
    /**
     * Searched in list order by the trend lookups, which return the first list whose metadata
     * signal ids contain a wanted signal.
     */
    private final ObservableList<IImmutableSampleList2D> trendSampleLists = FXCollections.observableArrayList();
    /**
     * Null means no measurements and empties the available J point list.
     */
    private final ObjectProperty<IImmutableMeasurementSet> measurements = dirtyFlagSupport
            .include(new SimpleObjectProperty<>(null, "measurements", null));
    /**
     * Sorted by its Integer key; buildStepModels and the summary entries address steps by position
     * 0 to size minus 1, not by key.
     */
    private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap = dirtyFlagSupport
            .include(new SimpleObjectProperty<>(null, "stepMap", new TreeMap<>()));
    /**
     * Starts without a value; reset sets an empty map. Keyed by reference type, which for a J
     * point is obtained through EExerciseReferenceType.fromJPoint.
     */
    private final ObjectProperty<Map<EExerciseReferenceType, ExerciseReference>> references = new SimpleObjectProperty<>();
    private final ObjectProperty<EExerciseType> exerciseType = new SimpleObjectProperty<>(EExerciseType.Undefined);
    private final ObjectProperty<ISignal> rhythmLead1 = new SimpleObjectProperty<>();
    private final ObjectProperty<ISignal> rhythmLead2 = new SimpleObjectProperty<>();
    private final ObjectProperty<ISignal> exerciseDefaultLead = new SimpleObjectProperty<>();

    /**
     * Assigned in the constructor from lookups over trendSampleLists; each evaluates to null when
     * no trend list carries the wanted signal.
     */
    private final ObjectBinding<IImmutableSampleList2D> amplitudeTrendData;
    private final ObjectBinding<IImmutableSampleList2D> slopeTrendData;
    private final ObjectBinding<IImmutableSampleList2D> hrTrendData;
    private final ObjectBinding<IImmutableSampleList2D> loadTrendData;
    private final ObjectBinding<IImmutableSampleList2D> metsTrendData;
    /**
     * The pre-stress reference and the ST-max pair of reference timestamp and reference, both
     * derived in the constructor from the reference map.
     */
    private final ObjectBinding<ExerciseReference> preStressReference;
    private final ObjectBinding<Pair<Integer, ExerciseReference>> stMaxReference;

    /**
     * J points for which some step holds a measurement of a configured lead, replaced by
     * updateAvailableJPoints.
     */
    private final ObservableList<EJPoint> jPoints = FXCollections.observableArrayList();
    /**
     * One model per step in step-map order, optionally followed by the five summary entries from
     * addSummaryStepModels.
     */
    private final ObservableList<ExerciseStepModel> stepModels = FXCollections.observableArrayList();
    /**
     * One instance refilled in place whenever start time, step map or event list change, so views
     * bound to it need no rebinding.
     */
    private final ExerciseStepModel selectedStep = new ExerciseStepModel();
    /**
     * Created once and reused; the event-list listener detects the summary entries by checking
     * whether this exact instance is in stepModels, and updateSTMaxModel rewrites its fields in
     * place.
     */
    private final ExerciseStepModel stMaxStepModel;

    private final IntegerProperty averageViewStartStepIndex = new SimpleIntegerProperty(0);
    private final BooleanProperty compactAverageView = new SimpleBooleanProperty();
    /**
     * One colored section per subrecording, rebuilt by updateColors when the event list changes.
     */
    private final ObservableList<ColorSection> timelineColors = FXCollections.observableArrayList();

    /**
     * Copy recording height, weight and pacemaker changes into the patient model; kept in fields
     * so the fill methods can detach and reattach the same instances.
     */
    private ChangeListener<Integer> recordingHeightListener;
    private ChangeListener<Integer> recordingWeightListener;
    private ChangeListener<EPacemaker> recordingPacemakerListener;
    /**
     * Plain stored value with no listener; only its setter, getter and reset touch it, and reset
     * stores null.
     */
    @Nullable
    private Integer nextViewStartTime = null;

    /**
     * Builds fresh default sub-models for use without injected ones.
     */
    public ExerciseEcgModel() {
        this(new PatientModel(), new VisitModel(), new RecordingModel(), new InterpretationEditorModel());
    }

    /**
     * Order matters here: each binding field is assigned before any listener that reads it is
     * registered, and stMaxStepModel exists before the J point and reference listeners that update
     * it are added.
     */
    public ExerciseEcgModel(final IPatientModel pPatientModel, final IVisitModel pVisitModel, final IRecordingModel pRecordingModel,
            final IInterpretationEditorModel pEditorModel) {
        patientModel = pPatientModel;
        visitModel = pVisitModel;
        recordingModel = pRecordingModel;
        editorModel = pEditorModel;
        initializeListeners();
        // A bound property cannot be set directly, so interpretation editability follows the
        // recording model alone.
        editorModel.recordingEditableProperty().bind(pRecordingModel.editableBinding());
        // Recomputed whenever the lead configuration, the trend list or the J point changes; the
        // value comes from the first trend list carrying an amplitude signal of the J point.
        amplitudeTrendData = Bindings.createObjectBinding(this::findAmplitudeTrend,
                leadconfig, trendSampleLists, jPoint);
        slopeTrendData = Bindings.createObjectBinding(this::findSlopeTrend,
                leadconfig, trendSampleLists, jPoint);
        // Plain signal lookups that depend only on the trend list contents.
        hrTrendData = Bindings.createObjectBinding(() -> findTrend(ENumericSignal.HR), trendSampleLists);
        loadTrendData = Bindings.createObjectBinding(() -> findTrend(ENumericSignal.ERGO_LOAD), trendSampleLists);
        metsTrendData = Bindings.createObjectBinding(() -> findTrend(ENumericSignal.ERGO_METS), trendSampleLists);
        preStressReference = Bindings.createObjectBinding(this::findPreStressReference, references);
        // Depends on the three values that createMaxSTReference and findSTMaxTime read, so a new
        // reference map, event list or J point recomputes the ST-max pair.
        stMaxReference = Bindings.createObjectBinding(this::createMaxSTReference, references,
                eventModel.latestEventListProperty(), jPoint);

        // Any change of recording type, device model, display filter, powerline filter or raw
        // samples reaches the filtered rhythm property through these bindings.
        filteredRhythmSampleData.recordingTypeProperty().bind(recordingTypeProperty());
        filteredRhythmSampleData.deviceModelProperty().bind(deviceModelProperty());
        filteredRhythmSampleData.displayFilterProperty().bind(displayFilter);
        filteredRhythmSampleData.displayPowerlineFilterProperty().bind(displayPowerlineFilter);
        filteredRhythmSampleData.rawSampleDataProperty().bind(rhythmSampleData);

        // Created before the listeners below, which call updateSTMaxModel and add this instance to
        // the step list.
        stMaxStepModel = createSTMaxStepModel();

        // The ST-max summary entry is refreshed on J point or reference map changes; each run
        // reads stMaxReferenceBinding, which depends on those same properties.
        jPointProperty().addListener((observable, oldValue, newValue) -> updateSTMaxModel());
        referencesProperty().addListener((observable, oldValue, newValue) -> updateSTMaxModel());

        // A new event list changes step types, summary times and the ST-max pair, so selectedStep
        // is refilled for the current start time before the step list is rebuilt.
        latestEventListProperty().addListener((observable, oldValue, newValue) -> {
            selectedStep.fillModelWithStepData(
                    stepProvider.findStepIndexForTime(stepMapProperty().get(), startTime.get()),
                    stepMapProperty().get(),
                    latestEventListProperty().get(),
                    stMaxReferenceBinding().get());
            // Rebuilding clears the whole list and refills it with one model per step. If the list
            // held the five summary entries added by fillModelWithExerciseEcgData, they are built
            // again from the new events and appended.
            final boolean hasSummaryModels = !newValue.isEmpty() && stepModels.contains(stMaxStepModel);
            buildStepModels();
            if (hasSummaryModels) {
                addSummaryStepModels();
            }
            // Throws IllegalStateException when the new list has unequal start and end subrecord
            // counts.
            updateColors(newValue);
        });
        // Rebuilds only the per-step models; summary entries are not re-added here, which is why
        // fillModelWithExerciseEcgData appends them after setting the step map.
        stepMapProperty().addListener((observable, oldValue, newValue) -> {
            selectedStep.fillModelWithStepData(
                    stepProvider.findStepIndexForTime(newValue, startTime.get()),
                    newValue,
                    latestEventListProperty().get(),
                    stMaxReferenceBinding().get());
            buildStepModels();
        });
        // Only the selected step follows the start time; the entries in stepModels stay as they
        // are.
        startTime.addListener((observable, oldValue, newValue) -> {
            final int newStepIdx = stepProvider.findStepIndexForTime(stepMapProperty().get(), newValue.intValue());
            selectedStep.fillModelWithStepData(
                    newStepIdx,
                    stepMapProperty().get(),
                    latestEventListProperty().get(),
                    stMaxReferenceBinding().get());
        });
        // Pushes the new pair into the selected step and every listed model, summary entries
        // included, without rebuilding them.
        stMaxReferenceBinding().addListener((observable, oldValue, newValue) -> {
            selectedStep.stMaxReferenceProperty().set(newValue);
            for (final ExerciseStepModel stepModel : stepModels) {
                stepModel.stMaxReferenceProperty().set(newValue);
            }
        });

        // Keeps the selected step's display filter, powerline filter and device model equal to
        // this model's.
        selectedStep.displayFilterProperty().bind(displayFilterProperty());
        selectedStep.powerlineFilterProperty().bind(powerlineFilterProperty());
        selectedStep.deviceModelProperty().bind(deviceModelProperty());
    }

    /**
     * The three recording listeners must exist before addRecordingListeners registers them. The
     * single-argument lambdas are invalidation listeners that recompute the available J points
     * when lead configuration, step map or measurements change.
     */
    private void initializeListeners() {
        recordingHeightListener = (observable, oldValue, newValue) -> patientModel.patientHeightProperty().set(newValue);
        recordingWeightListener = (observable, oldValue, newValue) -> patientModel.patientWeightProperty().set(newValue);
        recordingPacemakerListener = (observable, oldValue, newValue) -> patientModel.patientPacemakerProperty().set(newValue);
        addRecordingListeners();
        leadconfig.addListener(e -> updateAvailableJPoints());
        stepMap.addListener(e -> updateAvailableJPoints());
        measurements.addListener(e -> updateAvailableJPoints());
    }

    /**
     * Registers the three stored listener instances; removeRecordingListeners removes the same
     * instances, and the fill methods call them as a pair around each load.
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
    public void fillModelWithExerciseEcgData(final ExerciseEcgData recordingData) {
        fillModelWithPatientData(recordingData.getRecording().getVisit().getPatient());
        fillModelWithVisitData(recordingData.getRecording().getVisit());
        fillModelWithRecordingData(recordingData.getRecording());
        eventModel.fillModelWithEventData(recordingData);
        exerciseType.set(provider.getExerciseType(recordingData.getEventList()));
        displayPowerlineFilter.set(recordingData.getDisplayedPowerlineFilter());
        rhythmSampleData.set(recordingData.getRhythmSampleList());
        trendSampleLists.setAll(recordingData.getTrendSampleLists());
        jPoint.set(provider.getLastJPoint(recordingData.getEventList()));
        measurements.set(recordingData.getMeasurementMap());
        leadconfig.set(recordingData.getLeadConfig());
        stepMap.set(recordingData.getStepMap());
        references.set(recordingData.getReferenceMap());
        dirtyFlagSupport.reset();
        addSummaryStepModels();
    }

    /**
     * Appends and never replaces: the list is cleared only by buildStepModels, so a second call
     * without a rebuild in between adds the five entries again. The order is last pre-test, max
     * load, the shared ST-max instance, first recovery and last recovery, each filled from times
     * taken from the current event list and the current step map.
     */
    private void addSummaryStepModels() {
        final IEventList eventList = latestEventListProperty().get();
        final ExerciseStepModel lastPreTest = new ExerciseStepModel().fillPreTestData(
                stepProvider.getLastPreTestTime(eventList), stepMapProperty().get(), eventList);
        final ExerciseStepModel maxLoad = new ExerciseStepModel().fillMaxLoadData(
                stepProvider.getMaxLoadTime(stepMapProperty().get(), eventList), stepMapProperty().get(), eventList);
        final ExerciseStepModel firstRecovery = new ExerciseStepModel().fillFirstRecovery(
                provider.getFirstRecoveryTime(eventList), stepMapProperty().get(), eventList);
        final ExerciseStepModel lastRecovery = new ExerciseStepModel().fillLastRecovery(
                provider.getLastRecoveryTime(eventList), stepMapProperty().get(), eventList);
        stepModels.add(lastPreTest);
        stepModels.add(maxLoad);
        stepModels.add(stMaxStepModel);
        stepModels.add(firstRecovery);
        stepModels.add(lastRecovery);
    }

    @Override
    public ExerciseEcgData fillExerciseEcgDataWithModel(final ExerciseEcgData data) {
        data.setMeasurementMap(measurements.get());
        data.setRhythmSampleList(rhythmSampleData.get());
        data.setTrendSampleLists(trendSampleLists);
        data.setLeadConfig(leadconfig.get());
        data.setDisplayedPowerlineFilter(displayPowerlineFilter.get());
        data.setStepMap(stepMap.get());
        data.setReferenceMap(references.get());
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
        fillRecordingDataWithModel(data.getRecording());
        fillVisitDataWithModel(data.getRecording().getVisit());
        fillPatientDataWithModel(data.getRecording().getVisit().getPatient());
        eventModel.fillEventDataWithModel(data);
        return data;
    }

    @Override
    public void fillModelWithErgoSpirometryData(final ErgoSpirometryData recordingData) {
        fillModelWithPatientData(recordingData.getRecording().getVisit().getPatient());
        fillModelWithVisitData(recordingData.getRecording().getVisit());
        fillModelWithRecordingData(recordingData.getRecording());
        eventModel.fillModelWithEventData(recordingData);
        exerciseType.set(provider.getExerciseType(recordingData.getEventList()));
        displayPowerlineFilter.set(recordingData.getDisplayedPowerlineFilter());
        rhythmSampleData.set(recordingData.getRhythmSampleList());
        trendSampleLists.setAll(recordingData.getTrendSampleLists());
        jPoint.set(provider.getLastJPoint(recordingData.getEventList()));
        measurements.set(recordingData.getMeasurementMap());
        leadconfig.set(recordingData.getLeadConfig());
        stepMap.set(recordingData.getStepMap());
        references.set(recordingData.getReferenceMap());
        dirtyFlagSupport.reset();
    }

    @Override
    public ErgoSpirometryData fillErgoSpirometryDataWithModel(final ErgoSpirometryData data) {
        data.setMeasurementMap(measurements.get());
        data.setRhythmSampleList(rhythmSampleData.get());
        data.setTrendSampleLists(trendSampleLists);
        data.setLeadConfig(leadconfig.get());
        data.setDisplayedPowerlineFilter(displayPowerlineFilter.get());
        data.setStepMap(stepMap.get());
        data.setReferenceMap(references.get());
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
        fillRecordingDataWithModel(data.getRecording());
        fillVisitDataWithModel(data.getRecording().getVisit());
        fillPatientDataWithModel(data.getRecording().getVisit().getPatient());
        eventModel.fillEventDataWithModel(data);
        return data;
    }

    /**
     * Must be called before replacePlaceholders is used.
     */
    public void setPlaceholderSupport(final ExercisePlaceholderSupport placeholderSupport) {
        this.placeholderSupport = placeholderSupport;
    }

    @Override
    public void reset() {
        startTime.set(0);
        filteredRhythmSampleData.cancel();
        patientModel.reset();
        visitModel.reset();
        recordingModel.reset();
        editorModel.reset();
        eventModel.reset();
        stepMap.set(new TreeMap<>());
        references.set(Collections.emptyMap());
        measurements.set(null);
        rhythmSampleData.set(null);
        trendSampleLists.clear();
        leadconfig.set(ELeadConfiguration.UNDEFINED);
        displayPowerlineFilter.set(EPowerlineFilter.OFF);
        rhythmAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        rhythmSpeed.set(EWaveWidgetSpeed._25_mm_per_s);
        averageAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        averageSpeed.set(EWaveWidgetSpeed._50_mm_per_s);
        continuousAmplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        continuousSpeed.set(EWaveWidgetSpeed._12_5_mm_per_s);
        stTrendChartScale.set(ESTTrendChartScale._5);
        summaryChartScale.set(EExerciseSummaryChartScale._250);
        hrXbpUnit.set(EHRxBPUnit.DivideBy100);
        dirtyFlagSupport.reset();
        jPoint.set(EJPoint.InvalidJPoint);
        exerciseType.set(EExerciseType.Undefined);
        nextViewStartTime = null;
        averageViewStartStepIndex.set(0);
        compactAverageView.set(false);
    }

    @Override
    public void clearRecordingData() {
        filteredRhythmSampleData.cancel();
        recordingModel.recordingStartTimeProperty().set(null);
        recordingModel.recordingEndTimeProperty().set(null);
        recordingModel.timeZoneOffsetProperty().set(0);
        editorModel.getInterpretations().clear();
        leadconfig.set(ELeadConfiguration.UNDEFINED);
        stepMap.set(new TreeMap<>());
        measurements.set(null);
        rhythmSampleData.set(null);
        trendSampleLists.clear();
        eventModel.reset();
    }

    /**
     * From here on most getters return the sub-model's own property object, so binding to or
     * setting it acts directly on the patient, visit, recording or editor model that owns it.
     */
    @Override
    public StringProperty alternatePatientIdProperty() {
        return patientModel.alternatePatientIdProperty();
    }

    @Override
    public StringProperty initialsProperty() {
        return patientModel.initialsProperty();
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

    /**
     * True while the filtered rhythm property is computing its value.
     */
    @Override
    public ReadOnlyBooleanProperty filteringProperty() {
        return filteredRhythmSampleData.runningProperty();
    }

    @Override
    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return displayPowerlineFilter;
    }

    @Override
    public ObjectProperty<IImmutableSampleList2D> rhythmSampleDataProperty() {
        return rhythmSampleData;
    }

    @Override
    public ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMapProperty() {
        return stepMap;
    }

    @Override
    public BooleanBinding rhythmSampleDataFilteredBinding() {
        return filteredRhythmSampleData.filteredBinding();
    }

    /**
     * Read-only because its value is produced by the filtering from the inputs bound in the
     * constructor.
     */
    @Override
    public ReadOnlyObjectProperty<IImmutableSampleList2D> filteredRhythmSampleDataProperty() {
        return filteredRhythmSampleData;
    }

    @Override
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }

    @Override
    public ObjectBinding<IImmutableSampleList2D> amplitudeTrendDataBinding() {
        return amplitudeTrendData;
    }

    @Override
    public ObjectBinding<IImmutableSampleList2D> slopeTrendDataBinding() {
        return slopeTrendData;
    }

    @Override
    public ObjectBinding<IImmutableSampleList2D> hrTrendDataBinding() {
        return hrTrendData;
    }

    @Override
    public ObjectBinding<IImmutableSampleList2D> loadTrendDataBinding() {
        return loadTrendData;
    }

    @Override
    public ObjectBinding<IImmutableSampleList2D> metsTrendDataBinding() {
        return metsTrendData;
    }

    @Override
    public ObjectProperty<EApplicableFilter> displayFilterProperty() {
        return displayFilter;
    }

    @Override
    public ObjectProperty<EWaveWidgetAmplitude> rhythmAmplitudeProperty() {
        return rhythmAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> rhythmSpeedProperty() {
        return rhythmSpeed;
    }

    @Override
    public ObjectProperty<ISignal> rhythmLead1Property() {
        return rhythmLead1;
    }

    @Override
    public ObjectProperty<ISignal> rhythmLead2Property() {
        return rhythmLead2;
    }

    @Override
    public ObjectProperty<ISignal> exerciseDefaultLeadProperty() {
        return exerciseDefaultLead;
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
    public ObjectProperty<EWaveWidgetAmplitude> continuousAmplitudeProperty() {
        return continuousAmplitude;
    }

    @Override
    public ObjectProperty<EWaveWidgetSpeed> continuousSpeedProperty() {
        return continuousSpeed;
    }

    @Override
    public ObjectProperty<ESTTrendChartScale> stTrendChartScaleProperty() {
        return stTrendChartScale;
    }

    @Override
    public ObjectProperty<EExerciseSummaryChartScale> summaryChartScaleProperty() {
        return summaryChartScale;
    }

    @Override
    public ObjectProperty<EHRxBPUnit> hrXbpUnitProperty() {
        return hrXbpUnit;
    }

    @Override
    public ObjectProperty<ELeadConfiguration> leadconfigProperty() {
        return leadconfig;
    }

    @Override
    public ObjectProperty<EJPoint> jPointProperty() {
        return jPoint;
    }

    /**
     * Its contents are replaced or cleared by updateAvailableJPoints; views should read it rather
     * than write it.
     */
    @Override
    public ObservableList<EJPoint> getJPoints() {
        return jPoints;
    }

    @Override
    public ObservableList<ExerciseStepModel> getStepModels() {
        return stepModels;
    }

    /**
     * Always the same instance; see selectedStep.
     */
    @Override
    public ExerciseStepModel getStepModel() {
        return selectedStep;
    }

    @Override
    public IntegerProperty startTimeProperty() {
        return startTime;
    }

    @Override
    public ObservableList<ColorSection> getTimelineColors() {
        return timelineColors;
    }

    /**
     * Plain field, not observable, so setting it notifies no listener; null is allowed.
     */
    @Override
    public void setNextViewStartTime(final Integer nextViewStartTime) {
        this.nextViewStartTime = nextViewStartTime;
    }

    @Override
    public Integer getNextViewStartTime() {
        return nextViewStartTime;
    }

    @Override
    public ObjectProperty<EExerciseType> exerciseTypeProperty() {
        return exerciseType;
    }

    @Override
    public ObjectProperty<Map<EExerciseReferenceType, ExerciseReference>> referencesProperty() {
        return references;
    }

    @Override
    public ObjectBinding<ExerciseReference> preStressReferenceBinding() {
        return preStressReference;
    }

    @Override
    public ObjectBinding<Pair<Integer, ExerciseReference>> stMaxReferenceBinding() {
        return stMaxReference;
    }

    @Override
    public ObservableList<IImmutableSampleList2D> getTrendSampleLists() {
        return trendSampleLists;
    }

    @Override
    public BooleanProperty compactAverageViewProperty() {
        return compactAverageView;
    }

    @Override
    public IntegerProperty averageViewStartStepIndexProperty() {
        return averageViewStartStepIndex;
    }

    /**
     * The event model's own property; the constructor's listener on it refills the selected step
     * and rebuilds step models and timeline colors.
     */
    @Override
    public ObjectProperty<IEventList> latestEventListProperty() {
        return eventModel.latestEventListProperty();
    }

    @Override
    public ObjectProperty<IEventList> originalEventListProperty() {
        return eventModel.originalEventListProperty();
    }

    public ObjectProperty<Event> selectedEventProperty() {
        return eventModel.selectedEventProperty();
    }

    public ObservableList<EEventType> getDefaultEventTypes() {
        return eventModel.getDefaultEventTypes();
    }

    public ObservableList<EEventType> getSelectedEventTypes() {
        return eventModel.getSelectedEventTypes();
    }

    public ObjectProperty<Predicate<? super Event>> eventFilterProperty() {
        return eventModel.eventFilterProperty();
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
     * Comes from the event model, not from the recording start and end time properties.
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
    public Patient fillPatientDataWithModel(final Patient patient) {
        return patientModel.fillPatientDataWithModel(patient);
    }

    @Override
    public Visit fillVisitDataWithModel(final Visit visit) {
        return visitModel.fillVisitDataWithModel(visit);
    }

    @Override
    public Recording fillRecordingDataWithModel(final Recording recording) {
        recordingModel.fillRecordingDataWithModel(recording);
        editorModel.fillInterpretationDataWithModel(recording);
        return recording;
    }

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

    @Override
    public void fillModelWithRecordingData(final Recording recording) {
        if (recording.getRecordingType() != ERecordingType.ExerciseECG
                && recording.getRecordingType() != ERecordingType.ErgoSpirometry) {
            throw new IllegalArgumentException("Expected recording type is exercise ecg, but was: "
                    + recording.getRecordingType());
        }
        removeRecordingListeners();
        recordingModel.fillModelWithRecordingData(recording);
        addRecordingListeners();
        editorModel.fillModelWithInterpretationData(recording);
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
        editorModel.selectNewerInterpretation();
    }

    @Override
    public void selectOlderInterpretation() {
        editorModel.selectOlderInterpretation();
    }

    @Override
    public void duplicateNewestInterpretationIfNecessary(final String currentText,
            final Set<TextBlockRef> textBlockRefs) {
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

    @Override
    public BooleanExpression dirtyBinding() {
        return patientModel.dirtyBinding()
                .or(visitModel.dirtyBinding())
                .or(recordingModel.dirtyBinding())
                .or(editorModel.dirtyBinding())
                .or(eventModel.dirtyBinding())
                .or(dirtyFlagSupport.dirtyFlagProperty());
    }

    @Override
    public boolean isDirty(final Property<?> property) {
        return patientModel.isDirty(property)
                || visitModel.isDirty(property)
                || recordingModel.isDirty(property)
                || editorModel.isDirty(property)
                || eventModel.isDirty(property)
                || dirtyFlagSupport.isPropertyDirty(property);
    }

    @Override
    public void revertChanges() {
        patientModel.revertChanges();
        visitModel.revertChanges();
        recordingModel.revertChanges();
        editorModel.revertChanges();
        eventModel.revertChanges();
        dirtyFlagSupport.revertChanges();
    }

    /**
     * Hands this model and the document to the configured support, which does the replacement.
     */
    public void replacePlaceholders(final InterpretationDocument document) {
        if (placeholderSupport == null) {
            throw new IllegalStateException("To use placeholders, you must call the setter after initialization!");
        }
        placeholderSupport.replacePlaceholders(this, document);
    }

    /**
     * An undefined lead configuration, a null step map, or null or empty overall measurements give
     * an empty list; otherwise the list is replaced with the points found in the per-step
     * measurement maps.
     */
    private void updateAvailableJPoints() {
        if (leadconfig.get() == ELeadConfiguration.UNDEFINED) {
            jPoints.clear();
        }
        else if ((stepMap.get() == null) || (measurements.get() == null) || measurements.get().isEmpty()) {
            jPoints.clear();
        }
        else {
            jPoints.setAll(getNewJPoints());
        }
    }

    // Collects every J point for which some step holds an amplitude or slope measurement of a configured lead.
    private List<EJPoint> getNewJPoints() {
        final List<EJPoint> newJPoints = new ArrayList<>();
        // Steps with null or empty measurement maps contribute nothing.
        for (final ExerciseStep step : stepMap.get().values()) {
            if (step.getMeasurementMap() == null || step.getMeasurementMap().isEmpty()) {
                continue;
            }
            // The label lets a point found for one lead skip the remaining leads and move on to
            // the next J point.
            next_point:
            for (final EJPoint point : EJPoint.values()) {
                // Points already collected are not checked again, so each appears once, ordered by
                // the first step that contains them and then by enum order within that step.
                // Example: if step 0 holds data only for the enum's second point and step 1 for
                // its first, the result lists the second, then the first.
                if (!newJPoints.contains(point) && (point != EJPoint.InvalidJPoint)) {
                    for (final ISignal signal : leadconfig.get().getSignals()) {
                        // A point counts when either its amplitude or its slope measurement exists
                        // for any configured lead.
                        final ISignal amplitudeSignal = point.getAmplitudeMeasurement().getSignalForLead(signal);
                        if (step.getMeasurementMap().containsMeasurementFor(amplitudeSignal)) {
                            newJPoints.add(point);
                            continue next_point;
                        }
                        final ISignal slopeSignal = point.getSlopeMeasurement().getSignalForLead(signal);
                        if (step.getMeasurementMap().containsMeasurementFor(slopeSignal)) {
                            newJPoints.add(point);
                            continue next_point;
                        }
                    }
                }
            }
        }
        return newJPoints;
    }

    /**
     * An empty map yields null; a map without a pre-stress entry also yields null through get.
     */
    private ExerciseReference findPreStressReference() {
        if (references.get().isEmpty()) {
            return null;
        }
        return references.get().get(EExerciseReferenceType.PreStressReference);
    }

    /**
     * Returns the pair of the matching REFERENCE event timestamp and the reference entry of the
     * type belonging to the current J point; null when either part is missing. Example: a matching
     * event at 95000 and a matching entry give the pair (95000, entry).
     */
    private Pair<Integer, ExerciseReference> createMaxSTReference() {
        final Integer stMaxTime = findSTMaxTime();
        if (stMaxTime == null) {
            return null;
        }
        if (jPoint.get() == EJPoint.InvalidJPoint) {
            return null;
        }
        if ((references.get() != null)
                && references.get().containsKey(EExerciseReferenceType.fromJPoint(jPoint.get()))) {
            return new Pair<>(stMaxTime, references.get().get(EExerciseReferenceType.fromJPoint(jPoint.get())));
        }
        return null;
    }

    /**
     * Returns the timestamp of the first REFERENCE event in the latest event list whose reference
     * type matches the J point, or null. Every REFERENCE event is cast to ExerciseReferenceEvent,
     * so the list must hold only that class under this type.
     */
    private Integer findSTMaxTime() {
        if ((eventModel.latestEventListProperty().get() == null) || (jPoint.get() == EJPoint.InvalidJPoint)) {
            return null;
        }
        final List<Event> referenceEvents = eventModel.latestEventListProperty().get().getEvents(EEventType.REFERENCE);
        for (final Event event : referenceEvents) {
            final ExerciseReferenceEvent refEvent = (ExerciseReferenceEvent) event;
            if (refEvent.getReferenceType() == EExerciseReferenceType.fromJPoint(jPoint.get())) {
                return refEvent.getTimestamp();
            }
        }
        return null;
    }

    /**
     * Returns the first trend list, in list order, whose signal ids contain any lead-specific
     * amplitude signal of the current J point; null for no trends, no J point or InvalidJPoint.
     */
    private IImmutableSampleList2D findAmplitudeTrend() {
        if (trendSampleLists.isEmpty() || (jPoint.get() == null) || (jPoint.get() == EJPoint.InvalidJPoint)) {
            return null;
        }
        for (final IImmutableSampleList2D trend : trendSampleLists) {
            for (final ISignal signal : jPoint.get().getAmplitudeMeasurement().getAllLeadSpecificSignals()) {
                if (trend.getMetaData().getSignalIds().contains(signal)) {
                    return trend;
                }
            }
        }
        return null;
    }

    /**
     * Slope counterpart of findAmplitudeTrend, with the same search order and the same null cases.
     */
    private IImmutableSampleList2D findSlopeTrend() {
        if (trendSampleLists.isEmpty() || (jPoint.get() == null) || (jPoint.get() == EJPoint.InvalidJPoint)) {
            return null;
        }
        for (final IImmutableSampleList2D trend : trendSampleLists) {
            for (final ISignal signal : jPoint.get().getSlopeMeasurement().getAllLeadSpecificSignals()) {
                if (trend.getMetaData().getSignalIds().contains(signal)) {
                    return trend;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first trend list whose signal ids contain signal, or null when there is none.
     */
    private IImmutableSampleList2D findTrend(final ISignal signal) {
        if (trendSampleLists.isEmpty()) {
            return null;
        }
        for (final IImmutableSampleList2D trend : trendSampleLists) {
            if (trend.getMetaData().getSignalIds().contains(signal)) {
                return trend;
            }
        }
        return null;
    }

    /**
     * Clearing also removes any summary entries; the event-list listener and
     * fillModelWithExerciseEcgData append them again afterwards. Each step model is filled by
     * position stepIdx from the current step map, event list and ST-max pair.
     */
    private void buildStepModels() {
        stepModels.clear();
        for (int stepIdx = 0; stepIdx < stepMapProperty().get().size(); stepIdx ++) {
            final ExerciseStepModel model = new ExerciseStepModel();
            model.fillModelWithStepData(
                    stepIdx,
                    stepMapProperty().get(),
                    latestEventListProperty().get(),
                    stMaxReferenceBinding().get()
            );
            stepModels.add(model);
        }
    }

    /**
     * The ST-max entry is the third of the five summary entries that addSummaryStepModels appends;
     * its step count and index are set once here, and updateSTMaxModel leaves them as they are.
     */
    private ExerciseStepModel createSTMaxStepModel() {
        final ExerciseStepModel model = new ExerciseStepModel();
        model.artificialStepTypeProperty().set(ExerciseStepModel.EExerciseArtificialStepType.STMax);
        model.stepCountProperty().set(5);
        model.stepIndexProperty().set(3);
        return model;
    }

    /**
     * Clears the entry when there is no reference map, no ST-max pair, or no reference for the J
     * point's type. A null pair already covers InvalidJPoint, since createMaxSTReference returns
     * null for it, so fromJPoint in the third check and below only ever receives a valid J point.
     */
    private void updateSTMaxModel() {
        if (referencesProperty().get() == null
                || stMaxReferenceBinding().get() == null
                || !referencesProperty().get().containsKey(EExerciseReferenceType.fromJPoint(jPointProperty().get()))) {
            stMaxStepModel.loadProperty().set(null);
            stMaxStepModel.hrProperty().set(null);
            stMaxStepModel.spo2Property().set(null);
            stMaxStepModel.stepTimeProperty().set(null);
            stMaxStepModel.metsProperty().set(null);
            stMaxStepModel.averageSampleDataProperty().set(null);
            stMaxStepModel.measurementsProperty().set(null);
            stMaxStepModel.phaseTimeProperty().set(null);
            stMaxStepModel.borgProperty().set(null);
            stMaxStepModel.bpProperty().set(null);
            stMaxStepModel.lactateProperty().set(null);
            stMaxStepModel.vesProperty().set(null);
            stMaxStepModel.backgroundColorProperty().set(Color.WHITE);
            return;
        }
        final IImmutableMeasurementSet measurements = referencesProperty().get().get(EExerciseReferenceType.fromJPoint(jPointProperty().get()))
                .getMeasurementMap();
        // Fields the reference cannot supply get fixed dash placeholders instead of null, which
        // sets a filled entry apart from a cleared one.
        stMaxStepModel.phaseTimeProperty().set("--:--");
        stMaxStepModel.borgProperty().set("--");
        stMaxStepModel.bpProperty().set("--/--");
        stMaxStepModel.lactateProperty().set("--");
        stMaxStepModel.vesProperty().set("--");
        stMaxStepModel.loadProperty().set(stepProvider.getLoadWattAsString(measurements));
        stMaxStepModel.hrProperty().set(stepProvider.getHeartRateAsString(measurements));
        stMaxStepModel.spo2Property().set(stepProvider.getSPO2asString(measurements));
        // The key is the REFERENCE event timestamp and is non-null because the pair exists.
        // Example: 95000 selects the step containing time 95000, whose step type picks the
        // background color, and the step time shows "+" followed by formatExerciseTime of 1 minute
        // 35 seconds.
        final int time = stMaxReferenceBinding().get().getKey();
        final int stepIdx = stepProvider.findStepIndexForTime(stepMapProperty().get(), time);
        stMaxStepModel.backgroundColorProperty().set(AwtToFxColorConverter.convert(
                stepProvider.getStepColor(
                        stepProvider.getStepType(
                                latestEventListProperty().get(), stepIdx))));
        stMaxStepModel.stepTimeProperty().set(
                "+" + ExerciseDataProvider.formatExerciseTime(Duration.ofMillis(time)));
        stMaxStepModel.metsProperty().set(stepProvider.getStepLoadMetsAsString(measurements));
        // The averaged waveform and the measurements both come from the same reference entry as
        // load, heart rate and SpO2.
        stMaxStepModel.averageSampleDataProperty().set(
                referencesProperty().get().get(EExerciseReferenceType.fromJPoint(jPointProperty().get())).getAverageSampleList());
        stMaxStepModel.measurementsProperty().set(measurements);
    }

    /**
     * Pairs the i-th start event with the i-th end event by list position and colors each section
     * by the start event's step type. Example: starts at 0 and 60000 with ends at 60000 and 120000
     * give sections 0 to 60000 and 60000 to 120000. A null list empties the timeline; unequal
     * counts throw before the timeline changes.
     */
    private void updateColors(final IEventList eventList) {
        final List<ColorSection> newColors = new ArrayList<>();
        if (eventList != null) {
            final List<Event> startEvents = eventList.getEvents(EEventType.START_SUBRECORD);
            final List<Event> endEvents = eventList.getEvents(EEventType.END_SUBRECORD);
            if (startEvents.size() != endEvents.size()) {
                throw new IllegalStateException("The exercise file must have same count of start and end subrecording events!");
            }
            for (int eventIdx = 0; eventIdx < startEvents.size(); eventIdx ++) {
                final int eventStartTime = startEvents.get(eventIdx).getTimestamp();
                final int eventEndTime = endEvents.get(eventIdx).getTimestamp();
                // Start events must be StartExerciseSubrecordEvent instances, as the cast
                // requires.
                final StartExerciseSubrecordEvent event = (StartExerciseSubrecordEvent) startEvents.get(eventIdx);
                final Color color = AwtToFxColorConverter.convert(stepProvider.getStepColor(event.getStepType()));
                newColors.add(new ColorSection(eventStartTime, eventEndTime, color));
            }
        }
        // setAll replaces the whole timeline in a single list change.
        timelineColors.setAll(newColors);
    }
}

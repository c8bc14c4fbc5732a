/*
 * Holds the JavaFX-facing state of an exercise ECG recording that is in progress. Rhythm blocks,
 * heart rate, ergometer, bike-speed and SpO2 samples and per-interval measurement results come in
 * through package-private methods. Some of these arrive on threads other than the FX thread, so
 * they are stored in buffers guarded by one StampedLock or handed to FX properties through
 * Platform.runLater. A protocol runner drives the clock callback and the current step; when a step
 * ends, onStepFinished copies the last 10 s rhythm, average and measurements into the pre,
 * warm-up, load or recovery step slots. Derived bindings turn these values, the event list and the
 * patient data into targets, percentages and display strings, and interpretation-editor calls are
 * delegated to an owned InterpretationEditorModel.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.commons.fx.PropertyUtils;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.ESampleState;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.IObservableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.ObservableSampleList2D;
import ch.schiller.ecg.data.sample.Sample;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.data.sample.sink.ISampleSink;
import ch.schiller.ecg.data.sample.sink.InMemorySampleSink;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.EArrhythmia;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.EHRxBPUnit;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.analyze.summarychart.EExerciseSummaryChartScale;
import ch.schiller.recording.exercise.analyze.summarychart.ESTTrendChartScale;
import ch.schiller.recording.exercise.calc.BPMaxCalculator;
import ch.schiller.recording.exercise.calc.DoubleProductCalculator;
import ch.schiller.recording.exercise.calc.HRxBPMaxCalculator;
import ch.schiller.recording.exercise.calc.HRxBPRestCalculator;
import ch.schiller.recording.exercise.calc.HrPresetCalculator;
import ch.schiller.recording.exercise.calc.LoadMaxCalculator;
import ch.schiller.recording.exercise.calc.LoadMaxPresetCalculator;
import ch.schiller.recording.exercise.calc.MetsMaxCalculator;
import ch.schiller.recording.exercise.calc.PWC130Calculator;
import ch.schiller.recording.exercise.calc.PWC150Calculator;
import ch.schiller.recording.exercise.calc.PWC170Calculator;
import ch.schiller.recording.exercise.interpretation.EExerciseBpResponse;
import ch.schiller.recording.exercise.interpretation.EExerciseHrResponse;
import ch.schiller.recording.exercise.interpretation.EExerciseRecgResult;
import ch.schiller.recording.exercise.interpretation.EFunctionalCapacity;
import ch.schiller.recording.exercise.interpretation.ETerminationReason;
import ch.schiller.recording.exercise.interpretation.ExerciseAcquirePlaceholderSupport;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.InterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationPlaceholderSupport;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.settings.EWaveWidgetSpeed;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.concurrent.locks.StampedLock;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.IntegerBinding;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the interpretation editor contract and the placeholder contract by forwarding
 * interpretation calls to the owned InterpretationEditorModel and placeholder replacement to
 * ExerciseAcquirePlaceholderSupport, while holding the live acquisition state itself. The
 * constructor ties all bindings to one protocol runner and one recording flag, and reset returns
 * the recording state to empty for the next test.
 */
public class ExerciseEcgAcquireModel implements IInterpretationEditorModel, InterpretationPlaceholderSupport {
    private static final Logger LOG = LoggerFactory.getLogger(ExerciseEcgAcquireModel.class);
    /**
     * Placeholder text that the string bindings return whenever the underlying value is null or
     * missing; blood pressure uses it on both sides, giving --/--.
     */
    private static final String NO_VALUE = "--";
    /**
     * Number of consecutive invalid measurement results tolerated before the last-10-s rhythm and
     * average are replaced anyway. The check uses a strict greater-than, so with 3 the fourth
     * invalid result in a row is the first one shown.
     */
    private static final int ETM_BAD_COUNTER = 3;

    // the buffer lock is needed because the ECG data is not
    // processed by the JavaFX application thread
    private final StampedLock bufferLock = new StampedLock();
    /**
     * Used only for the METs conversions in calculateMets and calculateTargetMets;
     * recomputeTemporaryGlobalMeasurements creates its own provider to build the step map.
     */
    private final ExerciseDataProvider provider = new ExerciseDataProvider();
    /**
     * Supplies the getSTMax and getSTMin selectors that pick the ST measurement for a J point out
     * of a measurement set; these feed both updateSTReference and findStLead.
     */
    private final StepDataProvider stepProvider = new StepDataProvider();
    /**
     * Called each time the rhythm sink has to be created, that is, on the first rhythm block and
     * whenever the incoming metadata changes. Replacing it through setRhythmSampleSinkFactory does
     * not affect a sink that already exists.
     */
    private Function<SignalMetaData2D, ISampleSink> rhythmSampleSinkFactory = this::createInMemorySampleSink;
    /**
     * Current rhythm buffer; null before the first block, after getAndResetRhythmEcgData and after
     * reset. It is accessed only while bufferLock is held.
     */
    private ISampleSink rhythmEcgDataSink;
    /**
     * Created lazily by initStepLeadMeasurementTrend on the first measurement result, with one
     * sample per result holding the ST amplitude and slope signals; reset clears it and sets it
     * back to null.
     */
    private final ObjectProperty<IObservableSampleList2D> etmTrend = new SimpleObjectProperty<>();
    /**
     * Created lazily by initHRTrend; every measurement result adds one HR sample, valid or not.
     */
    private final ObjectProperty<IObservableSampleList2D> hrTrend = new SimpleObjectProperty<>();
    /**
     * Replaced by a new observable list whenever ergometer samples arrive with different metadata,
     * so listeners have to follow the property rather than keep the list.
     */
    private final ObjectProperty<IObservableSampleList2D> ergoTrend = new SimpleObjectProperty<>();
    /**
     * Plain mutable buffers, not observable; callers outside only get read-only copies through
     * getBikespeedTrend and getSpo2Trend.
     */
    private IMutableSampleList2D bikespeedTrend;
    private IMutableSampleList2D spo2Trend;
    private final InterpretationEditorModel interpretationModel;
    private final ExerciseAcquirePlaceholderSupport placeholderSupport = new ExerciseAcquirePlaceholderSupport();
    private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
    private final ObjectProperty<ELeadConfiguration> leadConfig = new SimpleObjectProperty<>(ELeadConfiguration.UNDEFINED);
    private final ObjectProperty<ETargetHRCalculationFormula> hrCalcFormula = new SimpleObjectProperty<>();
    private final ObjectProperty<ETargetLoadCalculationFormula> loadCalcFormula = new SimpleObjectProperty<>();
    /**
     * Selects how addStepMaxLoad derives ERGO_LOAD_MAX for bicycle work steps; null turns that
     * measurement off.
     */
    private final ObjectProperty<EMaxLoadType> maxLoadType = new SimpleObjectProperty<>();
    /**
     * Threshold in seconds for the Time max-load mode; it must be set whenever maxLoadType is
     * Time, or addStepMaxLoad throws.
     */
    private final ObjectProperty<Integer> maxLoadTime = new SimpleObjectProperty<>();

    private final ObjectProperty<ELeadOrder> leadOrder = new SimpleObjectProperty<>();
    /**
     * The four reference values are always set together from one valid measurement result in
     * addMeasurementResultsToTrend and cleared together by reset.
     */
    private final IntegerProperty referenceTime = new SimpleIntegerProperty();
    private final ObjectProperty<IImmutableSampleList2D> referenceRhythm = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> referenceAverage = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableMeasurementSet> referenceMeasurements = new SimpleObjectProperty<>();
    /**
     * Global exercise measurements, recomputed after each finished step while the current step is
     * a recovery step; null for every other step type and after reset.
     */
    private final ObjectProperty<IImmutableMeasurementSet> temporaryGlobalMeasurements = new SimpleObjectProperty<>(null);
    /**
     * Per J point, holds the smallest ST value the map's selector has produced so far, in milli
     * resolution, paired with the result time and a reference that keeps that result's rhythm,
     * average beat and measurements. The observable wrapper lets the lead bindings recompute when
     * an entry changes.
     */
    private final ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> stMaxReference = FXCollections.observableMap(new EnumMap<>(EJPoint.class));
    private final ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> stMinReference = FXCollections.observableMap(new EnumMap<>(EJPoint.class));
    /**
     * Derived from the reference maps or from the manual override in findStLead; ISignal.UNDEFINED
     * stands for no lead.
     */
    private final ObjectProperty<ISignal> stMaxLead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
    private final ObjectProperty<ISignal> stMinLead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
    private final ObjectProperty<ISignal> selectedStLead = new SimpleObjectProperty<>(ISignal.UNDEFINED);
    /**
     * Current J-point amplitude of the ST-max lead, taken from the last 10 s measurements; null
     * when any of the inputs is missing.
     */
    private final ObjectProperty<Measurement> stMaxAmplitude = new SimpleObjectProperty<>();
    /**
     * Snapshot of the most recently accepted measurement result. addStep copies these into each
     * finished step, so they have to be set before any step finishes.
     */
    private final ObjectProperty<IImmutableSampleList2D> last10sRhythm = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableSampleList2D> last10sAverage = new SimpleObjectProperty<>();
    private final ObjectProperty<IImmutableMeasurementSet> last10sMeasurements = new SimpleObjectProperty<>();

    /**
     * Finished steps per phase. Pre and warm-up hold at most one step each and are overwritten,
     * while load and recovery steps accumulate in finishing order. getFinishedSteps joins them in
     * pre, warm-up, load, recovery order, and the end-time calculations depend on that order.
     */
    private final ObjectProperty<ExerciseAcquireStep> preStep = new SimpleObjectProperty<>();
    private final ObjectProperty<ExerciseAcquireStep> warmupStep = new SimpleObjectProperty<>();
    private final ObservableList<ExerciseAcquireStep> loadSteps = FXCollections.observableArrayList();
    private final ObservableList<ExerciseAcquireStep> recoverSteps = FXCollections.observableArrayList();
    /**
     * STOPPED whenever there is no current step, which includes every moment in which the
     * recording is not ongoing.
     */
    private final ObjectBinding<EExercisePhase> exercisePhase;
    /**
     * Holds an immutable list that addEvent replaces as a whole, so each addition fires one change
     * and no reader sees a list while it is being modified.
     */
    private final ObjectProperty<IEventList> eventList = new SimpleObjectProperty<>(EventListUtils.EMPTY_EVENTLIST);

    // time properties
    private final ObjectProperty<Duration> testDuration = new SimpleObjectProperty<>(Duration.ZERO);
    private final ObjectProperty<Duration> workPhaseDuration = new SimpleObjectProperty<>(Duration.ZERO);
    private final ObjectProperty<Duration> stepDuration = new SimpleObjectProperty<>(Duration.ZERO);
    /**
     * Already rounded by calculateRemainingStepDur, so its display binding formats it without
     * rounding it again.
     */
    private final ObjectProperty<Duration> roundedRemainingStepDuration = new SimpleObjectProperty<>(Duration.ZERO);
    private final ObjectProperty<Duration> phaseDuration = new SimpleObjectProperty<>(Duration.ZERO);
    private final ObjectProperty<Duration> plannedStepDuration = new SimpleObjectProperty<>(Duration.ZERO);
    private final ObjectProperty<Duration> plannedPhaseDuration = new SimpleObjectProperty<>(Duration.ZERO);
    
    /**
     * FX-thread copies of the runner's state flags, created in the constructor with
     * PropertyUtils.toFxThreadProperty.
     */
    private final ReadOnlyBooleanProperty hold;
    private final ReadOnlyBooleanProperty pause;
    private final ReadOnlyBooleanProperty initRecovery;
    private final ReadOnlyBooleanProperty fullRecovery;
    private final ReadOnlyBooleanProperty lastStepReached;
    private final ReadOnlyBooleanProperty protocolModified;
    
    /**
     * FX-thread copy of nonFXCurrentStep; the display bindings and the FX-side logic read this
     * one.
     */
    private final ReadOnlyObjectProperty<ExerciseProtocolStep> currentStep;
    private final ReadOnlyObjectProperty<EExerciseStepType> currentStepType;
    /**
     * Filled for every ELoadValueType in the constructor, so loadValueProperty has an entry for
     * each type.
     */
    private final Map<ELoadValueType, ReadOnlyObjectProperty<LoadValue>> loadProperties = new EnumMap<>(ELoadValueType.class);

    private final ReadOnlyObjectProperty<IExerciseProtocol> protocol;
    private final ReadOnlyIntegerProperty maxLoad;
    private final ReadOnlyIntegerProperty maxSpeed;
    private final ReadOnlyIntegerProperty maxElevation;

    // Patient data
    private final StringProperty patientId = new SimpleStringProperty();
    private final StringProperty patientFirstname = new SimpleStringProperty();
    private final StringProperty patientLastname = new SimpleStringProperty();
    private final ObjectProperty<LocalDate> patientDateOfBirth = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> patientHeight = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> patientWeight = new SimpleObjectProperty<>();
    private final ObjectProperty<EGender> patientGender = new SimpleObjectProperty<>();
    private final ObjectProperty<EEthnicity> patientEthnicity = new SimpleObjectProperty<>();

    // Orders
    private final StringProperty orderId = new SimpleStringProperty();
    private final StringProperty orderProtocol = new SimpleStringProperty();
    private final StringProperty orderingProvider = new SimpleStringProperty();

    // Studies
    private final StringProperty studyId = new SimpleStringProperty();
    private final StringProperty studyDescription = new SimpleStringProperty();
    
    /**
     * Latest device values. Bike speed and SpO2 are set to null when the last sample's state is
     * not OK, and SpO2 is also cleared when a step finishes.
     */
    private final ObjectProperty<Integer> currentHeartRate = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> currentBikespeed = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> currentSpO2 = new SimpleObjectProperty<>();
    
    private final ObjectBinding<Integer> targetHeartRate;
    private final ObjectBinding<Double> currentMets;
    private final ObjectBinding<Double> targetMets;
    private final IntegerBinding currentLoad;
    private final DoubleBinding currentSpeed;
    private final DoubleBinding currentElevation;
    private final ObjectBinding<Integer> targetLoad;
    private final ObjectBinding<NIBPEvent> currentStepNIBP;
    private final ObjectBinding<LactateEvent> lastLacatateEvent;
    private final ObjectBinding<NIBPEvent> previousStepNIBP;
    private final ObjectBinding<Double> bpXhr;
    /**
     * Set from outside and shown only through vebrString, as -- while it is null.
     */
    private final ObjectProperty<Integer> vebr = new SimpleObjectProperty<>();
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(EJPoint.InvalidJPoint);
    private final ObjectProperty<EExerciseType> exerciseType = new SimpleObjectProperty<>(EExerciseType.Undefined);
    /**
     * Bound directly to the runner's step binding and to the recording flag without switching
     * threads, so the clock callback can read the step on whichever thread it runs on. currentStep
     * and currentStepType are the FX-thread copies of these two.
     */
    private final ObjectProperty<ExerciseProtocolStep> nonFXCurrentStep = new SimpleObjectProperty<>();
    private final ObjectProperty<EExerciseStepType> nonFXCurrentStepType = new SimpleObjectProperty<>();

    // User settings
    private final ObjectProperty<EHRxBPUnit> hrXbpUnit = new SimpleObjectProperty<>(EHRxBPUnit.NoFactor);
    private final ObjectProperty<ESpeed> speedUnit = new SimpleObjectProperty<>(null);
    private final BooleanProperty displaySeconds = new SimpleBooleanProperty();
    private final ObjectProperty<EDateFormat> dateFormat = new SimpleObjectProperty<>(EDateFormat.Format1);
    private final ObjectProperty<ETimeFormat> timeFormat = new SimpleObjectProperty<>(ETimeFormat.Format1);
    private final ObjectProperty<EHeight> heightUnit = new SimpleObjectProperty<>(EHeight.cm);
    private final ObjectProperty<EWeight> weightUnit = new SimpleObjectProperty<>(EWeight.kg);
    private final BooleanProperty showChartLegend = new SimpleBooleanProperty(true);
    private final ObjectProperty<ESTTrendChartScale> stTrendChartScale = new SimpleObjectProperty<>(ESTTrendChartScale._5);
    private final ObjectProperty<EExerciseSummaryChartScale> summaryChartScale = new SimpleObjectProperty<>(EExerciseSummaryChartScale._250);
    private final ObjectProperty<EWaveWidgetAmplitude> amplitude = new SimpleObjectProperty<>(EWaveWidgetAmplitude._10_mm_per_mV);
    private final ObjectProperty<EWaveWidgetSpeed> speed = new SimpleObjectProperty<>(EWaveWidgetSpeed._25_mm_per_s);

    // Interpretation
    private final ObjectProperty<ETerminationReason> terminationReason = new SimpleObjectProperty<>();
    private final ObjectProperty<EExerciseRecgResult> recgResult = new SimpleObjectProperty<>();
    private final ObjectProperty<EFunctionalCapacity> functionalCapacity = new SimpleObjectProperty<>();
    private final ObjectProperty<EExerciseHrResponse> hrResponse = new SimpleObjectProperty<>();
    private final ObjectProperty<EExerciseBpResponse> bpResponse = new SimpleObjectProperty<>();
    
    // Strings
    private final StringBinding stepNameString;
    private final StringBinding stepIndexNameString;
    private final StringBinding stepTypeNameString;
    private final StringBinding stMaxValueString;
    private final StringBinding stMaxUnitString;
    private final StringBinding stepDurationString;
    private final StringBinding remainingStepDurationString;
    private final StringBinding phaseDurationString;
    private final StringBinding currentBikespeedString;
    private final StringBinding currentSpO2String;
    private final StringBinding targetHRString;
    private final StringBinding currentStepNIBPString;
    private final StringBinding previousStepNIBPString;
    private final StringBinding lactateString;
    private final StringBinding bpXhrString;
    private final StringBinding vebrString;
    private final StringBinding targetMetsString;
    private final StringBinding targetLoadString;
    private final StringBinding metsPercentString;
    private final StringBinding metsPercentOfTargetMetsString;
    private final StringBinding loadPercentString;
    private final StringBinding loadPercentOfTargetLoadString;
    private final StringBinding protocolNameString;
    private final StringBinding testDurationString;
    private final StringBinding workPhaseDurationString;
    private final StringBinding stMaxLeadString;
    private final StringBinding stMinLeadString;
    /**
     * Count of consecutive invalid measurement results; every valid result sets it back to 0. It
     * is only changed on the FX thread, inside addMeasurementResultsToTrend.
     */
    private int badEtmResultCount = 0;

    /**
     * Wires the model to the runner. The clock callback updates the time properties, runner
     * properties are mirrored for the FX thread, and every derived binding is created here, so the
     * bindings refer to the fields initialised above.
     */
    public ExerciseEcgAcquireModel(BooleanProperty recordingOngoing, ExerciseProtocolRunner protocolRunner) {
        // Each runner clock tick calls updateClockTimes, which computes the durations on the
        // tick's thread and publishes them on the FX thread.
        protocolRunner.addClockListener(runner -> updateClockTimes(runner));

        this.protocol = PropertyUtils.toFxThreadProperty(protocolRunner.protocolProperty());
        this.hold = PropertyUtils.toFxThreadProperty(protocolRunner.holdProperty());
        this.pause = PropertyUtils.toFxThreadProperty(protocolRunner.pauseProperty());
        this.initRecovery = PropertyUtils.toFxThreadProperty(protocolRunner.initRecoveryProperty());
        this.fullRecovery = PropertyUtils.toFxThreadProperty(protocolRunner.fullRecoveryProperty());
        this.lastStepReached = PropertyUtils.toFxThreadProperty(protocolRunner.lastStepReachedProperty());
        this.protocolModified = PropertyUtils.toFxThreadProperty(protocolRunner.protocolModifiedProperty());
        this.maxLoad = PropertyUtils.toFxThreadProperty(protocolRunner.maxLoadProperty());
        this.maxSpeed = PropertyUtils.toFxThreadProperty(protocolRunner.maxSpeedProperty());
        this.maxElevation = PropertyUtils.toFxThreadProperty(protocolRunner.maxElevationProperty());

        // The step is reported only while recordingOngoing is true; otherwise the binding yields
        // null, which makes the phase STOPPED and makes all step displays fall back to their
        // placeholders. Both the runner binding and the flag are dependencies, so a change in
        // either one recomputes it.
        this.nonFXCurrentStep.bind(Bindings.createObjectBinding(() -> findCurrentStep(recordingOngoing, protocolRunner), protocolRunner.currentStepBinding(), recordingOngoing));
        this.nonFXCurrentStepType.bind(Bindings.createObjectBinding(() -> findCurrentStepType(recordingOngoing, protocolRunner), protocolRunner.currentStepBinding(), recordingOngoing));
        this.currentStep = PropertyUtils.toFxThreadProperty(nonFXCurrentStep);
        this.currentStepType = PropertyUtils.toFxThreadProperty(nonFXCurrentStepType);

        // One mirrored property per load value type, read by the METs, load, speed and elevation
        // bindings below.
        for (ELoadValueType type : ELoadValueType.values()) {
            loadProperties.put(type, PropertyUtils.toFxThreadProperty(protocolRunner.loadValueProperty(type)));
        }

        // Depends only on currentStep, so a phase change becomes visible only after the FX-thread
        // copy of the step has updated.
        this.exercisePhase = Bindings.createObjectBinding(() -> currentStep.get() != null ? currentStep.get().getPhase() : EExercisePhase.STOPPED, currentStep);

        // METs follow speed and elevation. speedUnit is read inside calculateMets but is not a
        // dependency, so a change of unit takes effect with the next change of speed or elevation.
        currentMets = Bindings.createObjectBinding(() -> calculateMets(loadProperties.get(ELoadValueType.SPEED).get(), loadProperties.get(ELoadValueType.ELEVATION).get()), loadProperties.get(ELoadValueType.SPEED), loadProperties.get(ELoadValueType.ELEVATION));
        // getLoadValue maps a missing load to 0, and the cast truncates, so 149.7 W is reported as
        // 149.
        currentLoad = Bindings.createIntegerBinding(() -> (int) getLoadValue(loadProperties.get(ELoadValueType.WATT).get()), loadProperties.get(ELoadValueType.WATT));
        currentSpeed = Bindings.createDoubleBinding(() -> getLoadValue(loadProperties.get(ELoadValueType.SPEED).get()), loadProperties.get(ELoadValueType.SPEED));
        currentElevation = Bindings.createDoubleBinding(() -> getLoadValue(loadProperties.get(ELoadValueType.ELEVATION).get()), loadProperties.get(ELoadValueType.ELEVATION));
        // Depends only on date of birth and formula; null when the calculator yields no
        // measurement, which targetHRString shows as --.
        targetHeartRate = Bindings.createObjectBinding(this::calculateTargetHeartRate, patientDateOfBirth, hrCalcFormula);
        targetMets = Bindings.createObjectBinding(this::calculateTargetMets, patientHeight, patientWeight, patientGender);
        // The double target load is truncated to an int, so 187.9 becomes 187; null stays null,
        // and the string binding then shows --.
        targetLoad = Bindings.createObjectBinding(() -> {
            final Double tarLoad = calculateTargetLoad();
            return tarLoad == null ? null : tarLoad.intValue();
        }, patientHeight, patientWeight, patientGender, loadCalcFormula);
        // The step slots and step lists are dependencies even though the lambdas read them only
        // indirectly through getEndTimeOfLastStep. Without them, a finished step would not move
        // the time window used to pick the NIBP and lactate events.
        currentStepNIBP = Bindings.createObjectBinding(() -> findCurrentStepNIBP(currentStep.get(), eventList.get()), eventList, currentStep, preStep, warmupStep, loadSteps, recoverSteps);
        previousStepNIBP = Bindings.createObjectBinding(() -> findPreviousStepNIBP(currentStep.get(), eventList.get()), eventList, currentStep, preStep, warmupStep, loadSteps, recoverSteps);
        lastLacatateEvent = Bindings.createObjectBinding(this::findLastLactateOfStep, eventList, currentStep, preStep, warmupStep, loadSteps, recoverSteps);
        // Recomputed when the current-step NIBP event, the heart rate or the chosen unit changes.
        bpXhr = Bindings.createObjectBinding(this::calculateBPxHR, currentStepNIBP, currentHeartRate, hrXbpUnit);
        // The ST lead bindings depend on the J point, their reference map and the manual lead
        // override, which is everything findStLead reads.
        stMaxLead.bind(Bindings.createObjectBinding(() -> findStLead(stMaxReference, stepProvider::getSTMax), jPoint, stMaxReference, selectedStLead));
        stMinLead.bind(Bindings.createObjectBinding(() -> findStLead(stMinReference, stepProvider::getSTMin), jPoint, stMinReference, selectedStLead));
        // The amplitude updates with every new last-10-s measurement set, not only when the
        // reference lead changes.
        stMaxAmplitude.bind(Bindings.createObjectBinding(this::getStMaxAmplitude, stMaxLead, jPoint, last10sMeasurements));
        stepNameString = Bindings.createStringBinding(this::getStepName, currentStep);
        stepIndexNameString = Bindings.createStringBinding(this::getStepIndexName, currentStep, protocol);
        stepTypeNameString = Bindings.createStringBinding(this::getStepTypeName, currentStepType);
        // Step, test and work-phase times are rounded by roundDuration before formatting; the
        // remaining time is already rounded when it is stored.
        stepDurationString = Bindings.createStringBinding(() -> ExerciseDataProvider.formatExerciseTime(roundDuration(stepDuration.getValue())), stepDuration);
        remainingStepDurationString = Bindings.createStringBinding(() -> ExerciseDataProvider.formatExerciseTime(roundedRemainingStepDuration.getValue()), roundedRemainingStepDuration);
        phaseDurationString = Bindings.createStringBinding(this::calculatePhaseDuration, phaseDuration);
        // Bindings.when shows the value's string form when one is present and -- otherwise.
        currentBikespeedString = Bindings.when(currentBikespeed.isNotNull()).then(currentBikespeed.asString()).otherwise(NO_VALUE);
        currentSpO2String = Bindings.when(currentSpO2.isNotNull()).then(currentSpO2.asString()).otherwise(NO_VALUE);
        targetHRString = Bindings.when(targetHeartRate.isNotNull()).then(targetHeartRate.asString()).otherwise(NO_VALUE);
        currentStepNIBPString = Bindings.createStringBinding(() -> getBloodPressureValue(currentStepNIBP.get()), currentStepNIBP);
        lactateString = Bindings.createStringBinding(() -> getLactateValue(lastLacatateEvent.get()), lastLacatateEvent);
        previousStepNIBPString = Bindings.createStringBinding(() -> getBloodPressureValue(previousStepNIBP.get()), previousStepNIBP);
        bpXhrString = Bindings.createStringBinding(this::getBloodPressureTimesHeartRate, bpXhr);
        vebrString = Bindings.createStringBinding(this::getVebrString, vebr);
        // The format always prints one decimal, for example 8.0 rather than 8.
        targetMetsString = Bindings.when(targetMets.isNotNull()).then(Bindings.format("%#.1f", targetMets)).otherwise(NO_VALUE);
        targetLoadString = Bindings.when(targetLoad.isNotNull()).then(Bindings.format("%d", targetLoad)).otherwise(NO_VALUE);
        metsPercentString = Bindings.createStringBinding(this::getCurrentMetsInPercentOfTargetMets, currentMets, targetMets);
        // Combines the percentage and the target into one translated text. It depends on the two
        // string bindings, so it follows every change of the numbers beneath them.
        metsPercentOfTargetMetsString = Bindings.createStringBinding(() -> I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.PercentOfTargetValue", metsPercentString.get(), targetMetsString.get()), metsPercentString, targetMetsString);
        loadPercentString = Bindings.createStringBinding(this::getCurrentLoadInPercentOfTargetLoad, currentLoad, targetLoad);
        loadPercentOfTargetLoadString = Bindings.createStringBinding(() -> I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.PercentOfTargetValue", loadPercentString.get(), targetLoadString.get()), loadPercentString, targetLoadString);
        // The protocol name gets * appended while the runner reports the protocol as modified.
        protocolNameString = Bindings.createStringBinding(this::getProtocolName, protocol, protocolModified);
        testDurationString = Bindings.createStringBinding(() -> ExerciseDataProvider.formatExerciseTime(roundDuration(testDuration.getValue())), testDuration);
        workPhaseDurationString = Bindings.createStringBinding(() -> ExerciseDataProvider.formatExerciseTime(roundDuration(workPhaseDuration.getValue())), workPhaseDuration);
        stMaxLeadString = Bindings.createStringBinding(this::getStMaxLeadString, stMaxLead, jPoint);
        stMinLeadString = Bindings.createStringBinding(this::getStMinLeadString, stMinLead, jPoint);
        stMaxValueString = Bindings.createStringBinding(this::getStMaxValue, stMaxAmplitude);
        // The unit text depends on stMaxLeadString rather than on the lead itself, so it changes
        // when either the lead or the J point changes.
        stMaxUnitString = Bindings.createStringBinding(this::getStMaxUnit, stMaxLeadString);

        // interpretation editor
        interpretationModel = new InterpretationEditorModel();
        // The recording can be edited in the interpretation editor only during recovery steps; it
        // stops being editable when the step type changes or the recording stops.
        interpretationModel.recordingEditableProperty().bind(currentStepType.isEqualTo(EExerciseStepType.Recover));
        // Placeholder formatting follows this model's display settings through one-way bindings,
        // so those settings have to be changed here; setting the bound properties on
        // placeholderSupport directly would fail.
        placeholderSupport.displaySecondsProperty().bind(displaySeconds);
        placeholderSupport.dateFormatProperty().bind(dateFormat);
        placeholderSupport.timeFormatProperty().bind(timeFormat);
        placeholderSupport.heightUnitProperty().bind(heightUnit);
        placeholderSupport.weightUnitProperty().bind(weightUnit);
    }

    /**
     * Only affects sinks created afterwards. An existing sink is kept until its metadata changes
     * or it is reset.
     */
    public void setRhythmSampleSinkFactory(Function<SignalMetaData2D, ISampleSink> rhythmSampleSinkFactory) {
        this.rhythmSampleSinkFactory = rhythmSampleSinkFactory;
    }

    public IInterpretationEditorModel getInterpretationEditorModel() {
        return interpretationModel;
    }

    public ObjectProperty<EGender> patientGenderProperty() {
        return patientGender;
    }

    public ObjectProperty<EEthnicity> patientEthnicityProperty() {
        return patientEthnicity;
    }

    public ObjectProperty<ETargetHRCalculationFormula> targetHRCalculationFormulaProperty() {
        return hrCalcFormula;
    }

    public ObjectProperty<ETargetLoadCalculationFormula> targetLoadCalculationFormulaProperty() {
        return loadCalcFormula;
    }

    public ObjectProperty<EMaxLoadType> maxLoadTypeProperty() {
        return maxLoadType;
    }

    public ObjectProperty<Integer> maxLoadTimeProperty() {
        return maxLoadTime;
    }

    public StringProperty patientIdProperty() {
        return patientId;
    }

    public StringProperty patientFirstnameProperty() {
        return patientFirstname;
    }

    public StringProperty patientLastnameProperty() {
        return patientLastname;
    }

    public ObjectProperty<LocalDate> patientDateOfBirthProperty() {
        return patientDateOfBirth;
    }

    public ObjectProperty<Integer> patientHeightProperty() {
        return patientHeight;
    }

    public ObjectProperty<Integer> patientWeightProperty() {
        return patientWeight;
    }

    public StringProperty orderIdProperty() {
        return orderId;
    }

    public StringProperty orderProtocolProperty() {
        return orderProtocol;
    }

    public StringProperty orderingProviderProperty() {
        return orderingProvider;
    }

    public StringProperty studyIdProperty() {
        return studyId;
    }

    public StringProperty studyDescriptionProperty() {
        return studyDescription;
    }

    public ObjectProperty<EExerciseType> exerciseTypeProperty() {
        return exerciseType;
    }

    public ReadOnlyObjectProperty<IExerciseProtocol> protocolProperty() {
        return protocol;
    }

    public ObjectBinding<EExercisePhase> exercisePhaseProperty() {
        return exercisePhase;
    }

    public ReadOnlyIntegerProperty referenceTimeProperty() {
        return referenceTime;
    }

    public ReadOnlyObjectProperty<IImmutableSampleList2D> referenceRhythmProperty() {
        return referenceRhythm;
    }

    public ReadOnlyObjectProperty<IImmutableSampleList2D> referenceAverageProperty() {
        return referenceAverage;
    }

    public ReadOnlyObjectProperty<IImmutableMeasurementSet> referenceMeasurementsProperty() {
        return referenceMeasurements;
    }

    public ReadOnlyObjectProperty<IImmutableMeasurementSet> temporaryGlobalMeasurementsProperty() {
        return temporaryGlobalMeasurements;
    }

    public ReadOnlyObjectProperty<IImmutableSampleList2D> last10sRhythmProperty() {
        return last10sRhythm;
    }

    public ReadOnlyObjectProperty<IImmutableSampleList2D> last10sAverageProperty() {
        return last10sAverage;
    }

    public ReadOnlyObjectProperty<IImmutableMeasurementSet> last10sMeasurementsProperty() {
        return last10sMeasurements;
    }

    /**
     * Return the recorded rhythm ECG data and reset the buffer.
     */
    public IImmutableSampleList2D getAndResetRhythmEcgData() {
        // Takes the write lock so that no rhythm block is pushed while the sink is being closed.
        // The sink reference is cleared in finally, so even if close fails, the next
        // addDataToSampleList starts a fresh sink.
        long writeLock = bufferLock.writeLock();
        try {
            return rhythmEcgDataSink.close();
        } finally {
            rhythmEcgDataSink = null;
            bufferLock.unlock(writeLock);
        }
    }

    public ObjectProperty<ExerciseAcquireStep> preStepProperty() {
        return preStep;
    }

    public ObjectProperty<ExerciseAcquireStep> warmupStepProperty() {
        return warmupStep;
    }

    public ObservableList<ExerciseAcquireStep> getLoadSteps() {
        return loadSteps;
    }

    public ObservableList<ExerciseAcquireStep> getRecoverSteps() {
        return recoverSteps;
    }

    public ReadOnlyObjectProperty<Duration> testDurationProperty() {
        return testDuration;
    }

    public ReadOnlyObjectProperty<Duration> phaseDurationProperty() {
        return phaseDuration;
    }

    public ReadOnlyObjectProperty<Duration> stepDurationProperty() {
        return stepDuration;
    }

    public ReadOnlyObjectProperty<Duration> plannedPhaseDurationProperty() {
        return plannedPhaseDuration;
    }

    public ReadOnlyObjectProperty<Duration> plannedStepDurationProperty() {
        return plannedStepDuration;
    }

    public ReadOnlyBooleanProperty holdProperty() {
        return hold;
    }

    public ReadOnlyBooleanProperty pauseProperty() {
        return pause;
    }

    public ReadOnlyBooleanProperty initRecoveryProperty() {
        return initRecovery;
    }

    public ReadOnlyBooleanProperty fullRecoveryProperty() {
        return fullRecovery;
    }

    public ReadOnlyBooleanProperty lastStepReachedProperty() {
        return lastStepReached;
    }

    public ReadOnlyBooleanProperty protocolModifiedProperty() {
        return protocolModified;
    }

    public ReadOnlyObjectProperty<ExerciseProtocolStep> currentStepProperty() {
        return currentStep;
    }

    public ReadOnlyObjectProperty<EExerciseStepType> currentStepTypeProperty() {
        return currentStepType;
    }

    public ReadOnlyObjectProperty<LoadValue> loadValueProperty(ELoadValueType valueType) {
        return loadProperties.get(valueType);
    }

    public ReadOnlyObjectProperty<Integer> currentHeartRateProperty() {
        return currentHeartRate;
    }

    public ReadOnlyObjectProperty<Integer> currentBikespeedProperty() {
        return currentBikespeed;
    }

    public ReadOnlyObjectProperty<Integer> currentSpO2() {
        return currentSpO2;
    }

    public ObjectBinding<Integer> targetHeartRateBinding() {
        return targetHeartRate;
    }

    public ObjectBinding<Double> currentMetsBinding() {
        return currentMets;
    }

    public ObjectBinding<Double> targetMetsBinding() {
        return targetMets;
    }

    public IntegerBinding currentLoadBinding() {
        return currentLoad;
    }

    public DoubleBinding currentSpeedBinding() {
        return currentSpeed;
    }

    public DoubleBinding currentElevationBinding() {
        return currentElevation;
    }

    public ReadOnlyIntegerProperty maxLoadProperty() {
        return maxLoad;
    }

    public ReadOnlyIntegerProperty maxSpeedProperty() {
        return maxSpeed;
    }

    public ReadOnlyIntegerProperty maxElevationProperty() {
        return maxElevation;
    }

    public ObjectBinding<Integer> targetLoadBinding() {
        return targetLoad;
    }

    public ObjectProperty<EJPoint> jPointProperty() {
        return jPoint;
    }

    public ObjectProperty<Integer> vebrProperty() {
        return vebr;
    }

    /**
     * Copy-on-write: clones the current list, adds the event and publishes an immutable copy.
     * synchronized stops two concurrent callers from cloning the same list, which would lose one
     * of the events; the property itself is set on the calling thread.
     */
    public synchronized void addEvent(Event event) {
        IMutableEventList mutableEvents = eventList.get().cloneMutable();
        mutableEvents.add(event);
        eventList.set(mutableEvents.cloneImmutable());
    }

    public ReadOnlyObjectProperty<IEventList> eventListProperty() {
        return eventList;
    }

    public StringBinding stepNameStringBinding() {
        return stepNameString;
    }

    public StringBinding stepIndexNameStringBinding() {
        return stepIndexNameString;
    }

    public StringBinding stepTypeNameStringBinding() {
        return stepTypeNameString;
    }

    public StringBinding stMaxUnitStringBinding() {
        return stMaxUnitString;
    }

    public StringBinding stMaxValueStringBinding() {
        return stMaxValueString;
    }

    public StringBinding stepDurationStringBinding() {
        return stepDurationString;
    }

    public StringBinding remainingStepDurationStringBinding() {
        return remainingStepDurationString;
    }

    public StringBinding phaseDurationStringBinding() {
        return phaseDurationString;
    }

    public StringBinding currentBikespeedStringBinding() {
        return currentBikespeedString;
    }

    public StringBinding currentSpO2StringBinding() {
        return currentSpO2String;
    }

    public StringBinding targetHRStringBinding() {
        return targetHRString;
    }

    public StringBinding currentStepNIBPStringBinding() {
        return currentStepNIBPString;
    }

    public StringBinding previousStepNIBPStringBinding() {
        return previousStepNIBPString;
    }

    public StringBinding lactateString() {
        return lactateString;
    }

    public StringBinding bpXhrStringBinding() {
        return bpXhrString;
    }

    public StringBinding vebrStringBinding() {
        return vebrString;
    }

    public StringBinding targetMetsStringBinding() {
        return targetMetsString;
    }

    public StringBinding targetLoadStringBinding() {
        return targetLoadString;
    }

    public StringBinding metsPercentStringBinding() {
        return metsPercentString;
    }

    public StringBinding loadPercentStringBinding() {
        return loadPercentString;
    }

    public StringBinding metsPercentOfTargetMetsStringBinding() {
        return metsPercentOfTargetMetsString;
    }

    public StringBinding loadPercentOfTargetLoadStringBinding() {
        return loadPercentOfTargetLoadString;
    }

    public StringBinding protocolNameStringBinding() {
        return protocolNameString;
    }

    public StringBinding testDurationStringBinding() {
        return testDurationString;
    }

    public StringBinding workPhaseDurationStringBinding() {
        return workPhaseDurationString;
    }

    public StringBinding stMaxLeadStringBinding() {
        return stMaxLeadString;
    }

    public StringBinding stMinLeadStringBinding() {
        return stMinLeadString;
    }

    public ObjectProperty<ELeadOrder> leadOrderProperty() {
        return leadOrder;
    }

    // user settings
    public ObjectProperty<EHRxBPUnit> hrXbpUnitProperty() {
        return hrXbpUnit;
    }

    public ObjectProperty<ESpeed> speedUnitProperty() {
        return speedUnit;
    }

    public BooleanProperty displaySecondsProperty() {
        return displaySeconds;
    }

    public ObjectProperty<EDateFormat> dateFormatProperty() {
        return dateFormat;
    }

    public ObjectProperty<ETimeFormat> timeFormatProperty() {
        return timeFormat;
    }

    public ObjectProperty<EHeight> heightUnitProperty() {
        return heightUnit;
    }

    public ObjectProperty<EWeight> weightUnitProperty() {
        return weightUnit;
    }

    public ObjectProperty<EWaveWidgetAmplitude> amplitudeProperty() {
        return amplitude;
    }

    public ObjectProperty<EWaveWidgetSpeed> speedProperty() {
        return speed;
    }

    public BooleanProperty showChartLegendProperty() {
        return this.showChartLegend;
    }

    public ObjectProperty<ESTTrendChartScale> stTrendChartScaleProperty() {
        return stTrendChartScale;
    }

    public ObjectProperty<EExerciseSummaryChartScale> summaryChartScaleProperty() {
        return summaryChartScale;
    }

    /**
     * return reference map, can be used for removing
     */
    public ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> getStMaxReference() {
        return stMaxReference;
    }

    /**
     * return reference map, can be used for removing
     */
    public ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> getStMinReference() {
        return stMinReference;
    }

    /**
     * @return the measurement trend for information purposes like amplitudes
     * and slopes. Hr is trended in a separate sample list.
     */
    public ObjectProperty<IObservableSampleList2D> etmTrendProperty() {
        return etmTrend;
    }

    /**
     * @return the HR trend
     */
    public ObjectProperty<IObservableSampleList2D> hrTrendProperty() {
        return hrTrend;
    }

    public ObjectProperty<IObservableSampleList2D> ergoTrendProperty() {
        return ergoTrend;
    }

    /**
     * Returns a read-only copy, so the caller's snapshot does not change as new bike-speed samples
     * arrive; null before the first sample and after reset.
     */
    public IImmutableSampleList2D getBikespeedTrend() {
        return bikespeedTrend == null ? null : bikespeedTrend.cloneReadOnly();
    }

    public IImmutableSampleList2D getSpo2Trend() {
        return spo2Trend == null ? null : spo2Trend.cloneReadOnly();
    }

    public ObjectBinding<NIBPEvent> currentStepNIBPBinding() {
        return currentStepNIBP;
    }

    public ObjectBinding<NIBPEvent> previousStepNIBPBinding() {
        return previousStepNIBP;
    }

    public ObjectBinding<LactateEvent> lastLacatateEventBinding() {
        return lastLacatateEvent;
    }

    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    public ObjectProperty<ELeadConfiguration> leadConfigurationProperty() {
        return leadConfig;
    }

    public ReadOnlyObjectProperty<ISignal> stMaxLeadProperty() {
        return stMaxLead;
    }

    public ReadOnlyObjectProperty<ISignal> stMinLeadProperty() {
        return stMinLead;
    }

    /**
     * Set to a lead other than {@link ISignal#UNDEFINED} to always use that
     * lead for the ST values.
     */
    public ObjectProperty<ISignal> selectedStLeadProperty() {
        return selectedStLead;
    }

    public ObjectProperty<ETerminationReason> terminationReasonProperty() {
        return terminationReason;
    }

    public ObjectProperty<EExerciseRecgResult> recgResultProperty() {
        return recgResult;
    }

    public ObjectProperty<EFunctionalCapacity> functionalCapacityProperty() {
        return functionalCapacity;
    }

    public ObjectProperty<EExerciseHrResponse> hrResponseProperty() {
        return hrResponse;
    }

    public ObjectProperty<EExerciseBpResponse> bpResponseProperty() {
        return bpResponse;
    }

    /**
     * Converts the amplitude to hundred-micro units and rounds it half-up to one decimal, so 1.25
     * becomes 1.3 and 1.24 becomes 1.2. Without an amplitude, the -- placeholder is passed to the
     * translated text instead.
     */
    private String getStMaxValue() {
        Measurement measurement = stMaxAmplitude.get();

        String stAmpl = NO_VALUE;
        if (measurement != null) {
            BigDecimal factor = measurement.getFactor().convertToResolution(EResolution.HUNDRED_MICRO, new BigDecimal(measurement.getValue()));
            stAmpl = factor.setScale(1, RoundingMode.HALF_UP).toPlainString();
        }
        return I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.STValue.Text", stAmpl);
    }

    /**
     * Inserts the lead-and-J-point text into the translated unit string.
     */
    private String getStMaxUnit() {
        return I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.STValue.Unit", stMaxLeadString.get());
    }

    /**
     * A null step type means that no step is running; it is shown as a translated stopped text.
     */
    private String getStepTypeName() {
        EExerciseStepType stepType = currentStepType.getValue();
        if (stepType == null) {
            return I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.Stopped");
        } else {
            return EnumTranslator.translate(stepType);
        }
    }

    /**
     * Formats the translated step type followed by the step's index within its phase, for example
     * the type name followed by 2 for the second step of that phase.
     */
    private String getStepName() {
        ExerciseProtocolStep step = currentStep.getValue();
        if (step == null) {
            return NO_VALUE;
        }
        return String.format("%s %d", EnumTranslator.translate(step.getStepType()), step.getStepIdxInPhase());
    }

    /**
     * Counts the protocol steps that share the current step's phase. When that count is exactly 1,
     * the index is hidden by returning null; otherwise the translated index text is returned.
     */
    private String getStepIndexName() {
        final ExerciseProtocolStep step = currentStep.get();
        IExerciseProtocol ep = protocol.get();
        if (step == null) {
            return null;
        }

        int stepsInPhase = 0;
        for (int stepIdx = 0; stepIdx < ep.getStepCount(); stepIdx++) {
            if (ep.getStep(stepIdx).getPhase() == step.getPhase()) {
                stepsInPhase++;
            }
        }

        // display only if more than 1 step in a phase exist
        if (stepsInPhase == 1) {
            return null;
        } else {
            return I18N.translate(ExerciseEcgAcquireModel.class, "ExerciseEcgAcquireModel.StepWithIndex.Text", step.getStepIdxInPhase());
        }
    }

    /**
     * Rounds to whole seconds with the cut at 750 ms instead of 500. For example, 12,750 ms
     * becomes 13,000 ms, and 12,749 ms becomes 12,000 ms. A null duration counts as zero. The
     * remaining-time and phase-time calculations use the same rounding, so the displayed clocks
     * change together.
     */
    @Nonnull
    private Duration roundDuration(@Nullable Duration duration) {
        if (duration == null) {
            return Duration.ZERO;
        }
        long roundingMillis = duration.toMillis() % 1000;
        if (roundingMillis >= 750) {
            return duration.plusMillis(1000 - roundingMillis);
        } else {
            return duration.minusMillis(roundingMillis);
        }
    }

    /**
     * Builds the systolic/diastolic text; a side whose value is 9999 or -1 shows err. For example,
     * systolic 9999 with diastolic 80 gives err/80, and a missing event gives --/--.
     */
    private String getBloodPressureValue(NIBPEvent event) {
        if (event == null) {
            return NO_VALUE + '/' + NO_VALUE;
        }
        final StringBuilder display = new StringBuilder();
        display.append(event.getSystolic() == 9999 || event.getSystolic() == -1 ? "err" : event.getSystolic());
        display.append('/');
        display.append(event.getDiastolic() == 9999 || event.getDiastolic() == -1 ? "err" : event.getDiastolic());
        return display.toString();
    }

    /**
     * A missing event, or a raw lactate value of -1, shows --; otherwise the converted value is
     * rounded half-up to one decimal.
     */
    private String getLactateValue(LactateEvent event) {
        if (event == null || event.getLactateMeasurement() == -1) {
            return NO_VALUE;
        }
        return event.getConvertedLactateMeasurement().setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Rounds the product half-up to a whole number, so 18000.5 becomes 18001.
     */
    private String getBloodPressureTimesHeartRate() {
        if (bpXhr.get() == null) {
            return NO_VALUE;
        }
        return BigDecimal.valueOf(bpXhr.get()).setScale(0, RoundingMode.HALF_UP).toPlainString();
    }

    private String getVebrString() {
        if (vebr.get() == null) {
            return NO_VALUE;
        }
        return String.valueOf(vebr.get());
    }

    /**
     * Both METs values must be present, and the ratio is truncated: 7.48 of 10.0 METs gives 74.8,
     * shown as 74.
     */
    private String getCurrentMetsInPercentOfTargetMets() {
        if (currentMets.get() == null || targetMets.get() == null) {
            return NO_VALUE;
        }
        return String.valueOf((int) (100 * currentMets.get() / targetMets.get()));
    }

    /**
     * Integer arithmetic truncates, so a load of 133 W against a target of 200 W gives 13300 / 200
     * = 66. currentLoad always has a value because getLoadValue maps a missing load to 0, so only
     * the target is checked.
     */
    private String getCurrentLoadInPercentOfTargetLoad() {
        if (targetLoad.get() == null) {
            return NO_VALUE;
        }
        return String.valueOf(100 * currentLoad.get() / targetLoad.get());
    }

    /**
     * A missing protocol shows --, which is still followed by * when the runner reports a
     * modification.
     */
    private String getProtocolName() {
        String protocolName = protocol.getValue() == null ? NO_VALUE : protocol.getValue().getProtocolName();
        if (protocolModified.get()) {
            protocolName += "*";
        }
        return protocolName;
    }

    /**
     * Produces the text lead @ J point, with -- in place of the lead when no ST-max lead is known.
     */
    private String getStMaxLeadString() {
        return (stMaxLead.get() == ISignal.UNDEFINED ? NO_VALUE : stMaxLead.get().getDisplayName()) + " @ " + EnumTranslator.translate(jPoint.get());
    }

    private String getStMinLeadString() {
        return (stMinLead.get() == ISignal.UNDEFINED ? NO_VALUE : stMinLead.get().getDisplayName()) + " @ " + EnumTranslator.translate(jPoint.get());
    }

    /**
     * Every interpretation-editor method from here on forwards unchanged to interpretationModel,
     * so this class keeps no interpretation state of its own apart from the binding set in the
     * constructor.
     */
    @Override
    public BooleanProperty automaticInterpretationEnabledProperty() {
        return interpretationModel.automaticInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty editInterpretationEnabledProperty() {
        return interpretationModel.editInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty validateInterpretationEnabledProperty() {
        return interpretationModel.validateInterpretationEnabledProperty();
    }

    @Override
    public BooleanProperty revalidateInterpretationEnabledProperty() {
        return interpretationModel.revalidateInterpretationEnabledProperty();
    }

    @Override
    public ObservableList<Interpretation> getInterpretations() {
        return interpretationModel.getInterpretations();
    }

    @Override
    public ObjectProperty<Interpretation> editedInterpretationProperty() {
        return interpretationModel.editedInterpretationProperty();
    }

    @Override
    public BooleanProperty recordingEditableProperty() {
        return interpretationModel.recordingEditableProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> latestInterpretationProperty() {
        return interpretationModel.latestInterpretationProperty();
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> activeInterpretationProperty() {
        return interpretationModel.activeInterpretationProperty();
    }

    @Override
    public ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty() {
        return interpretationModel.categoryOfActiveInterpretationProperty();
    }

    @Override
    public ReadOnlyStringProperty counterProperty() {
        return interpretationModel.counterProperty();
    }

    @Override
    public ReadOnlyStringProperty headerProperty() {
        return interpretationModel.headerProperty();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> describedByProperty() {
        return interpretationModel.describedByProperty();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> validatedByProperty() {
        return interpretationModel.validatedByProperty();
    }

    @Override
    public BooleanExpression interpretationValidatableBinding() {
        return interpretationModel.interpretationValidatableBinding();
    }

    @Override
    public BooleanExpression interpretationEditableBinding() {
        return interpretationModel.interpretationEditableBinding();
    }

    @Override
    public BooleanExpression isNewestInterpretation() {
        return interpretationModel.isNewestInterpretation();
    }

    @Override
    public BooleanExpression isOldestInterpretation() {
        return interpretationModel.isOldestInterpretation();
    }

    @Override
    public void selectNewerInterpretation() {
        interpretationModel.selectNewerInterpretation();
    }

    @Override
    public void selectOlderInterpretation() {
        interpretationModel.selectOlderInterpretation();
    }

    @Override
    public void duplicateNewestInterpretationIfNecessary(String currentText, Set<TextBlockRef> textBlockRefs) {
        interpretationModel.duplicateNewestInterpretationIfNecessary(currentText, textBlockRefs);
    }

    @Override
    public void validateNewestInterpretation() {
        interpretationModel.validateNewestInterpretation();
    }

    @Override
    public void addInterpretation(Interpretation newInterpretation) {
        interpretationModel.addInterpretation(newInterpretation);
    }

    @Override
    public void switchToManual() {
        interpretationModel.switchToManual();
    }

    @Override
    public void fillModelWithInterpretationData(Recording recording) {
        interpretationModel.fillModelWithInterpretationData(recording);
    }

    @Override
    public Recording fillInterpretationDataWithModel(Recording recording) {
        return interpretationModel.fillInterpretationDataWithModel(recording);
    }

    @Override
    public void updateInterpretationCategory() {
        interpretationModel.updateInterpretationCategory();
    }

    @Override
    public BooleanExpression dirtyBinding() {
        return interpretationModel.dirtyBinding();
    }

    @Override
    public boolean isDirty(Property<?> property) {
        return interpretationModel.isDirty(property);
    }

    @Override
    public void revertChanges() {
        interpretationModel.revertChanges();
    }

    /**
     * Writes the rhythm block into the current sink while holding the write lock. A change of
     * metadata, such as a different sampling frequency, filter or signal set, discards the data
     * buffered so far and starts a new sink from the factory, so a sink only ever holds blocks
     * with the same metadata.
     */
    void addDataToSampleList(ISampleList2D samples) {
        long writeLock = bufferLock.writeLock();
        try {
            if (rhythmEcgDataSink == null || !Objects.equals(rhythmEcgDataSink.getMetaData(), samples.getMetaData())) {
                if (rhythmEcgDataSink != null) {
                    rhythmEcgDataSink.closeAndDiscard();
                }
                rhythmEcgDataSink = rhythmSampleSinkFactory.apply(samples.getMetaData());
            }

            rhythmEcgDataSink.pushData(samples);
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Sizes the default in-memory sink with ten seconds of samples at the block's sampling
     * frequency. The cast truncates the frequency before multiplying, so 500 Hz gives 5000 and 0.5
     * Hz gives 0.
     */
    ISampleSink createInMemorySampleSink(SignalMetaData2D metaData) {
        final int samplesFor10Seconds = (int) metaData.getSamplingFrequency().getHertz() * 10;
        return new InMemorySampleSink(metaData, samplesFor10Seconds);
    }

    /**
     * Schedule this task in the FX thread.
     */
    void updateCurrentHeartRate(ISampleList2D hrSamples) {
        // Reads the last HR value of the block and converts it to whole units on the calling
        // thread. Only the property update is posted to the FX thread, so the lambda captures a
        // final local value.
        final int lastHRSample = hrSamples.getValue(hrSamples.getSampleCount() - 1, hrSamples.getMetaData().getSignalIdx(ENumericSignal.HR));
        int value = (int) hrSamples.getMetaData().getResolution().convertDoubleToResolution(lastHRSample, Resolution.ONE);
        Platform.runLater(() -> currentHeartRate.set(value));
    }

    /**
     * Keeps one observable list for the ergometer signals. When the metadata differs, a new list
     * is created and published through ergoTrend, and the earlier ergo samples are dropped. Here
     * the frequency is multiplied before truncation, so 0.5 Hz gives 5.
     */
    void addDataToErgoTrends(ISampleList2D ergoSamples) {
        long writeLock = bufferLock.writeLock();
        try {
            IObservableSampleList2D sampleList = ergoTrend.get();
            if (sampleList == null || !Objects.equals(sampleList.getMetaData(), ergoSamples.getMetaData())) {
                int samplesFor10Seconds = (int) (ergoSamples.getMetaData().getSamplingFrequency().getHertz() * 10.0);
                sampleList = new ObservableSampleList2D(MutableSampleArray2D.createEmptyArray(ergoSamples.getMetaData(), samplesFor10Seconds));
                ergoTrend.set(sampleList);
            }

            sampleList.add(ergoSamples);
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Update bikespeed trend.
     *
     * @param bikespeedSamples bikespeed samples.
     */
    void addDataToBikespeedTrend(ISampleList2D bikespeedSamples) {
        long writeLock = bufferLock.writeLock();
        try {
            // A metadata change replaces the buffer and drops the earlier bike-speed samples.
            if (bikespeedTrend == null || !Objects.equals(bikespeedTrend.getMetaData(), bikespeedSamples.getMetaData())) {
                int samplesFor10Seconds = (int) (bikespeedSamples.getMetaData().getSamplingFrequency().getHertz() * 10.0);
                bikespeedTrend = MutableSampleArray2D.createEmptyArray(bikespeedSamples.getMetaData(), samplesFor10Seconds);
            }

            bikespeedTrend.add(bikespeedSamples);
            // Only the last sample of the block drives the displayed value. When its state is not
            // OK, the display is cleared to null instead of keeping the old value. The trend's
            // resolution matches the block's, because differing metadata would have replaced the
            // trend.
            int sampleIdx = bikespeedSamples.getSampleCount() - 1;
            int signalIdx = bikespeedSamples.getMetaData().getSignalIdx(ENumericSignal.ERGO_BIKESPEED);
            if (Sample.isStateOK(bikespeedSamples.getState(sampleIdx, signalIdx))) {
                int lastBikespeedSample = bikespeedSamples.getValue(sampleIdx, signalIdx);
                int value = (int) bikespeedTrend.getMetaData().getResolution().convertDoubleToResolution(lastBikespeedSample, Resolution.ONE);
                Platform.runLater(() -> currentBikespeed.set(value));
            } else {
                Platform.runLater(() -> currentBikespeed.set(null));
            }
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Update SpO2 trend.
     *
     * @param spo2Samples spo2 samples.
     */
    void addDataToSpO2Trend(ISampleList2D spo2Samples) {
        long writeLock = bufferLock.writeLock();
        try {
            // As for bike speed, a metadata change replaces the SpO2 buffer and drops the earlier
            // samples.
            if (spo2Trend == null || !Objects.equals(spo2Trend.getMetaData(), spo2Samples.getMetaData())) {
                int samplesFor10Seconds = (int) (spo2Samples.getMetaData().getSamplingFrequency().getHertz() * 10.0);
                spo2Trend = MutableSampleArray2D.createEmptyArray(spo2Samples.getMetaData(), samplesFor10Seconds);
            }

            spo2Trend.add(spo2Samples);
            // The displayed SpO2 comes from the block's last sample only, and a sample whose state
            // is not OK clears it; this overwrites any value set by addManualSpO2.
            int sampleIdx = spo2Samples.getSampleCount() - 1;
            int signalIdx = spo2Samples.getMetaData().getSignalIdx(ENumericSignal.SPO2_1);
            if (Sample.isStateOK(spo2Samples.getState(sampleIdx, signalIdx))) {
                int lastSpo2Sample = spo2Samples.getValue(sampleIdx, signalIdx);
                int value = (int) spo2Trend.getMetaData().getResolution().convertDoubleToResolution(lastSpo2Sample, Resolution.ONE);
                Platform.runLater(() -> currentSpO2.set(value));
            } else {
                Platform.runLater(() -> currentSpO2.set(null));
            }
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Measurement results can arrive on any thread. Off the FX thread, the call re-posts itself
     * with Platform.runLater and returns, so everything after this check runs on the FX thread in
     * the order the results arrived.
     */
    void addMeasurementResultsToTrend(ExerciseMeasurementResult measurements) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> {
                addMeasurementResultsToTrend(measurements);
            });
            return;
        }
        // The trends get a sample for every result, valid or not, so their time axis advances even
        // when the analysis fails.
        addETMMeasurementsToTrend(measurements);

        // the reference follows the PRE phase; outside of it only the first
        // valid result becomes the reference
        if (measurements.isValid() && (exercisePhase.get() == EExercisePhase.PRE || referenceRhythm.get() == null)) {
            referenceTime.set(measurements.getReferenceTime());
            referenceRhythm.set(measurements.getReferenceWave());
            referenceAverage.set(measurements.getReferenceAverage());
            referenceMeasurements.set(measurements.getReferenceMeasurements());
        }
        // after more than ETM_BAD_COUNTER invalid results in a row the rhythm
        // and average are shown with empty measurements
        if (measurements.isValid()) {
            badEtmResultCount = 0;
        } else {
            badEtmResultCount++;
        }
        // Example: after valid, invalid, invalid, invalid, the last valid snapshot is still shown.
        // A fourth invalid result in a row makes the count 4; from then on each invalid result's
        // rhythm and average are shown with an empty measurement set. With one to three invalid
        // results in a row, the last-10-s snapshot stays unchanged.
        if (badEtmResultCount > ETM_BAD_COUNTER) {
            last10sRhythm.set(measurements.getRhythmSamples());
            last10sAverage.set(measurements.getAverageBeat());
            last10sMeasurements.set(new MutableMeasurementSet().cloneReadOnly());
        } else if (measurements.isValid()) {
            last10sRhythm.set(measurements.getRhythmSamples());
            last10sAverage.set(measurements.getAverageBeat());
            last10sMeasurements.set(measurements.getMeasurements());
        }
        // ST-max references are tracked only while the current step is in the work or recovery
        // phase; ST-min references are tracked in every phase.
        updateSTReference(measurements, stMaxReference, stepProvider::getSTMax, EExercisePhase.WORK, EExercisePhase.RECOVERY);
        updateSTReference(measurements, stMinReference, stepProvider::getSTMin, EExercisePhase.values());
    }

    /**
     * Requires the FX thread because it reads and changes the FX-side step lists and properties.
     * The finished step is added first, so the global measurements are computed with it included.
     * SpO2 is then cleared so that a value from this step is not stored with the next step unless
     * a new reading arrives.
     */
    void onStepFinished(ch.schiller.commons.Pair<ExerciseProtocolStep, Duration> stepInfo) {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("onStepFinished() must be called in FX thread");
        }
        LOG.debug("Step {} finished in {}", stepInfo.getKey().getStepType(), stepInfo.getValue());
        
        addStep(stepInfo.getKey(), stepInfo.getValue());
        recomputeTemporaryGlobalMeasurements();
        
        currentSpO2.set(null);
    }

    /**
     * Writes the same property that the SpO2 trend updates, so whichever value is set last is the
     * one used for the next step snapshot.
     */
    public void addManualSpO2(Integer spo2) {
        currentSpO2.set(spo2);
    }

    /**
     * Keeps one reference per J point. For each valid result during a supported phase, the
     * selector picks that point's ST measurement, which is converted to milli resolution and
     * compared with the stored value. A missing entry counts as Integer.MAX_VALUE, so the first
     * value is always stored. Later, an entry is replaced only when the new value is strictly
     * smaller, so an equal value keeps the earlier result.
     */
    private void updateSTReference(ExerciseMeasurementResult measurements, ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> stReference, BiFunction<IImmutableMeasurementSet, EJPoint, Measurement> stFunction, EExercisePhase... supportedPhases) {
        if (currentStep.get() != null && Arrays.asList(supportedPhases).contains(currentStep.get().getPhase())) {
            if (measurements.isValid()) {
                for (EJPoint point : EJPoint.values()) {
                    // InvalidJPoint is skipped, so it never gets a reference entry.
                    if (point != EJPoint.InvalidJPoint) {
                        Measurement meas = stFunction.apply(measurements.getMeasurements(), point);
                        if (meas != null) {
                            BigDecimal currentST = meas.getFactor().convertToResolution(EResolution.MILLI, BigDecimal.valueOf(meas.getValue()));
                            BigDecimal previousST = stReference.get(point) == null ? BigDecimal.valueOf(Integer.MAX_VALUE) : stReference.get(point).getKey();
                            if (currentST.compareTo(previousST) == -1) {
                                // The stored reference keeps the whole result, meaning the rhythm,
                                // the average beat and all measurements, so findStLead can later
                                // look up the lead of the stored ST value.
                                ExerciseReference step = new ExerciseReference(measurements.getRhythmSamples(), measurements.getAverageBeat());
                                step.setMeasurementMap(measurements.getMeasurements());
                                stReference.put(point, new Pair<>(currentST, new Pair<>(measurements.getTime(), step)));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A manual lead other than UNDEFINED always wins. Otherwise the lead is the signal group of
     * the selector's measurement inside the stored reference for the current J point; having no
     * reference or no such measurement gives UNDEFINED.
     */
    private ISignal findStLead(ObservableMap<EJPoint, Pair<BigDecimal, Pair<Integer, ExerciseReference>>> stReference, BiFunction<IImmutableMeasurementSet, EJPoint, Measurement> stFunction) {
        ISignal selectedLead = selectedStLead.get();
        Pair<BigDecimal, Pair<Integer, ExerciseReference>> ref = stReference.get(jPoint.get());
        if (selectedLead != ISignal.UNDEFINED) {
            return selectedLead;
        }
        if (ref == null) {
            return ISignal.UNDEFINED;
        }
        ExerciseReference reference = ref.getValue().getValue();
        Measurement st = stFunction.apply(reference.getMeasurementMap(), jPoint.get());
        if (st == null) {
            return ISignal.UNDEFINED;
        }
        return st.getSignalGroup();
    }

    /**
     * Needs a measurement set, a known lead and a J point other than InvalidJPoint. It looks up
     * the amplitude signal of the J point for the ST-max lead, so the value shown is that lead's
     * current amplitude, not the stored reference value.
     */
    private Measurement getStMaxAmplitude() {
        if (last10sMeasurements.get() != null && stMaxLead.get() != ISignal.UNDEFINED && jPoint.get() != EJPoint.InvalidJPoint) {
            ISignal amplitudeSignal = jPoint.get().getAmplitudeMeasurement().getSignalForLead(stMaxLead.get());
            return last10sMeasurements.get().get(amplitudeSignal);
        }
        return null;
    }

    /**
     * Considers only NIBP events at or after the end of the last finished step, that is, those
     * taken during the running step. The latest event of each source is taken, and getLaterEvent
     * then chooses between manual and device. Validity is not checked here, so an invalid reading
     * can be returned, and it is then shown as err.
     */
    private NIBPEvent findCurrentStepNIBP(ExerciseProtocolStep currentStep, IEventList events) {
        if (events == null || events.isEmpty()) {
            return null;
        }
        final int lastEndTime = getEndTimeOfLastStep();
        // Events exactly at the previous step's end time fall into this window because the
        // comparison is inclusive.
        final List<Event> manuals = events.getEvents(EEventType.MANUAL_NIBP).stream().filter(event -> event.getTimestamp() >= lastEndTime).collect(Collectors.toList());
        final List<Event> devices = events.getEvents(EEventType.DEVICE_NIBP).stream().filter(event -> event.getTimestamp() >= lastEndTime).collect(Collectors.toList());
        final NIBPEvent manualNibp = (NIBPEvent) (manuals.isEmpty() ? null : manuals.get(manuals.size() - 1));
        final NIBPEvent deviceNibp = (NIBPEvent) (devices.isEmpty() ? null : devices.get(devices.size() - 1));
        return getLaterEvent(manualNibp, deviceNibp);
    }

    /**
     * If a manual event or a device event was recorded between the previous and
     * the current step, it will be reported in the individual fields. Valid
     * measurements are preferred; if both are present, the later event is
     * reported.
     */
    private NIBPEvent findPreviousStepNIBP(ExerciseProtocolStep currentStep, IEventList events) {
        if (events == null || events.isEmpty()) {
            return null;
        }

        // With one added for the running step, a count below two means that no step has finished
        // yet, so there is no previous step.
        final int stepCount = getFinishedSteps().size() + 1;
        if (stepCount < 2) {
            return null;
        }
        // The window is from the end of the second-last step, inclusive, to the end of the last
        // step, exclusive. With steps ending at 120,000 and 300,000 ms, events from 120,000 up to
        // 299,999 ms count. With only one finished step, the second-last end is 0.
        final int lastEndTime = getEndTimeOfLastStep();
        final int secondLastEndTime = getEndTimeOfSecondLastStep();
        final List<Event> manuals = events.getEvents(EEventType.MANUAL_NIBP).stream().filter(event -> event.getTimestamp() >= secondLastEndTime && event.getTimestamp() < lastEndTime).collect(Collectors.toList());
        final List<Event> devices = events.getEvents(EEventType.DEVICE_NIBP).stream().filter(event -> event.getTimestamp() >= secondLastEndTime && event.getTimestamp() < lastEndTime).collect(Collectors.toList());
        // Valid readings are preferred. Only when neither source has a valid reading in the window
        // is the latest reading of either kind returned, an invalid one included.
        final List<Event> validManuals = manuals.stream().filter(event -> isNIBPValid((NIBPEvent) event)).collect(Collectors.toList());
        final List<Event> validDevices = devices.stream().filter(event -> isNIBPValid((NIBPEvent) event)).collect(Collectors.toList());
        final NIBPEvent validManual = (NIBPEvent) (validManuals.isEmpty() ? null : validManuals.get(validManuals.size() - 1));
        final NIBPEvent validDevice = (NIBPEvent) (validDevices.isEmpty() ? null : validDevices.get(validDevices.size() - 1));
        final NIBPEvent valid = getLaterEvent(validManual, validDevice);
        if (valid != null) {
            return valid;
        }
        final NIBPEvent manual = (NIBPEvent) (manuals.isEmpty() ? null : manuals.get(manuals.size() - 1));
        final NIBPEvent device = (NIBPEvent) (devices.isEmpty() ? null : devices.get(devices.size() - 1));
        return getLaterEvent(manual, device);
    }

    /**
     * Returns whichever event is non-null, or for two events the one with the larger timestamp. On
     * equal timestamps the second argument wins, which at every call site in this class is the
     * device event.
     */
    private NIBPEvent getLaterEvent(NIBPEvent first, NIBPEvent second) {
        if (first == null || second == null) {
            if (first != null) {
                return first;
            } else if (second != null) {
                return second;
            } else {
                return null;
            }
        }
        if (first.getTimestamp() > second.getTimestamp()) {
            return first;
        }
        return second;
    }

    /**
     * A reading counts as valid only when neither systolic nor diastolic equals 9999 or -1.
     */
    private boolean isNIBPValid(NIBPEvent event) {
        return event.getSystolic() != 9999 && event.getSystolic() != -1 && event.getDiastolic() != 9999 && event.getDiastolic() != -1;
    }

    /**
     * Returns the latest lactate event only when it lies strictly after the end of the last
     * finished step; an event exactly at a step's end belongs to the finished step.
     */
    private LactateEvent findLastLactateOfStep() {
        currentStep.get();
        final IEventList events = eventList.get();
        if (events == null || events.isEmpty()) {
            return null;
        }
        final List<Event> lactateEvents = events.getEvents(EEventType.LACTATE);
        // Only the last lactate event in the list is examined.
        final LactateEvent lastEvent = lactateEvents.isEmpty() ? null : (LactateEvent) lactateEvents.get(lactateEvents.size() - 1);
        if (lastEvent == null || lastEvent.getTimestamp() <= getEndTimeOfLastStep()) {
            return null;
        }
        return lastEvent;
    }

    /**
     * Returns the end time, in milliseconds from test start, of the most recently finished step in
     * pre, warm-up, load, recovery order, or 0 when no step has finished.
     */
    public int getEndTimeOfLastStep() {
        final List<ExerciseAcquireStep> steps = getFinishedSteps();
        if (steps.isEmpty()) {
            return 0;
        }
        return steps.get(steps.size() - 1).getEndTime();
    }

    /**
     * Like getEndTimeOfLastStep, but for the step before that one; 0 when fewer than two steps
     * have finished.
     */
    private int getEndTimeOfSecondLastStep() {
        final List<ExerciseAcquireStep> steps = getFinishedSteps();
        if (steps.size() < 2) {
            return 0;
        }
        return steps.get(steps.size() - 2).getEndTime();
    }

    /**
     * Builds a new list on every call in pre, warm-up, load, recovery order. Callers rely on the
     * last element being the latest finished step.
     */
    private List<ExerciseAcquireStep> getFinishedSteps() {
        final List<ExerciseAcquireStep> steps = new ArrayList<>();
        if (preStep.get() != null) {
            steps.add(preStep.get());
        }
        if (warmupStep.get() != null) {
            steps.add(warmupStep.get());
        }
        steps.addAll(loadSteps);
        steps.addAll(recoverSteps);
        return steps;
    }

    /**
     * Needs an NIBP event, a heart rate and a unit; a systolic value of 9999 or -1 gives null.
     * Only the systolic pressure is used.
     */
    private Double calculateBPxHR() {
        final NIBPEvent nibpEvent = currentStepNIBP.get();
        final Integer hr = currentHeartRate.get();
        final EHRxBPUnit unit = hrXbpUnit.get();

        if (nibpEvent == null || hr == null || unit == null) {
            return null;
        }
        if (nibpEvent.getSystolic() == 9999 || nibpEvent.getSystolic() == -1) {
            return null;
        }
        // The product is computed as an int and converted from no resolution to the unit's
        // resolution. For example, systolic 150 times heart rate 120 gives 18000 before the
        // conversion.
        return EResolution.NONE.convertToResolution(unit.getResolution(), (double) (nibpEvent.getSystolic() * hr));
    }

    /**
     * A missing speed or elevation counts as 0. Speed is converted to km/h using the user's speed
     * unit, elevation is taken as a percentage, and the provider turns both into METs.
     */
    private double calculateMets(LoadValue speed, LoadValue elevation) {
        final double kmh = speed == null ? 0 : new SpeedConverter(speedUnit).convertToUnit(speed, ESpeed.kmh);
        final double percent = elevation == null ? 0 : elevation.getValue();
        return provider.calculateMETsFromSpeedElevation(kmh, percent);
    }

    /**
     * Shifts the phase time by the amount the step time was rounded, then rounds again, so the
     * phase clock changes together with the step clock. Example: a step time of 20.7 s rounds to
     * 20.0 s, a shift of -0.7 s, so a phase time of 200.7 s becomes 200.0 s.
     */
    private String calculatePhaseDuration() {
        final Duration rounded = roundDuration(stepDuration.get());
        return ExerciseDataProvider.formatExerciseTime(roundDuration(phaseDuration.getValue().plus(rounded.minus(stepDuration.get()))));
    }

    /**
     * A missing load value is treated as 0.
     */
    private double getLoadValue(LoadValue load) {
        if (load == null) {
            return 0.0;
        } else {
            return load.getValue();
        }
    }

    /**
     * Creates a new calculator on each evaluation; an empty result gives null.
     */
    private Integer calculateTargetHeartRate() {
        Optional<Measurement> hrPreset = new HrPresetCalculator().createMeasurement(hrCalcFormula.get(), patientDateOfBirth.get());
        if (hrPreset.isPresent()) {
            return hrPreset.get().getValue();
        }
        return null;
    }

    /**
     * Derived from the target load and the patient's weight; null whenever no target load can be
     * computed.
     */
    private Double calculateTargetMets() {
        final Double load = calculateTargetLoad();
        if (load == null) {
            return null;
        }
        return provider.calculateMETsFromLoad(load, patientWeight.get());
    }

    /**
     * Converts the calculator's measurement to no resolution as a double; an empty result gives
     * null.
     */
    private Double calculateTargetLoad() {
        Optional<Measurement> meas = new LoadMaxPresetCalculator().createMeasurement(loadCalcFormula.get(), patientHeight.get(), patientWeight.get(), patientDateOfBirth.get(), patientGender.get());
        if (meas.isPresent()) {
            return meas.get().getFactor().convertToResolution(EResolution.NONE, (double) meas.get().getValue());
        }
        return null;
    }

    /**
     * Clears the buffers and trends while holding the lock first, then resets the FX-side state.
     * Patient, order and study data are kept, as are the user settings other than wave amplitude
     * and speed, and the runner-mirrored properties.
     */
    @Override
    public void reset() {
        long readLock = bufferLock.readLock();
        try {
            if (rhythmEcgDataSink != null) {
                rhythmEcgDataSink.closeAndDiscard();
                rhythmEcgDataSink = null;
            }
            if(hrTrend.get() != null) {
                hrTrend.get().clear();
                hrTrend.set(null);
            }
            if (etmTrend.get() != null) {
                etmTrend.get().clear();
                etmTrend.set(null);
            }
            if (ergoTrend.get() != null) {
                ergoTrend.get().clear();
                ergoTrend.set(null);
            }
            if (bikespeedTrend != null) {
                bikespeedTrend.clear();
                bikespeedTrend = null;
            }
            if (spo2Trend != null) {
                spo2Trend.clear();
                spo2Trend = null;
            }
        } finally {
            bufferLock.unlock(readLock);
        }

        // Clears the reference, the last-10-s snapshot, the step slots and the event list, so the
        // next test starts with no reference and no finished steps. Emptying the steps also moves
        // getEndTimeOfLastStep back to 0.
        referenceTime.set(0);
        referenceRhythm.set(null);
        referenceAverage.set(null);
        referenceMeasurements.set(null);
        stMaxReference.clear();
        stMinReference.clear();
        last10sRhythm.set(null);
        last10sAverage.set(null);
        last10sMeasurements.set(null);
        temporaryGlobalMeasurements.set(null);
        preStep.set(null);
        warmupStep.set(null);
        loadSteps.clear();
        recoverSteps.clear();
        eventList.set(EventListUtils.EMPTY_EVENTLIST);
        currentHeartRate.set(null);
        currentBikespeed.set(null);
        currentSpO2.set(null);
        selectedStLead.set(ISignal.UNDEFINED);
        amplitude.set(EWaveWidgetAmplitude._10_mm_per_mV);
        speed.set(EWaveWidgetSpeed._25_mm_per_s);
        maxLoadType.set(null);
        maxLoadTime.set(null);

        interpretationModel.reset();

        terminationReason.set(null);
        recgResult.set(null);
        functionalCapacity.set(null);
        hrResponse.set(null);
        bpResponse.set(null);
    }

    /**
     * Returns null while the recording is not ongoing, whatever step the runner reports.
     */
    private ExerciseProtocolStep findCurrentStep(BooleanProperty recordingOngoing, ExerciseProtocolRunner protocolRunner) {
        final boolean run = recordingOngoing.get();
        final ExerciseProtocolStep step = protocolRunner.currentStepBinding().get();
        return run ? step : null;
    }

    /**
     * Like findCurrentStep, but returns the step's type; the result is null while the recording is
     * not ongoing.
     */
    private EExerciseStepType findCurrentStepType(BooleanProperty recordingOngoing, ExerciseProtocolRunner protocolRunner) {
        final boolean run = recordingOngoing.get();
        final ExerciseProtocolStep step = protocolRunner.currentStepBinding().get();
        return run ? step.getStepType() : null;
    }

    /**
     * Copies the last 10 s rhythm and average into an ExerciseStep, attaches the step measurements
     * and files the step by phase. A null step is ignored. A missing last-10-s rhythm throws, so
     * at least one measurement result must have been accepted before any step finishes.
     */
    private void addStep(ExerciseProtocolStep protocolStep, Duration stepDuration) {
        if (protocolStep == null) {
            return;
        }
        if (last10sRhythm.get() == null) {
            throw new IllegalStateException("Last 10s rhythm must be present");
        }
        // End times accumulate over the finished steps: a pre step ending at 120,000 ms followed
        // by a 180 s step gives 300,000 ms. The value is computed before the new step is added, so
        // getEndTimeOfLastStep still refers to the previous step.
        final int stepEndTime = (int) (getEndTimeOfLastStep() + stepDuration.toMillis());
        final ExerciseStep step = new ExerciseStep(last10sRhythm.get(), last10sAverage.get());
        step.setMeasurementMap(createCurrentStepMeasurements(protocolStep, stepDuration, stepEndTime));

        // A second step in the pre or warm-up phase overwrites the stored one, and its duration
        // then replaces the first in the phase sums; work and recovery steps are appended.
        switch (protocolStep.getPhase()) {
            case PRE:
                preStep.set(new ExerciseAcquireStep(stepEndTime, stepDuration, step, protocolStep.getStepType()));
                break;
            case WARMUP:
                warmupStep.set(new ExerciseAcquireStep(stepEndTime, stepDuration, step, protocolStep.getStepType()));
                break;
            case WORK:
                loadSteps.add(new ExerciseAcquireStep(stepEndTime, stepDuration, step, protocolStep.getStepType()));
                break;
            case RECOVERY:
                recoverSteps.add(new ExerciseAcquireStep(stepEndTime, stepDuration, step, protocolStep.getStepType()));
                break;
            default:
                throw new IllegalStateException("Unknown exercise phase: " + protocolStep.getPhase());
        }
    }

    /**
     * Create individual step measurements for the step saved per step in the
     * acquire panel.
     *
     * @param stepEndTime End time in milliseconds from the test start
     */
    public IImmutableMeasurementSet createCurrentStepMeasurements(ExerciseProtocolStep protocolStep, Duration stepDuration, int stepEndTime) {
        // Starts from a writable copy of the last 10 s measurements, so this method also needs a
        // measurement result to have arrived first. SpO2 is added in whole units when it is known.
        final IMutableMeasurementSet measurements = last10sMeasurements.get().cloneWritable();
        if (currentSpO2.get() != null) {
            measurements.put(new Measurement(ENumericSignal.SPO2_1, EResolution.NONE, currentSpO2.get()));
        }
        // The read lock keeps the ergo and bike-speed trends from being replaced or extended while
        // their last values are read.
        long readLock = bufferLock.readLock();
        try {
            addLatestMeasurement(measurements, ENumericSignal.ERGO_SPEED, ergoTrend.get());
            addLatestMeasurement(measurements, ENumericSignal.ERGO_ELEVATION, ergoTrend.get());
            addLatestMeasurement(measurements, ENumericSignal.ERGO_METS, ergoTrend.get());
            addLatestMeasurement(measurements, ENumericSignal.ERGO_LOAD, ergoTrend.get());
            addLatestMeasurement(measurements, ENumericSignal.ERGO_BIKESPEED, bikespeedTrend);
        } finally {
            bufferLock.unlock(readLock);
        }
        // Max load and the VES count come last. The VES window covers the step's own span, from
        // its end minus its duration up to its end.
        addStepMaxLoad(measurements, protocolStep, stepDuration);
        addVESCount(measurements, stepEndTime - (int) stepDuration.toMillis(), stepEndTime);

        return measurements.cloneReadOnly();
    }

    /**
     * Skips a missing or empty trend, or one whose metadata lacks the signal. Otherwise the
     * signal's last sample is converted to whole units and stored in centi resolution, truncated
     * after two decimals, so 12.345 becomes 1234.
     */
    private void addLatestMeasurement(IMutableMeasurementSet measurements, ISignal signal, ISampleList2D trend) {
        if (trend == null || trend.getSampleCount() == 0 || !trend.getMetaData().containsSignal(signal)) {
            return;
        }
        final int sampleIdx = trend.getSampleCount() - 1;
        final Resolution trendResolution = trend.getSampleList(signal).getSignalMetaData().getResolution();
        final double value = trendResolution.convertDoubleToResolution(trend.getSampleList(signal).getValue(sampleIdx), Resolution.ONE);
        // stored in centi resolution to keep two decimal places
        measurements.put(new Measurement(signal, EResolution.CENTI, (int) (value * 100)));
    }

    /**
     * Both trends are extended under one write lock, so a reader holding the lock never sees one
     * trend updated without the other.
     */
    private void addETMMeasurementsToTrend(ExerciseMeasurementResult measurements) {
        long writeLock = bufferLock.writeLock();
        try {
            addHRMeasurementsToTrend(measurements);
            addStepLeadMeasurementsToTrend(measurements);
        } finally {
            bufferLock.unlock(writeLock);
        }
    }

    /**
     * Appends one sample per result. A valid result with an HR measurement stores the value in
     * whole units, and an invalid result stores 0 with the InvalidData state. For a valid result
     * without an HR measurement, the sample is added as createFilledArray produced it.
     */
    private void addHRMeasurementsToTrend(ExerciseMeasurementResult measurements) {
        IObservableSampleList2D sampleList = hrTrend.get();
        if (sampleList == null) {
            sampleList = initHRTrend();
        }
        MutableSampleArray2D samplesToAdd = MutableSampleArray2D.createFilledArray(sampleList.getMetaData(), 1);
        if (measurements.isValid()) {
            Optional<Measurement> meas = measurements.getMeasurements().getOptional(ENumericSignal.HR);
            if(meas.isPresent()) {
                int value = (int) meas.get().getFactor().convertToResolution(EResolution.NONE, meas.get().getValue());
                samplesToAdd.setValue(0, 0, value);
            }
        } else {
            samplesToAdd.setValue(0, 0, 0);
            samplesToAdd.setState(0, 0, (byte) ESampleState.InvalidData.getStateId());
        }

        sampleList.add(samplesToAdd);
    }

    /**
     * Creates a trend of the single HR signal at 0.1 Hz in whole units. Its first sample is
     * invalid, so the first real heart rate is always the trend's second sample.
     */
    private IObservableSampleList2D initHRTrend() {
        final List<ISignal> signals = Collections.singletonList(ENumericSignal.HR);
        final SignalMetaData2D metaData = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency._0_1HZ, signals);
        final IObservableSampleList2D sampleList = new ObservableSampleList2D(MutableSampleArray2D.createEmptyArray(metaData, 60));
        hrTrend.set(sampleList);

        // start the trend with one invalid sample
        MutableSampleArray2D samplesToAdd = MutableSampleArray2D.createFilledArray(sampleList.getMetaData(), 1);
        samplesToAdd.setValue(0, 0, 0);
        samplesToAdd.setState(0, 0, (byte) ESampleState.InvalidData.getStateId());
        sampleList.add(samplesToAdd);
        return sampleList;
    }

    /**
     * Appends one sample holding every amplitude and slope signal of the trend. Each signal gets
     * its value when the result is valid and contains that signal; otherwise it gets 0 with the
     * InvalidData state, so an invalid result marks every signal invalid.
     */
    private void addStepLeadMeasurementsToTrend(ExerciseMeasurementResult measurements) {
        IObservableSampleList2D sampleList = etmTrend.get();

        if (sampleList == null) {
            sampleList = initStepLeadMeasurementTrend();
        }

        MutableSampleArray2D samplesToAdd = MutableSampleArray2D.createFilledArray(sampleList.getMetaData(), 1);

        for (ISignal signal : sampleList.getMetaData().getSignalIds()) {
            final int signalIdx = sampleList.getMetaData().getSignalIdx(signal);
            if (measurements.isValid() && measurements.getMeasurements().containsMeasurementFor(signal)) {
                Measurement meas = measurements.getMeasurements().get(signal);
                // Converted to micro resolution because the trend metadata is created with
                // ONE_MICRO.
                int valueInMicro = (int) meas.getFactor().convertToResolution(EResolution.MICRO, meas.getValue());

                samplesToAdd.setValue(0, signalIdx, valueInMicro);
            } else {
                samplesToAdd.setValue(0, signalIdx, 0);
                samplesToAdd.setState(0, signalIdx, (byte) ESampleState.InvalidData.getStateId());
            }
        }

        sampleList.add(samplesToAdd);
    }

    /**
     * Follows the same pattern as initHRTrend, but in micro resolution with the signals from
     * createMeasurementTrendSignalList; the leading invalid sample covers every signal.
     */
    private IObservableSampleList2D initStepLeadMeasurementTrend() {
        final List<ISignal> measureTrendSignals = createMeasurementTrendSignalList();
        final SignalMetaData2D metaData = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency._0_1HZ, measureTrendSignals);
        final IObservableSampleList2D sampleList = new ObservableSampleList2D(MutableSampleArray2D.createEmptyArray(metaData, 60));
        etmTrend.set(sampleList);

        // start the trend with one invalid sample
        MutableSampleArray2D samplesToAdd = MutableSampleArray2D.createFilledArray(sampleList.getMetaData(), 1);
        for (ISignal signal : sampleList.getMetaData().getSignalIds()) {
            final int signalIdx = sampleList.getMetaData().getSignalIdx(signal);
            samplesToAdd.setValue(0, signalIdx, 0);
            samplesToAdd.setState(0, signalIdx, (byte) ESampleState.InvalidData.getStateId());
        }
        sampleList.add(samplesToAdd);

        return sampleList;
    }

    /**
     * Lists, lead by lead over the Standard12 configuration, the amplitudes at J10 through J100,
     * then in a second pass the slopes in the same lead order. This order fixes each signal's
     * index in the trend metadata, so changing it changes the trend layout.
     */
    private List<ISignal> createMeasurementTrendSignalList() {
        List<ISignal> signals = new ArrayList<>();
        for (ISignal signal : ELeadConfiguration.Standard12.getSignals()) {
            signals.add(ELeadMeasurement.J10_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J20_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J30_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J40_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J50_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J60_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J70_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J80_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J90_AMPL.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J100_AMPL.getSignalForLead(signal));
        }
        for (ISignal signal : ELeadConfiguration.Standard12.getSignals()) {
            signals.add(ELeadMeasurement.J10_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J20_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J30_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J40_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J50_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J60_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J70_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J80_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J90_SLP.getSignalForLead(signal));
            signals.add(ELeadMeasurement.J100_SLP.getSignalForLead(signal));
        }
        return signals;
    }

    /**
     * Called on each runner clock tick, on whichever thread the tick arrives. The derived
     * durations are computed at once from the runner and the non-FX step. When posting to the FX
     * thread, testDuration and stepDuration are read from the runner again when the task runs,
     * while the other five use the values computed at tick time.
     */
    private void updateClockTimes(ExerciseProtocolRunner protocolRunner) {
        final Duration phaseDur = calculatePhaseDuration(protocolRunner);
        final Duration plannedStepDur = nonFXCurrentStep.get() == null ? Duration.ZERO : nonFXCurrentStep.get().getDuration().plus(protocolRunner.getHoldPauseDuration());
        final Duration workPhaseDur = calculateWorkPhaseDuration(protocolRunner);
        final Duration plannedPhaseDur = calculatePlannedPhaseDuration(protocolRunner);
        final Duration roundedRemainingStepDur = calculateRemainingStepDur(protocolRunner, plannedStepDur);
        // When the tick already runs on the FX thread, the values are set directly instead of
        // posting a task.
        if (Platform.isFxApplicationThread()) {
            this.testDuration.set(protocolRunner.getTestDuration());
            this.stepDuration.set(protocolRunner.getStepDuration());
            this.roundedRemainingStepDuration.set(roundedRemainingStepDur);
            this.plannedStepDuration.set(plannedStepDur);
            this.workPhaseDuration.set(workPhaseDur);
            this.phaseDuration.set(phaseDur);
            this.plannedPhaseDuration.set(plannedPhaseDur);
        } else {
            Platform.runLater(() -> {
                this.testDuration.set(protocolRunner.getTestDuration());
                this.stepDuration.set(protocolRunner.getStepDuration());
                this.roundedRemainingStepDuration.set(roundedRemainingStepDur);
                this.plannedStepDuration.set(plannedStepDur);
                this.workPhaseDuration.set(workPhaseDur);
                this.phaseDuration.set(phaseDur);
                this.plannedPhaseDuration.set(plannedPhaseDur);
            });
        }
    }

    /**
     * Phase time is the running step's elapsed time plus the durations of the finished steps in
     * the same phase. For example, a third work step at 40 s after two 180 s load steps gives 400
     * s. For pre and warm-up, only the single stored step is added.
     */
    private Duration calculatePhaseDuration(ExerciseProtocolRunner protocolRunner) {
        if (nonFXCurrentStep.get() == null) {
            return Duration.ZERO;
        }
        switch (nonFXCurrentStep.get().getPhase()) {
            case PRE: {
                final Duration pre = protocolRunner.getStepDuration();
                if (preStep.get() != null) {
                    return pre.plus(preStep.get().getDuration());
                }
                return pre;
            }
            case WARMUP: {
                final Duration warmup = protocolRunner.getStepDuration();
                if (warmupStep.get() != null) {
                    return warmup.plus(warmupStep.get().getDuration());
                }
                return warmup;
            }
            case WORK: {
                Duration work = protocolRunner.getStepDuration();
                for (ExerciseAcquireStep workstep : loadSteps) {
                    work = work.plus(workstep.getDuration());
                }
                return work;
            }
            case RECOVERY: {
                Duration recovery = protocolRunner.getStepDuration();
                for (ExerciseAcquireStep recoverStep : recoverSteps) {
                    recovery = recovery.plus(recoverStep.getDuration());
                }
                return recovery;
            }
            default:
                throw new IllegalStateException("Unknown phase: " + nonFXCurrentStep.get().getPhase());
        }
    }

    /**
     * Sum of all finished load steps, plus the running step's time while the current step type is
     * Work; unlike the phase duration, it keeps its value after the work phase has ended.
     */
    private Duration calculateWorkPhaseDuration(ExerciseProtocolRunner protocolRunner) {
        Duration work = Duration.ZERO;
        for (ExerciseAcquireStep workstep : loadSteps) {
            work = work.plus(workstep.getDuration());
        }
        if (nonFXCurrentStep.get() != null && nonFXCurrentStep.get().getStepType() == EExerciseStepType.Work) {
            work = work.plus(protocolRunner.getStepDuration());
        }
        return work;
    }

    /**
     * Pre and warm-up always report the fixed warm-up duration. For work and recovery, finished
     * steps count with their actual durations and the remaining ones with their planned durations.
     */
    private Duration calculatePlannedPhaseDuration(ExerciseProtocolRunner protocolRunner) {
        if (nonFXCurrentStep.get() == null) {
            return Duration.ZERO;
        }
        switch (nonFXCurrentStep.get().getPhase()) {
            case PRE:
            case WARMUP:
                return ExerciseProtocolStep.WARMUP_STEP_DURATION;
            case WORK: {
                Duration plannedWorkDuration = Duration.ZERO;
                final List<ExerciseProtocolStep> protocolWorkSteps = getWorkStepsOfProtocol();
                for (int workStepIdx = 0; workStepIdx < protocolWorkSteps.size(); workStepIdx++) {
                    // Example: five planned work steps, two of them finished at 190 s each.
                    // Without recovery initiated, the result is 380 s plus the three remaining
                    // planned steps, each with the runner's hold/pause duration added. With
                    // recovery initiated, only the third planned step is added, because the loop
                    // stops after it.
                    if (workStepIdx < loadSteps.size()) {
                        plannedWorkDuration = plannedWorkDuration.plus(loadSteps.get(workStepIdx).getDuration());
                    } else {
                        if (protocolRunner.initRecoveryProperty().get()) {
                            plannedWorkDuration = plannedWorkDuration.plus(protocolWorkSteps.get(workStepIdx).getDuration()).plus(protocolRunner.getHoldPauseDuration());
                            break;
                        } else {
                            plannedWorkDuration = plannedWorkDuration.plus(protocolWorkSteps.get(workStepIdx).getDuration()).plus(protocolRunner.getHoldPauseDuration());
                        }
                    }
                }
                return plannedWorkDuration;
            }
            // Recovery steps beyond those finished are added with their planned durations but,
            // unlike work steps, without the hold/pause duration.
            case RECOVERY: {
                Duration plannedRecoveryDuration = Duration.ZERO;
                final List<ExerciseProtocolStep> plannedRecoverySteps = getRecoveryStepsOfProtocol(protocolRunner);
                for (int recoveryStepIdx = 0; recoveryStepIdx < plannedRecoverySteps.size(); recoveryStepIdx++) {
                    if (recoveryStepIdx < recoverSteps.size()) {
                        plannedRecoveryDuration = plannedRecoveryDuration.plus(recoverSteps.get(recoveryStepIdx).getDuration());
                    } else {
                        plannedRecoveryDuration = plannedRecoveryDuration.plus(plannedRecoverySteps.get(recoveryStepIdx).getDuration());
                    }
                }
                return plannedRecoveryDuration;
            }
            default:
                throw new IllegalStateException("Unknown phase: " + nonFXCurrentStep.get().getPhase());
        }
    }

    /**
     * Collects the protocol steps of type Work in protocol order from the FX copy of the protocol.
     */
    private List<ExerciseProtocolStep> getWorkStepsOfProtocol() {
        final List<ExerciseProtocolStep> workSteps = new ArrayList<>();
        for (int stepIdx = 0; stepIdx < protocol.get().getStepCount(); stepIdx++) {
            final ExerciseProtocolStep step = protocol.get().getStep(stepIdx);
            if (step.getStepType() == EExerciseStepType.Work) {
                workSteps.add(step);
            }
        }
        return workSteps;
    }

    /**
     * Collects the protocol's recovery steps in order, followed by the runner's copied last
     * protocol steps, so copied steps lengthen the planned recovery time.
     */
    private List<ExerciseProtocolStep> getRecoveryStepsOfProtocol(ExerciseProtocolRunner protocolRunner) {
        final List<ExerciseProtocolStep> recoverySteps = new ArrayList<>();
        for (int stepIdx = 0; stepIdx < protocol.get().getStepCount(); stepIdx++) {
            final ExerciseProtocolStep step = protocol.get().getStep(stepIdx);
            if (step.getStepType() == EExerciseStepType.Recover) {
                recoverySteps.add(step);
            }
        }
        // the copied last protocol steps are added at the end
        recoverySteps.addAll(protocolRunner.getCopiedLastProtocolSteps().values());
        return recoverySteps;
    }

    /**
     * When neither held nor paused, the rounded elapsed time is subtracted from the planned time
     * and the result is rounded. For example, with 180 s planned and 61.8 s elapsed, the elapsed
     * time rounds to 62 s, giving 118 s.
     */
    private Duration calculateRemainingStepDur(ExerciseProtocolRunner protocolRunner, Duration plannedStepDuration) {
        if (protocolRunner.holdProperty().get() || protocolRunner.pauseProperty().get()) {
            // When held or paused, the elapsed time's rounding offset is first taken off the
            // planned time. Example: 61.3 s elapsed rounds to 61 s, an offset of 0.3 s. The
            // planned 180 s becomes 179.7 s, which rounds to 179 s, and 179 s minus 61 s gives 118
            // s.
            final Duration roundingDelta = protocolRunner.getStepDuration().minus(roundDuration(protocolRunner.getStepDuration()));
            return roundDuration(plannedStepDuration.minus(roundingDelta)).minus(roundDuration(protocolRunner.getStepDuration()));
        } else {
            final Duration roundedStepDuration = roundDuration(protocolRunner.getStepDuration());
            return roundDuration(plannedStepDuration.minus(roundedStepDuration));
        }
    }

    /**
     * Global results are computed only while the current step is a recovery step; at any other
     * time the property is cleared.
     */
    private void recomputeTemporaryGlobalMeasurements() {
        if (currentStep.get() == null || currentStep.get().getStepType() != EExerciseStepType.Recover) {
            temporaryGlobalMeasurements.set(null);
            return;
        }

        // Works on a copy of the events with an EndRecordEvent at the last step's end, so the
        // calculators see the recording as ending there while eventList stays unchanged.
        IMutableEventList events = eventList.get().cloneMutable();
        events.add(new EndRecordEvent(getEndTimeOfLastStep()));
        SortedMap<Integer, ExerciseStep> stepMap = new ExerciseDataProvider()
                .createStepMap(preStep.get(), warmupStep.get(), loadSteps, recoverSteps, events);
        IMutableMeasurementSet mms = new MutableMeasurementSet();

        // Each calculator adds its measurement only when it yields one, so an absent result leaves
        // its signal out of the set.
        new LoadMaxCalculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));
        new MetsMaxCalculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));

        new PWC130Calculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));
        new PWC150Calculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));
        new PWC170Calculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));

        new HRxBPRestCalculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));
        new HRxBPMaxCalculator().createMeasurement(events, stepMap).ifPresent(meas -> mms.put(meas));
        // Has to run after both HR times BP calculators, because it reads their stored results
        // back out of mms.
        new DoubleProductCalculator().createMeasurement(
                mms.get(HRxBPMaxCalculator.SIGNAL),
                mms.get(HRxBPRestCalculator.SIGNAL)
        ).ifPresent(meas -> mms.put(meas));

        // Returns two optional measurements at once, and each one is stored when present.
        ch.schiller.commons.Pair<Optional<Measurement>, Optional<Measurement>> maxBPs =
                new BPMaxCalculator().createMeasurements(events, stepMap);
        maxBPs.getKey().ifPresent(meas -> mms.put(meas));
        maxBPs.getValue().ifPresent(meas -> mms.put(meas));

        temporaryGlobalMeasurements.set(mms.cloneReadOnly());
    }

    /**
     * Adds ERGO_LOAD_MAX only for bicycle exercise with a max-load mode chosen, and only for work
     * steps that have an ERGO_LOAD measurement. The previous load step, if there is one, gives the
     * fallback load for Time mode and the starting point for Interpolated mode.
     */
    private void addStepMaxLoad(@Nonnull IMutableMeasurementSet currentStepMeasurements, ExerciseProtocolStep protocolStep, Duration stepDuration) {
        if (exerciseType.get() != EExerciseType.Bicycle || maxLoadType.get() == null || protocolStep.getStepType() != EExerciseStepType.Work) {
            return;
        }
        final Measurement currentStepLoadMeasurement = currentStepMeasurements.get(ENumericSignal.ERGO_LOAD);
        if (currentStepLoadMeasurement == null) {
            return;
        }
        // When called from addStep, loadSteps does not yet contain the step being finished, so its
        // last element is the previous work step.
        final IImmutableMeasurementSet lastStepMeasurements = loadSteps.isEmpty() ? null : loadSteps.get(loadSteps.size() - 1).getStep().getMeasurementMap();
        final Measurement lastStepLoadMeasurement = lastStepMeasurements != null ? lastStepMeasurements.get(ENumericSignal.ERGO_LOAD) : null;

        switch (maxLoadType.get()) {
            case MaxStepLoad:
                currentStepMeasurements.put(new Measurement(ENumericSignal.ERGO_LOAD_MAX, currentStepLoadMeasurement.getFactor(), currentStepLoadMeasurement.getValue()));
                break;
            case Time:
                if (maxLoadTime.get() == null) {
                    throw new IllegalStateException("Max load time is not set!");
                }
                // Example: with a max load time of 30 s and a step that lasted 20 s, the previous
                // step's load is used, or nothing when this is the first load step; at 30 s or
                // more, the current load is used.
                if (stepDuration.getSeconds() >= maxLoadTime.get()) {
                    currentStepMeasurements.put(new Measurement(ENumericSignal.ERGO_LOAD_MAX, currentStepLoadMeasurement.getFactor(), currentStepLoadMeasurement.getValue()));
                } else if (lastStepLoadMeasurement != null) {
                    currentStepMeasurements.put(new Measurement(ENumericSignal.ERGO_LOAD_MAX, lastStepLoadMeasurement.getFactor(), lastStepLoadMeasurement.getValue()));
                }
                break;
            case Interpolated:
                if (lastStepLoadMeasurement != null) {
                    final double lastStepLoad = lastStepLoadMeasurement.getFactor().convertToResolution(EResolution.NONE, (double) lastStepLoadMeasurement.getValue());
                    final double currentStepLoad = currentStepLoadMeasurement.getFactor().convertToResolution(EResolution.NONE, (double) currentStepLoadMeasurement.getValue());
                    final long elapsedStepDuration = stepDuration.getSeconds();
                    // Interpolates linearly from the previous load to the current load over the
                    // planned step duration, which is raised to the elapsed time if that is
                    // longer. For example, going from 100 W to 125 W with 120 s planned and 60 s
                    // elapsed gives 112.5 W, stored as 11250 in centi resolution. A step that ran
                    // longer than planned gives the full current load.
                    final long protocolStepDuration = Math.max(elapsedStepDuration, protocolStep.getDuration().getSeconds());
                    final double interpolatedMaxLoad = lastStepLoad + (currentStepLoad - lastStepLoad) / protocolStepDuration * elapsedStepDuration;

                    currentStepMeasurements.put(new Measurement(ENumericSignal.ERGO_LOAD_MAX, EResolution.CENTI, (int) (interpolatedMaxLoad * 100)));
                }
                break;
            default:
                throw new IllegalStateException("Unknown max load type: " + maxLoadType.get());
        }
    }

    /**
     * Requires the arrhythmia detection license option; without it, no VES count measurement is
     * added at all, rather than a zero. Counts ventricular extrasystole events whose timestamps
     * fall inside the step with both ends inclusive, so an event exactly at a boundary between two
     * steps counts for both of them.
     */
    private void addVESCount(@Nonnull IMutableMeasurementSet currentStepMeasurements, int stepStartTime, int stepEndTime) {
        if (!ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ArrhythmiaDetection)) {
            return;
        }

        int vesCount = 0;
        for (Event event : eventList.get().getEvents(EEventType.ARRHYTHMIA)) {
            ArrhythmiaEvent ae = (ArrhythmiaEvent) event;
            if (ae.getTimestamp() >= stepStartTime && ae.getTimestamp() <= stepEndTime && ae.getArrhythmia() == EArrhythmia.Ventricular_Extrasystole) {
                vesCount++;
            }
        }
        currentStepMeasurements.put(new Measurement(ENumericSignal.EXER_VES_COUNT, EResolution.NONE, vesCount));
    }

    /**
     * Passes this model to ExerciseAcquirePlaceholderSupport, which fills the document's
     * placeholders using the format settings bound in the constructor.
     */
    public void replacePlaceholders(InterpretationDocument document) {
        placeholderSupport.replacePlaceholders(this, document);
    }
}

/*
 * Runs an exercise ECG recording: it drives an ExerciseProtocolRunner through its phases, steers
 * an attached treadmill or bike, and routes incoming sample data into an ExerciseEcgAcquireModel.
 * The call order is setDevice, then setProtocol, then startPre, then the phase calls, and finally
 * stopRecording or cancelRecording. startPre registers the controller as a storage listener,
 * attaches the load listeners and schedules protocolRunner.update every 500 ms. Three clock
 * listeners on the runner handle the automatic steps: they stop or advance the recording when the
 * maximum duration is reached, and they trigger a device blood pressure (NIBP) measurement or
 * raise an alert for a manual one. Most model and busy-flag changes are posted to the JavaFX
 * thread with Platform.runLater.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.Pair;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.adlib.VebrCounter;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.event.ArrhythmiaEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.license.model.EOption;
import ch.schiller.persistence.spi.ILicenseService;
import ch.schiller.recording.exercise.IExerciseEcgModel;
import ch.schiller.recording.ui.EMandatoryRecordingField;
import ch.schiller.services.ObservablePrivileges;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.usermanagement.model.EPrivilege;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExerciseEcgDataController implements ISampleDataListener {

    /**
     * Patient fields the recording requires; the list is unmodifiable, so callers cannot add or
     * remove entries.
     */
    public static final List<EMandatoryRecordingField> MANDATORY_FIELDS = Collections.unmodifiableList(
        Arrays.asList(EMandatoryRecordingField.Gender, EMandatoryRecordingField.Height, EMandatoryRecordingField.Weight, EMandatoryRecordingField.DateOfBirth));

    private static final Logger LOG = LoggerFactory.getLogger(ExerciseEcgDataController.class);

    /**
     * Minimum gap, in test time, between the end of one device NIBP measurement and the start of
     * the next automatic one.
     */
    private static final Duration DELAY_BETWEEN_DEVICE_NIBP_MEASUREMENTS = Duration.ofSeconds(5);
    /**
     * In the PRE phase, an NIBP is due once this much time has passed.
     */
    private static final Duration TRIGGER_NIBP_PRE_STEP = Duration.ofSeconds(10);
    /**
     * Outside PRE, an NIBP is due this long before the current step ends; for a 180 s step that is
     * at 130 s.
     */
    private static final Duration TRIGGER_NIBP_BEFORE_END_OF_STEP = Duration.ofSeconds(50);
    /**
     * How long the manual NIBP alert stays raised once its window opens.
     */
    private static final Duration NIBP_ALERT_BLINK_DURATION = Duration.ofSeconds(10);

    private final ObjectProperty<Runnable> onFinishProperty = new SimpleObjectProperty<>();
    private final BooleanProperty running = new SimpleBooleanProperty();
    private final BooleanProperty nibpMeasureOngoing = new SimpleBooleanProperty();
    private final BooleanProperty nibpAlert = new SimpleBooleanProperty();
    private final BooleanProperty useDeviceNibp = new SimpleBooleanProperty();
    private final BooleanProperty stagePrintoutDisabled = new SimpleBooleanProperty(false);
    private final BooleanProperty nibpMeasurementsDisabled = new SimpleBooleanProperty(false);

    /**
     * The single runner that owns the protocol, step timing and phase; the model, the clock
     * listeners and the device limits all hang off it.
     */
    private final ExerciseProtocolRunner protocolRunner = new ExerciseProtocolRunner(Clock.systemUTC(), null);

    /**
     * These three listeners forward load value changes from the model to the connected device;
     * they are attached in startPre and detached in stopDeviceAndListeners.
     */
    private final ChangeListener<LoadValue> elevationListener;
    private final ChangeListener<LoadValue> speedListener;
    private final ChangeListener<LoadValue> wattListener;

    private final Duration maxExerciseDuration;
    private final ExerciseEcgAcquireModel dataModel;
    private final ExerciseMeasurer exerciseMeasurer;
    private final VebrCounter vebrCounter;
    private final BooleanProperty busy = new SimpleBooleanProperty();
    /**
     * A single one-second key frame, so each play() keeps busy true for about one second and then
     * clears it.
     */
    private final Timeline busyTimer = new Timeline(new KeyFrame(javafx.util.Duration.millis(1000), event -> this.resetBusyFlag()));

    /**
     * At most one of treadmill and bike is present, because each setDevice overload clears the
     * other one.
     */
    private Optional<ITreadmillDevice> treadmill = Optional.empty();
    private Optional<IBikeDevice> bike = Optional.empty();
    private ScheduledFuture<?> stateUpdateTimer;
    private AbstractExerciseStepPrinter exerciseStepPrinter;
    /**
     * Number of device NIBP measurements requested in the current step; the automatic trigger
     * fires only while this is 0, so it makes at most one attempt per step.
     */
    private int nibpStepTrials = 0;
    /**
     * Test duration at which the last device NIBP finished; it enforces
     * DELAY_BETWEEN_DEVICE_NIBP_MEASUREMENTS.
     */
    private Duration lastNIBPTime = Duration.ZERO;

    public ExerciseEcgDataController(Duration maxExerciseDuration, boolean infiniteLastStep) {
        this.maxExerciseDuration = maxExerciseDuration;
        this.protocolRunner.setInfiniteLastStep(infiniteLastStep);
        this.dataModel = new ExerciseEcgAcquireModel(this.running, this.protocolRunner);
        // Interpretation editing follows the user's EditInterpretation privilege, while validation
        // and revalidation stay off during acquisition.
        this.dataModel.editInterpretationEnabledProperty().bind(ServiceLookup.lookup(ObservablePrivileges.class).get(EPrivilege.EditInterpretation));
        this.dataModel.validateInterpretationEnabledProperty().set(false);
        this.dataModel.revalidateInterpretationEnabledProperty().set(false);

        this.exerciseMeasurer = new ExerciseMeasurer();
        this.exerciseMeasurer.setOnMeasurementComplete(this.dataModel::addMeasurementResultsToTrend);
        // Keeps the measurer's powerline filter in step with the model; the explicit set below
        // copies the current value, because the listener only sees later changes.
        this.dataModel.powerlineFilterProperty()
            .addListener((obs, old, newValue) -> exerciseMeasurer.setPowerlineFilter(newValue));
        this.exerciseMeasurer.setPowerlineFilter(this.dataModel.powerlineFilterProperty().get());
        this.vebrCounter = new VebrCounter();
        // Each non-null arrhythmia event from the counter is stored in the model, and the
        // counter's beats-per-minute rate is bound into the model's VEBR value.
        this.vebrCounter.arrythmiaEventProperty().addListener((observable, oldValue, newValue) -> this.onArrhythmiaChanged(newValue));
        this.dataModel.vebrProperty().bind(this.vebrCounter.vebrPerMinuteProperty());

        this.protocolRunner.patientWeightProperty().bind(dataModel.patientWeightProperty());
        // When the runner reports that it has finished, the recording is stopped on the FX thread
        // (see onProtocolFinished).
        this.protocolRunner.finishedProperty().addListener((obs, old, newValue) -> this.onProtocolFinished(newValue));
        this.protocolRunner.addClockListener(new StopExerciseRecorderListener(this.protocolRunner.protocolProperty()));
        this.protocolRunner.addClockListener(new TriggerManualNIBPMeasuringListener());
        this.protocolRunner.addClockListener(new TriggerDeviceNIBPMeasuringListener());
        this.protocolRunner.addSampleDataListener(this);
        this.protocolRunner.setOnStepFinished(stepInfo -> this.stepFinished(stepInfo));

        this.elevationListener = (obs, oldVal, newVal) -> treadmill.ifPresent(device -> device.setElevation(newVal));
        this.speedListener = (obs, oldVal, newVal) -> treadmill.ifPresent(device -> device.setSpeed(newVal));
        this.wattListener = (obs, oldVal, newVal) -> bike.ifPresent(device -> device.setLoad(newVal));

        // On every step change, the manual NIBP alert is cleared and the per-step trial counter is
        // reset, so the device trigger can fire again in the new step.
        this.dataModel.currentStepProperty().addListener((obs, old, newValue) -> Platform.runLater(() -> nibpAlert.set(false)));
        this.dataModel.currentStepProperty().addListener((obs, old, newValue) -> Platform.runLater(() -> nibpStepTrials = 0));
    }

    /**
     * Only allowed while not running. Selecting a treadmill drops any bike and clears the
     * protocol, so a protocol must be set again after changing the device.
     */
    public void setDevice(ITreadmillDevice treadmill) {
        if (running.get()) {
            throw new IllegalStateException("Cannot switch treadmill while recording is ongoing");
        }

        this.bike = Optional.empty();
        this.treadmill = treadmill == null ? Optional.empty() : Optional.of(treadmill);
        this.setProtocol(null);
    }

    /**
     * The bike counterpart of the treadmill setter: it clears the treadmill and the protocol, and
     * it is rejected while running.
     */
    public void setDevice(IBikeDevice bike) {
        if (running.get()) {
            throw new IllegalStateException("Cannot switch bike while recording is ongoing");
        }

        this.bike = bike == null ? Optional.empty() : Optional.of(bike);
        this.treadmill = Optional.empty();
        this.setProtocol(null);
    }

    /**
     * A null protocol is always accepted. A non-null protocol must match the connected device
     * type, Treadmill or Bicycle, and is unrestricted when no device is set.
     */
    public void setProtocol(IExerciseProtocol protocol) {
        if (running.get()) {
            throw new IllegalStateException("Cannot change protocol while running");
        }
        if (treadmill.isPresent() && protocol != null && protocol.getExerciseType() != EExerciseType.Treadmill)
            throw new IllegalStateException("You must use a treadmill supporting protocol");
        if (bike.isPresent() && protocol != null && protocol.getExerciseType() != EExerciseType.Bicycle)
            throw new IllegalStateException("You must use a bike supporting protocol");

        protocolRunner.setProtocol(protocol);
    }

    public ObjectProperty<IExerciseProtocol> protocolProperty() {
        return protocolRunner.protocolProperty();
    }

    public void setExerciseStepPrinter(AbstractExerciseStepPrinter exerciseStepPrinter) {
        this.exerciseStepPrinter = exerciseStepPrinter;
    }

    public BooleanProperty useDeviceNibpProperty() {
        return this.useDeviceNibp;
    }

    public ReadOnlyBooleanProperty busyProperty() {
        return this.busy;
    }

    public Duration getMaxExerciseDuration() {
        return this.maxExerciseDuration;
    }

    /**
     * Starts the PRE phase. It needs a protocol that passes checkIsValid and must run on the FX
     * thread, because it ends with startBusyTimer.
     */
    public void startPre() {
        if (running.get() || this.protocolRunner.protocolProperty().getValue() == null) {
            throw new IllegalStateException("Cannot start warmup: Exercise recording already running or protocol not set");
        }

        this.protocolProperty().get().checkIsValid();

        DataDevices.getInstance().addStorageListener(this);
        this.dataModel.loadValueProperty(ELoadValueType.SPEED).addListener(this.speedListener);
        this.dataModel.loadValueProperty(ELoadValueType.ELEVATION).addListener(this.elevationListener);
        this.dataModel.loadValueProperty(ELoadValueType.WATT).addListener(this.wattListener);

        // running is set before the initial loads are sent to the device, so listeners bound to
        // running see the recording as active from this point.
        running.set(true);

        this.treadmill.ifPresent(tm -> tm.setSpeed(dataModel.loadValueProperty(ELoadValueType.SPEED).getValue()));
        this.treadmill.ifPresent(tm -> tm.setElevation(dataModel.loadValueProperty(ELoadValueType.ELEVATION).getValue()));
        // The device's own maximum speed, elevation or load is passed to the runner, so the
        // protocol's load values can take it into account.
        this.treadmill.ifPresent(tm -> protocolRunner.maxSpeedProperty().set(tm.getMaxSpeed()));
        this.treadmill.ifPresent(tm -> protocolRunner.maxElevationProperty().set(tm.getMaxElevation()));

        this.bike.ifPresent(IBikeDevice::start);
        this.bike.ifPresent(b -> b.setLoad(dataModel.loadValueProperty(ELoadValueType.WATT).getValue()));
        this.bike.ifPresent(b -> protocolRunner.maxLoadProperty().set(b.getMaxLoad()));

        this.protocolRunner.start();
        // Drives the protocol clock; cancelRecording and stopRecording cancel this future.
        this.stateUpdateTimer = TaskScheduler.getInstance().scheduleAtFixedRate(this.protocolRunner::update, 500, 500, TimeUnit.MILLISECONDS);
        this.startBusyTimer();
    }

    /**
     * Each phase transition below checks the model's current phase first and throws
     * IllegalStateException from any other phase; all of them must run on the FX thread because of
     * startBusyTimer.
     */
    public void startWork() {
        if (dataModel.exercisePhaseProperty().get() != EExercisePhase.WARMUP) {
            throw new IllegalStateException("Cannot start work: Exercise recording not in state WARMUP");
        }
        this.startBusyTimer();
        this.protocolRunner.moveToPhase(EExercisePhase.WORK);
    }

    /**
     * Unlike startRecovery, this hands the transition to protocolRunner.initRecovery instead of
     * moving straight to the RECOVERY phase.
     */
    public void initRecovery() {
        if (dataModel.exercisePhaseProperty().get() != EExercisePhase.WORK) {
            throw new IllegalStateException("Cannot start recovery: Exercise recording not in state WORK");
        }
        this.startBusyTimer();
        this.protocolRunner.initRecovery();
    }

    public void startRecovery() {
        if (dataModel.exercisePhaseProperty().get() != EExercisePhase.WORK) {
            throw new IllegalStateException("Cannot start recovery: Exercise recording not in state WORK");
        }
        this.startBusyTimer();
        this.protocolRunner.moveToPhase(EExercisePhase.RECOVERY);
    }

    /**
     * Allowed only once in RECOVERY; a second call throws once fullRecoveryProperty is true.
     */
    public void fullRecovery() {
        if (dataModel.exercisePhaseProperty().get() != EExercisePhase.RECOVERY) {
            throw new IllegalStateException("Cannot full recovery: Exercise recording not in state RECOVERY");
        }
        if (dataModel.fullRecoveryProperty().get()) {
            throw new IllegalStateException("Already in full recovery");
        }
        this.startBusyTimer();
        this.protocolRunner.fullRecovery();
    }

    /**
     * Aborts without stopping the runner or calling the finish handler. cancel(true) may interrupt
     * an update that is in progress, and reset() then discards all acquired data.
     */
    public void cancelRecording() {
        if (!this.running.get())
            return;

        this.stopDeviceAndListeners();
        this.stateUpdateTimer.cancel(true);
        reset();
    }

    /**
     * Ends the recording but keeps the model data so it can be converted later (see
     * updateDataModel). cancel(false) lets an update that is already running complete, and the
     * onFinish handler runs last. A call while not running does nothing.
     */
    public void stopRecording() {
        if (!this.running.get())
            return;

        this.protocolRunner.stop();
        this.stopDeviceAndListeners();
        this.stateUpdateTimer.cancel(false);
        this.running.set(false);

        if (this.onFinishProperty.get() != null) {
            this.onFinishProperty.get().run();
        }
    }

    /**
     * Called for each batch from DataDevices while registered. It reads the current step's type,
     * so it requires a current step.
     */
    @Override
    public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        exerciseMeasurer.setExerciseStepType(protocolRunner.currentStepBinding().get().getStepType());
        exerciseMeasurer.sampleDataAdded(channel, samples);

        // Each batch goes to at most one model target. Trend batches are matched in order
        // (treadmill signals, then bike speed, then SpO2), so a trend that holds both ERGO_SPEED
        // and SPO2_1 updates only the ergo trends.
        if (channel.getDataType() == EDataType.WAVEDATA) {
            // VEBR counting runs only when the ArrhythmiaDetection license option is present; the
            // waveform is added to the model either way.
            if (ServiceLookup.lookup(ILicenseService.class).hasOption(EOption.ArrhythmiaDetection)) {
                vebrCounter.sampleDataAdded(channel, samples);
            }
            dataModel.addDataToSampleList(samples);
        } else if (channel.getDataType() == EDataType.NUMERIC && samples.getMetaData().containsSignal(ENumericSignal.HR)) {
            dataModel.updateCurrentHeartRate(samples);
        } else if (channel.getDataType() == EDataType.TREND && hasTreadmillSignal(samples)) {
            dataModel.addDataToErgoTrends(samples);
        } else if (channel.getDataType() == EDataType.TREND && samples.getMetaData().containsSignal(ENumericSignal.ERGO_BIKESPEED)) {
            dataModel.addDataToBikespeedTrend(samples);
        } else if (channel.getDataType() == EDataType.TREND && samples.getMetaData().containsSignal(ENumericSignal.SPO2_1)) {
            dataModel.addDataToSpO2Trend(samples);
        } else if (channel.getDataType() == EDataType.QUALITY) {
            // quality data is not evaluated here
        }
    }

    /**
     * Returns every part of the controller to its idle state, including the busy flag and the NIBP
     * bookkeeping; it does not detach device listeners or cancel the update timer.
     */
    public void reset() {
        running.set(false);
        protocolRunner.reset();
        dataModel.reset();
        exerciseMeasurer.reset();
        vebrCounter.reset();
        nibpAlert.set(false);
        stagePrintoutDisabled.set(false);
        nibpMeasurementsDisabled.set(false);
        nibpStepTrials = 0;
        lastNIBPTime = Duration.ZERO;
        nibpMeasureOngoing.set(false);
        busyTimer.stop();
        busy.set(false);
    }

    public ExerciseEcgAcquireModel getDataModel() {
        return dataModel;
    }

    public ReadOnlyBooleanProperty runningProperty() {
        return this.running;
    }

    public ReadOnlyBooleanProperty nibpMeasureOngoing() {
        return this.nibpMeasureOngoing;
    }

    /**
     * hold, pause and resume delegate to the runner and, unlike the load adjusters below, also
     * raise the busy flag, so they must be called on the FX thread.
     */
    public void hold() {
        this.protocolRunner.hold();
        this.startBusyTimer();
    }

    public void pause() {
        this.protocolRunner.pause();
        this.startBusyTimer();
    }

    public void resume() {
        this.protocolRunner.resume();
        this.startBusyTimer();
    }

    public void next() {
        this.protocolRunner.next();
    }

    public void setOnFinished(Runnable handler) {
        this.onFinishProperty.set(handler);
    }

    public void increaseSpeed() {
        this.protocolRunner.increaseSpeed();
    }

    public void decreaseSpeed() {
        this.protocolRunner.decreaseSpeed();
    }

    public void increaseElevation() {
        this.protocolRunner.increaseElevation();
    }

    public void decreaseElevation() {
        this.protocolRunner.decreaseElevation();
    }

    public void increaseLoad() {
        this.protocolRunner.increaseLoad();
    }

    public void decreaseLoad() {
        this.protocolRunner.decreaseLoad();
    }

    public void addManualSpO2(Integer spo2) {
        dataModel.addManualSpO2(spo2);
    }

    /**
     * eventTime is captured when the measurement is requested, and the resulting event is shifted
     * by it, so the event is placed at the test time the measurement started rather than when it
     * finished.
     */
    public void measureDeviceNIBP() {
        this.nibpStepTrials++;
        int eventTime = (int) this.protocolRunner.getTestDuration().toMillis();
        Platform.runLater(() -> this.nibpMeasureOngoing.set(true));
        DataDevices.getInstance().getNibpDevice().measureNIBP(event -> this.onNIBPMeasurementFinished(event, eventTime));
    }

    /**
     * Converts the acquired data into the given review model and then resets, both in one
     * FX-thread task, so the conversion runs before reset clears the data.
     */
    public void updateDataModel(IExerciseEcgModel model) {
        Platform.runLater(() -> {
            new ExerciseAcquireToReviewConverter(this.dataModel, model).convert();
            this.reset();
        });
    }

    /**
     * True when the current step has no NIBP event, or when its event has all four values equal to
     * 9999.
     */
    private boolean stepHasNoValidNIBP() {
        NIBPEvent lastNIBPEvent = dataModel.currentStepNIBPBinding().get();
        if (lastNIBPEvent == null)
            return true;
        return lastNIBPEvent.getSystolic() == 9999 && lastNIBPEvent.getMean() == 9999 &&
           lastNIBPEvent.getDiastolic() == 9999 && lastNIBPEvent.getHeartrate() == 9999;
    }

    public BooleanProperty nibpAlertProperty() {
        return this.nibpAlert;
    }

    public BooleanProperty stagePrintoutDisabledProperty() {
        return this.stagePrintoutDisabled;
    }

    public BooleanProperty nibpMeasurementsDisabledProperty() {
        return this.nibpMeasurementsDisabled;
    }

    /**
     * Printing needs a printer, a finished step, stage printouts not disabled and a non-null
     * printout format.
     */
    private void printStepReport(ExerciseProtocolStep exerciseStep) {
        if (this.exerciseStepPrinter != null && exerciseStep != null && !this.stagePrintoutDisabled.get() && this.exerciseStepPrinter.getStepPrintoutFormat() != null) {
            this.exerciseStepPrinter.print();
        }
    }

    private void stopDeviceAndListeners() {
        DataDevices.getInstance().removeStorageListener(this);
        dataModel.loadValueProperty(ELoadValueType.SPEED).removeListener(speedListener);
        dataModel.loadValueProperty(ELoadValueType.ELEVATION).removeListener(elevationListener);
        dataModel.loadValueProperty(ELoadValueType.WATT).removeListener(wattListener);

        // The device is returned to zero speed and elevation, or zero watts, after the listeners
        // are removed, so these writes do not pass through the listeners.
        this.treadmill.ifPresent(tm -> tm.setSpeed(new LoadValue(0.0, ELoadUnit.KMH)));
        this.treadmill.ifPresent(tm -> tm.setElevation(new LoadValue(0.0, ELoadUnit.PERCENT)));
        this.bike.ifPresent(b -> b.setLoad(new LoadValue(0.0, ELoadUnit.WATT)));
    }

    /**
     * Any one of the four ergo signals is enough to treat a trend batch as treadmill data.
     */
    private boolean hasTreadmillSignal(ISampleList2D samples) {
        return samples.getMetaData().containsSignal(ENumericSignal.ERGO_SPEED)
            || samples.getMetaData().containsSignal(ENumericSignal.ERGO_ELEVATION)
            || samples.getMetaData().containsSignal(ENumericSignal.ERGO_METS)
            || samples.getMetaData().containsSignal(ENumericSignal.ERGO_LOAD);
    }

    /**
     * Throws when called off the FX thread. Calling play() again while the timeline is running
     * does not restart it, so busy can clear less than a second after the latest call.
     */
    private void startBusyTimer() {
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException("startBusyTimer() must be called in FX thread");
        }

        this.busy.set(true);
        this.busyTimer.play();
    }

    private void resetBusyFlag() {
        this.busy.set(false);
    }

    /**
     * Returns true only when no patient weight is set and at least one step defines a
     * watt-per-kilogram value. When the weight is null it reads the protocol, so a protocol must
     * be set.
     */
    public boolean checkPatientWeightNecessaryButMissing() {
        if (this.protocolRunner.patientWeightProperty().get() != null) {
            return false;
        }

        for (int stepIdx = 0; stepIdx < this.protocolRunner.protocolProperty().get().getStepCount(); stepIdx++) {
            ExerciseProtocolStep step = this.protocolRunner.protocolProperty().get().getStep(stepIdx);
            if (step.getStepValueInfo(ELoadValueType.WATT_PER_KILOGRAMM).isPresent()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Stops only a running recording, so a finished signal that arrives after a cancel or reset is
     * ignored.
     */
    private void onProtocolFinished(boolean finishedState) {
        if (finishedState && this.running.get()) {
            Platform.runLater(this::stopRecording);
        }
    }

    private void onArrhythmiaChanged(ArrhythmiaEvent newEvent) {
        if (newEvent != null) {
            this.dataModel.addEvent(newEvent);
        }
    }

    /**
     * The busy flag, the model update and the step report all run in one FX-thread task, in that
     * order.
     */
    private void stepFinished(Pair<ExerciseProtocolStep, Duration> stepInfo) {
        Platform.runLater(() -> {
            this.startBusyTimer();
            this.dataModel.onStepFinished(stepInfo);
            this.printStepReport(stepInfo.getKey());
        });
    }

    /**
     * lastNIBPTime is recorded even when the event is null, so a failed measurement still delays
     * the next automatic attempt by the minimum gap.
     */
    private void onNIBPMeasurementFinished(NIBPEvent event, int eventTime) {
        Platform.runLater(() -> {
            this.lastNIBPTime = this.protocolRunner.getTestDuration();
            this.nibpMeasureOngoing.set(false);
            if (event != null) {
                this.dataModel.addEvent(event.shiftBy(eventTime));
            }
        });
    }

    /**
     * Starts a device NIBP automatically. All guards must pass: running, device NIBP enabled and
     * not disabled, an NIBP device present, the step requesting NIBP, no measurement in progress,
     * no valid NIBP in this step, no trial yet in this step, and at least 5 s since the last
     * measurement finished.
     */
    private final class TriggerDeviceNIBPMeasuringListener implements Consumer<ExerciseProtocolRunner> {

        @Override
        public void accept(ExerciseProtocolRunner runner) {
            if (!ExerciseEcgDataController.this.running.get() || !ExerciseEcgDataController.this.useDeviceNibp.get()
                || ExerciseEcgDataController.this.nibpMeasurementsDisabled.get()) {
                return;
            }

            if (DataDevices.getInstance().getNibpDevice() == null) {
                return;
            }

            if (!runner.currentStepBinding().get().isTriggerNIBP()) {
                return;
            }

            if (ExerciseEcgDataController.this.nibpMeasureOngoing.get()) {
                return;
            }

            if (!ExerciseEcgDataController.this.stepHasNoValidNIBP()) {
                return;
            }

            if (ExerciseEcgDataController.this.nibpStepTrials > 0) {
                return;
            }

            if (ExerciseEcgDataController.this.protocolRunner.getTestDuration().toMillis() - ExerciseEcgDataController.this.lastNIBPTime.toMillis() < DELAY_BETWEEN_DEVICE_NIBP_MEASUREMENTS.toMillis()) {
                return;
            }

            this.measureNIBP();
        }

        /**
         * In PRE the trigger uses time within the step, from 10 s on; otherwise it fires from 50 s
         * before the step ends, so for a 30 s step it fires immediately.
         */
        private void measureNIBP() {
            long stepDuration = ExerciseEcgDataController.this.protocolRunner.currentStepBinding().get().getDuration().toMillis();
            long stepTime = ExerciseEcgDataController.this.protocolRunner.getStepDuration().toMillis();

            if (ExerciseEcgDataController.this.dataModel.exercisePhaseProperty().get() == EExercisePhase.PRE) {
                if (stepTime >= TRIGGER_NIBP_PRE_STEP.toMillis()) {
                    if (ExerciseEcgDataController.this.nibpStepTrials == 0)
                        ExerciseEcgDataController.this.measureDeviceNIBP();
                }
            } else {
                if (stepTime >= stepDuration - TRIGGER_NIBP_BEFORE_END_OF_STEP.toMillis()) {
                    if (ExerciseEcgDataController.this.nibpStepTrials == 0)
                        ExerciseEcgDataController.this.measureDeviceNIBP();
                }
            }
        }
    }

    /**
     * Raises the NIBP alert when device NIBP is off, so the user takes a manual reading. The alert
     * is recomputed on every update, so it clears itself once the window ends.
     */
    private final class TriggerManualNIBPMeasuringListener implements Consumer<ExerciseProtocolRunner> {

        @Override
        public void accept(ExerciseProtocolRunner runner) {
            if (!ExerciseEcgDataController.this.running.get() || ExerciseEcgDataController.this.useDeviceNibp.get()) {
                return;
            }

            if (!runner.currentStepBinding().get().isTriggerNIBP()) {
                return;
            }

            if (ExerciseEcgDataController.this.dataModel.exercisePhaseProperty().get() == EExercisePhase.PRE) {
                // In PRE the window is measured in total test time, from 10 s up to but not
                // including 20 s.
                boolean alert = ExerciseEcgDataController.this.protocolRunner.getTestDuration().toMillis() >= TRIGGER_NIBP_PRE_STEP.toMillis()
                    && ExerciseEcgDataController.this.protocolRunner.getTestDuration().toMillis() < TRIGGER_NIBP_PRE_STEP.toMillis() + NIBP_ALERT_BLINK_DURATION.toMillis()
                    && !ExerciseEcgDataController.this.nibpMeasurementsDisabled.get();
                ExerciseEcgDataController.this.nibpAlert.set(alert);
            } else {
                long stepDuration = ExerciseEcgDataController.this.protocolRunner.currentStepBinding().get().getDuration().toMillis();
                long stepTime = ExerciseEcgDataController.this.protocolRunner.getStepDuration().toMillis();

                // For a 180 s step the alert runs from 130 s through 140 s. For a 30 s step the
                // lower bound is -20 s and the upper bound max(0, -20 s) + 10 s, so the alert runs
                // in the first 10 s.
                boolean alert = stepTime >= stepDuration - TRIGGER_NIBP_BEFORE_END_OF_STEP.toMillis()
                    && stepTime <= Math.max(0, stepDuration - TRIGGER_NIBP_BEFORE_END_OF_STEP.toMillis()) + NIBP_ALERT_BLINK_DURATION.toMillis()
                    && ExerciseEcgDataController.this.stepHasNoValidNIBP()
                    && !ExerciseEcgDataController.this.nibpMeasurementsDisabled.get();

                ExerciseEcgDataController.this.nibpAlert.set(alert);
            }
        }
    }

    /**
     * Enforces maxExerciseDuration on the recording as a whole, acting on the FX thread with the
     * current test duration.
     */
    private final class StopExerciseRecorderListener implements Consumer<ExerciseProtocolRunner> {
        private final ReadOnlyObjectProperty<IExerciseProtocol> protocol;

        private StopExerciseRecorderListener(ReadOnlyObjectProperty<IExerciseProtocol> protocol) {
            this.protocol = protocol;
        }

        @Override
        public void accept(ExerciseProtocolRunner runner) {
            if (ExerciseEcgDataController.this.protocolRunner.getTestDuration() == null) {
                return;
            }

            Platform.runLater(() -> this.processRecordingDuration(ExerciseEcgDataController.this.protocolRunner.getTestDuration()));
        }

        private void processRecordingDuration(Duration newValue) {
            ExerciseProtocolStep currentStep = ExerciseEcgDataController.this.protocolRunner.currentStepBinding().get();
            if (currentStep == null)
                return;

            // PRE and WARMUP cancel the recording at the reduced limit, WORK switches to recovery
            // at it, and RECOVERY stops only at the full maximum.
            EExercisePhase phase = currentStep.getPhase();
            switch (phase) {
                case PRE:
                case WARMUP:
                    if (newValue.toMillis() >= this.getMaxDurationMillis()) {
                        ExerciseEcgDataController.LOG.info("Automatically cancel exercise because max exercise duration was reached in pre-work phase");
                        ExerciseEcgDataController.this.cancelRecording();
                    }
                    break;
                case WORK:
                    if (newValue.toMillis() >= this.getMaxDurationMillis()) {
                        ExerciseEcgDataController.LOG.info("Automatically start recovery because max exercise duration was reached");
                        ExerciseEcgDataController.this.startRecovery();
                    }
                    break;
                case RECOVERY:
                    if (newValue.toMillis() >= ExerciseEcgDataController.this.maxExerciseDuration.toMillis()) {
                        ExerciseEcgDataController.LOG.info("Automatically finish exercise recording because maximum duraiton was reached");
                        ExerciseEcgDataController.this.stopRecording();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Reserves time for the protocol's first Recover step. With a 30 min maximum and a 6 min
         * Recover step, WORK ends at 24 min; without a protocol or a Recover step the full maximum
         * applies.
         */
        private long getMaxDurationMillis() {
            if (this.protocol.get() == null) {
                return ExerciseEcgDataController.this.maxExerciseDuration.toMillis();
            }

            for (int stepIdx = 0; stepIdx < this.protocol.get().getStepCount(); stepIdx++) {
                ExerciseProtocolStep step = this.protocol.get().getStep(stepIdx);
                if (step.getStepType() == EExerciseStepType.Recover) {
                    return ExerciseEcgDataController.this.maxExerciseDuration.toMillis() - step.getDuration().toMillis();
                }
            }
            return ExerciseEcgDataController.this.maxExerciseDuration.toMillis();
        }
    }
}

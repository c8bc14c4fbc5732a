/*
 * Runs an exercise protocol step by step against an injected clock: it tracks the total test time,
 * the time in the current step and the time spent on hold or pause, and derives speed, elevation
 * and watt load values from each step's initial value, its per-second delta and any manual
 * adjustments. Callers call start and then update repeatedly. Each update adds the time since
 * lastUpdate and lets updateStep move currentStepIdx forward while the unpaused step time reaches
 * the step's duration, firing the step-finished callback once per completed step. State is exposed
 * as JavaFX properties and bindings, clock listeners are notified after each time or state change,
 * and sample data listeners get a trend on each update until the run finishes.
 */
package ch.schiller.recording.exercise.acquire;

import static ch.schiller.ecg.pdms.model.EExerciseStepType.InvalidStepType;
import static ch.schiller.ecg.pdms.model.EExerciseStepType.Recover;
import static ch.schiller.ecg.pdms.model.EExerciseType.Treadmill;
import static ch.schiller.recording.exercise.acquire.EExercisePhase.RECOVERY;
import static ch.schiller.recording.exercise.acquire.EExercisePhase.WORK;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.ObjectBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ExerciseProtocolRunner {

   /**
    * Starting value of maxSpeed, which clamps both computed and manually raised speed values.
    */
   public static final int MAX_THEORETIC_SPEED = 40;

   public static final int MAX_THEORETIC_ELEVATION = 25;

   public static final int MAX_THEORETIC_LOAD = 1000;

   /**
    * Step size used by increaseLoad and decreaseLoad on the WATT value.
    */
   static final double LOAD_DELTA = 5d;

   /**
    * Step size used by increaseSpeed and decreaseSpeed; ELEVATION_DELTA plays the same role for
    * elevation.
    */
   static final double SPEED_DELTA = 0.5d;

   static final double ELEVATION_DELTA = 0.5d;

   private final Clock clock;

   /**
    * Receivers of the trend written on each update while the run is not finished.
    */
   private final Set<ISampleDataListener> sampleDataListeners = new HashSet<>();

   /**
    * Only used for WATT_PER_KILOGRAMM steps, which divide it by 10000 to get the multiplier; a
    * value of 750000 gives 75, and null gives 0, leaving only the manual WATT offset.
    */
   private final ObjectProperty<Integer> patientWeight = new SimpleObjectProperty<>();

   /**
    * One property per load type, created in the constructor. Only SPEED, ELEVATION and WATT get
    * initial values in resetLoadValueMaps, and WATT_PER_KILOGRAMM steps write their result into
    * the WATT entry.
    */
   private final Map<ELoadValueType, ObjectProperty<LoadValue>> loadValueMap = new EnumMap<>(ELoadValueType.class);

   /**
    * Offsets that accumulate from the manual increase and decrease methods and are added on top of
    * the computed value in updateLoadValue. They are cleared whenever the step type changes and on
    * reset.
    */
   private final Map<ELoadValueType, DoubleProperty> manualLoadChangeValues = new EnumMap<>(ELoadValueType.class);

   /**
    * Synthetic steps past the protocol's end, keyed by step index and created lazily by
    * calculateCurrentStep when infiniteLastStep is on.
    */
   private final SortedMap<Integer, ExerciseProtocolStep> copiedLastProtocolSteps = new TreeMap<>();

   /**
    * May exceed the last protocol index when infiniteLastStep is on; calculateCurrentStep then
    * resolves it to a copied step.
    */
   private final IntegerProperty currentStepIdx = new SimpleIntegerProperty();

   /**
    * Null when there is no protocol or the protocol has no steps.
    */
   private final ObjectBinding<ExerciseProtocolStep> currentStep;

   private final ObjectBinding<EExerciseStepType> currentStepType;

   private final BooleanProperty hold = new SimpleBooleanProperty(false);

   private final BooleanProperty pause = new SimpleBooleanProperty(false);

   /**
    * Requested by initRecovery(); the next automatic step change in updateStep jumps to the first
    * RECOVERY step instead of the following step, and reaching a Recover step clears it.
    */
   private final BooleanProperty initRecovery = new SimpleBooleanProperty(false);

   /**
    * While set, load values stay at zero because updateStep skips recalculation, and every manual
    * load change throws.
    */
   private final BooleanProperty fullRecovery = new SimpleBooleanProperty(false);

   private final BooleanProperty protocolModified = new SimpleBooleanProperty(false);

   private final BooleanProperty finished = new SimpleBooleanProperty(false);

   /**
    * When true, running past the last step continues with copies of it instead of finishing.
    */
   private final BooleanProperty infiniteLastStep = new SimpleBooleanProperty();

   private final BooleanProperty lastStepReached = new SimpleBooleanProperty();

   private final ObjectProperty<IExerciseProtocol> protocol = new SimpleObjectProperty<>();

   private final ProtocolRunnerTrendWriter trendWriter;

   private final IntegerProperty maxSpeed = new SimpleIntegerProperty(MAX_THEORETIC_SPEED);

   private final IntegerProperty maxElevation = new SimpleIntegerProperty(MAX_THEORETIC_ELEVATION);

   private final IntegerProperty maxLoad = new SimpleIntegerProperty(MAX_THEORETIC_LOAD);

   /**
    * Time in the current step, including any hold or pause time spent in it.
    */
   private Duration stepDuration = Duration.ZERO;

   /**
    * Hold and pause time within the current step; updateStep subtracts it so that load ramps and
    * step advancing freeze while held.
    */
   private Duration holdPauseDuration = Duration.ZERO;

   private Duration testDuration = Duration.ZERO;

   /**
    * Null until start; updateWithInstant measures elapsed time from it, so start must run before
    * update, next, hold, pause, resume or moveToPhase.
    */
   private Instant lastUpdate;

   /**
    * Receives each finished step together with the duration reported for it.
    */
   private final ObjectProperty<Consumer<Pair<ExerciseProtocolStep, Duration>>> onStepFinished = new SimpleObjectProperty<>();

   private final List<Consumer<ExerciseProtocolRunner>> clockListeners = new ArrayList<>();

   public ExerciseProtocolRunner(Clock clock, ExerciseListProtocol protocol) {
      this.clock = clock;
      this.protocol.set(protocol);
      trendWriter = new ProtocolRunnerTrendWriter(patientWeight);
      for (ELoadValueType valueType : ELoadValueType.values()) {
         loadValueMap.put(valueType, new SimpleObjectProperty<>());
         manualLoadChangeValues.put(valueType, new SimpleDoubleProperty());
      }
      resetLoadValueMaps();
      // The binding recomputes when currentStepIdx or protocol changes.
      currentStep = Bindings.createObjectBinding(() -> {
         // just a check to trigger invalidation
         currentStepIdx.get();
         if (this.protocol.get() == null || this.protocol.get().getStepCount() == 0) {
            return null;
         } else {
            return calculateCurrentStep();
         }
      }, currentStepIdx, this.protocol);
      // Maps a missing step to InvalidStepType so that listeners never see null.
      currentStepType =
         Bindings.createObjectBinding(() -> currentStep.get() == null ? InvalidStepType : currentStep.get().getStepType(), currentStep);
      // Fires only when the type actually changes, so manual offsets survive consecutive steps of
      // the same type and are dropped at a type boundary.
      currentStepType.addListener((observable, oldValue, newValue) -> {
         resetManualLoadChangeValues();
         // Reset recovery mode if recovery step reached
         if (newValue == Recover) {
            initRecovery.set(false);
            fullRecovery.set(false);
         }
      });
      // Make sure we get the step type invalidation before the property binding below
      lastStepReached.bind(Bindings.createBooleanBinding(() -> this.protocol.get() == null ? false
         : currentStepIdx.get() >= this.protocol.get()
            .getStepCount() - 1, currentStepIdx, this.protocol));
   }

   /**
    * Holds a single callback; setting a new one replaces the previous one.
    */
   public void setOnStepFinished(Consumer<Pair<ExerciseProtocolStep, Duration>> listener) {
      this.onStepFinished.set(listener);
   }

   public void addClockListener(Consumer<ExerciseProtocolRunner> clockListener) {
      clockListeners.add(clockListener);
   }

   /**
    * Resets first, so the new protocol starts at index 0 with no copied steps left over from the
    * old one.
    */
   public void setProtocol(IExerciseProtocol protocol) {
      reset();
      this.protocol.set(protocol);
   }

   public ObjectProperty<IExerciseProtocol> protocolProperty() {
      return protocol;
   }

   public void setInfiniteLastStep(boolean infiniteLastStep) {
      this.infiniteLastStep.set(infiniteLastStep);
   }

   public ReadOnlyBooleanProperty lastStepReachedProperty() {
      return lastStepReached;
   }

   public Duration getTestDuration() {
      return testDuration;
   }

   public Duration getStepDuration() {
      return stepDuration;
   }

   public Duration getHoldPauseDuration() {
      return holdPauseDuration;
   }

   /**
    * Returns the live map, not a copy.
    */
   public SortedMap<Integer, ExerciseProtocolStep> getCopiedLastProtocolSteps() {
      return copiedLastProtocolSteps;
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

   public ReadOnlyBooleanProperty protocolModifiedProperty() {
      return protocolModified;
   }

   public ReadOnlyBooleanProperty finishedProperty() {
      return finished;
   }

   public ObjectBinding<ExerciseProtocolStep> currentStepBinding() {
      return currentStep;
   }

   public ReadOnlyObjectProperty<LoadValue> loadValueProperty(ELoadValueType valueType) {
      return loadValueMap.get(valueType);
   }

   /**
    * The first update sees zero elapsed time, so it only computes the load values of step 0 and
    * notifies clock listeners.
    */
   public void start() {
      reset();
      lastUpdate = clock.instant();
      updateWithInstant(lastUpdate);
   }

   /**
    * If the last update already finished the run (last step elapsed), no second step-finished
    * event is fired.
    */
   public void stop() {
      update();
      if (!finished.get()) {
         finished.set(true);
         fireStepFinished(currentStep.get(), stepDuration);
         fireClockEvents();
      }
   }

   /**
    * Requires a current step in the WORK phase. While held, the unpaused step time stays constant,
    * so step advancing stops and ramped load values stay at their current level.
    */
   public void hold() {
      if (currentStep.get().getPhase() != EExercisePhase.WORK) {
         throw new IllegalStateException("Hold only allowed during work phase");
      }
      if (pause.get()) {
         throw new IllegalStateException("Hold not allowed while on pause");
      }
      if (!hold.get()) {
         // first update to make sure we are not pausing the time elapsed shortly before
         updateWithInstant(clock.instant());
         hold.set(true);
         protocolModified.set(true);
      }
   }

   /**
    * Only allowed for treadmill protocols. During a pause, updateLoadValue forces speed to 0,
    * while elevation stays frozen as with hold.
    */
   public void pause() {
      if (currentStep.get().getPhase() != EExercisePhase.WORK) {
         throw new IllegalStateException("Hold only allowed during work phase");
      }
      if (hold.get()) {
         throw new IllegalStateException("Pause not allowed while on hold");
      }
      if (protocol.get().getExerciseType() != Treadmill) {
         throw new IllegalStateException("Pause only supported for treadmill exercise types");
      }
      if (!pause.get()) {
         // first update to make sure we are not pausing the time elapsed shortly before
         updateWithInstant(clock.instant());
         pause.set(true);
         protocolModified.set(true);
      }
   }

   /**
    * Clears both flags; time elapsed since the last update is counted as hold or pause time before
    * they drop.
    */
   public void resume() {
      if (hold.get() || pause.get()) {
         // first update to make sure we are not resuming the time elapsed shortly before
         updateWithInstant(clock.instant());
         hold.set(false);
         pause.set(false);
      }
   }

   /**
    * On the last step this finishes the run even when infiniteLastStep is on; otherwise it
    * advances one step through changeStepIdx.
    */
   public void next() {
      updateWithInstant(clock.instant());
      // Captured before the step changes, so protocolModified depends on the phase being left.
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (hold.get() || pause.get()) {
         resume();
      }
      if (currentStepIdx.get() == protocol.get().getStepCount() - 1) {
         finished.set(true);
         fireStepFinished(currentStep.get(), stepDuration);
         // Sets the final step time to the nominal duration plus hold time plus the sub-second
         // part of testDuration; for example, 120 s plus 10 s of hold with testDuration 305.4 s
         // gives 130.4 s.
         stepDuration = calculateCurrentStep().getDuration()
            .plus(holdPauseDuration)
            .plus(Duration.ofMillis(testDuration.toMillis() % 1000));
      } else {
         changeStepIdx(currentStepIdx.get() + 1);
      }
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
      fireClockEvents();
   }

   /**
    * Does not move immediately; the jump to recovery happens at the next automatic step transition
    * in updateStep.
    */
   public void initRecovery() {
      if (hold.get() || pause.get()) {
         resume();
      }
      initRecovery.set(true);
   }

   /**
    * Jumps to the first step of the phase at or after the current index, so earlier phases can't
    * be reached; NoSuchElementException is thrown when no later step has that phase.
    */
   public void moveToPhase(EExercisePhase phase) {
      if (phase == currentStep.get().getPhase()) {
         throw new IllegalStateException("Move to phase not possible. Already in phase " + phase);
      }
      updateWithInstant(clock.instant());
      changeStepIdx(findPhaseIndex(phase, currentStepIdx.get()));
   }

   /**
    * Zeroes the three displayed load values once; updateStep then leaves them untouched until
    * reset.
    */
   public void fullRecovery() {
      if (currentStep.get().getPhase() != EExercisePhase.RECOVERY) {
         throw new IllegalStateException("Hold only allowed during recovery phase");
      }
      fullRecovery.set(true);
      loadValueMap.get(ELoadValueType.SPEED).set(new LoadValue(0, ELoadUnit.KMH));
      loadValueMap.get(ELoadValueType.ELEVATION).set(new LoadValue(0, ELoadUnit.PERCENT));
      loadValueMap.get(ELoadValueType.WATT).set(new LoadValue(0, ELoadUnit.WATT));
   }

   /**
    * Carries the sub-second part of testDuration into the new step and removes it from the
    * duration reported for the old one. For example, testDuration 65.3 s and stepDuration 20.3 s
    * report 20.0 s for the previous step and start the new step at 0.3 s; the reported value still
    * includes any hold time.
    */
   private void changeStepIdx(int stepIdx) {
      Duration stepRuntimeCorrection = Duration.ofMillis(testDuration.toMillis() % 1000);
      Duration previousDuration = stepDuration.minus(stepRuntimeCorrection);
      ExerciseProtocolStep previousStep = currentStep.get();
      // update state
      currentStepIdx.set(stepIdx);
      // we reset the step duration on every step change because on the next update the previous step rest is already calculated
      stepDuration = stepRuntimeCorrection;
      holdPauseDuration = Duration.ZERO;
      // and send event
      fireStepFinished(previousStep, previousDuration);
      fireClockEvents();
   }

   /**
    * Does nothing if no callback is set.
    */
   private void fireStepFinished(ExerciseProtocolStep step, Duration duration) {
      if (onStepFinished.get() != null) {
         onStepFinished.get().accept(Pair.of(step, duration));
      }
   }

   /**
    * The search includes startIdx itself. Indexes at or past the step count (copied steps) find
    * nothing and throw.
    */
   private int findPhaseIndex(EExercisePhase phase, int startIdx) {
      for (int idx = startIdx; idx < protocol.get().getStepCount(); idx++) {
         if (protocol.get().getStep(idx).getPhase() == phase) {
            return idx;
         }
      }
      throw new NoSuchElementException("No steps for phase: " + phase);
   }

   /**
    * Leaves the protocol, listeners and maxima untouched; lastUpdate becomes null, so start is
    * needed before time updates resume.
    */
   public void reset() {
      testDuration = Duration.ZERO;
      stepDuration = Duration.ZERO;
      holdPauseDuration = Duration.ZERO;
      hold.set(false);
      pause.set(false);
      initRecovery.set(false);
      fullRecovery.set(false);
      currentStepIdx.set(0);
      finished.set(false);
      lastUpdate = null;
      resetLoadValueMaps();
      protocolModified.set(false);
      copiedLastProtocolSteps.clear();
      fireClockEvents();
   }

   /**
    * The update that finishes the run writes no trend, because finished is checked after the time
    * update.
    */
   public void update() {
      updateWithInstant(clock.instant());
      if (!finished.get()) {
         writeErgoTrends();
      }
   }

   /**
    * After finishing, time no longer accumulates and the durations stay as clamped by updateStep.
    */
   private void updateWithInstant(Instant currentInstant) {
      if (finished.get()) {
         return;
      }
      Duration elapsedTime = Duration.between(lastUpdate, currentInstant);
      lastUpdate = currentInstant;
      testDuration = testDuration.plus(elapsedTime);
      updateStep(elapsedTime);
      fireClockEvents();
   }

   /**
    * For example, with 60 s steps, a stepDuration of 55 s and 70 s elapsed without hold, the
    * unpaused time is 125 s. The loop moves to step 1 with 65 s left, then to step 2 with 5 s
    * left, and fires two step-finished events of 60 s each. A single update can therefore cross
    * several steps.
    */
   private void updateStep(Duration elapsedTime) {
      if (hold.get() || pause.get()) {
         holdPauseDuration = holdPauseDuration.plus(elapsedTime);
      }
      // This local shadows the field, which is written only at the end, after the loop and the
      // load calculation.
      Duration stepDuration = this.stepDuration.plus(elapsedTime);
      // subtract the time we were on hold during this step
      Duration unpausedStepDuration = stepDuration.minus(holdPauseDuration);
      // When more time has elapsed than current step's duration, we have to go to the next step
      while (unpausedStepDuration.compareTo(calculateCurrentStep().getDuration()) >= 0) {
         // Advances if this is not the last step, or if infiniteLastStep is on, in which case the
         // index passes the protocol end and calculateCurrentStep supplies copies.
         if (currentStepIdx.get() != protocol.get().getStepCount() - 1 || infiniteLastStep.get()) {
            // Reports the nominal step duration plus its hold and pause time, not the measured
            // time.
            Duration previousDuration = calculateCurrentStep().getDuration().plus(holdPauseDuration);
            ExerciseProtocolStep previousStep = currentStep.get();
            // subtract the time that elapsed for the current step from unpaused step duration
            unpausedStepDuration = unpausedStepDuration.minus(calculateCurrentStep().getDuration());
            // and store it as the stepDuration so that we have this correct in the case we fall out of the while loop
            stepDuration = unpausedStepDuration;
            // move to the next step
            if (initRecovery.get()) {
               initRecovery.set(false);
               currentStepIdx.set(findPhaseIndex(RECOVERY, currentStepIdx.get()));
            } else {
               currentStepIdx.set(currentStepIdx.get() + 1);
            }
            // and reset the pause duration
            holdPauseDuration = Duration.ZERO;
            fireStepFinished(previousStep, previousDuration);
         } else {
            finished.set(true);
            // Clamp the durations to the end of the last step, keeping the hold time in the step duration
            stepDuration = calculateCurrentStep().getDuration().plus(holdPauseDuration);
            // Clamping the unpaused time makes the final load values those at the exact end of the
            // last step.
            unpausedStepDuration = calculateCurrentStep().getDuration();
            fireStepFinished(currentStep.get(), stepDuration);
            break;
         }
      }
      // Copied steps past the protocol end get no recalculation, so their loads keep the values
      // reached at the end of the last real step.
      if (!fullRecovery.get() && currentStepIdx.get() < protocol.get().getStepCount()) {
         calculateLoadValues(unpausedStepDuration);
      }
      this.stepDuration = stepDuration;
   }

   private void writeErgoTrends() {
      if (!sampleDataListeners.isEmpty()) {
         // One trend is created per update and the same instance goes to every listener.
         Pair<ChannelMetaData, IImmutableSampleList2D> trend = trendWriter.createTrend();
         for (ISampleDataListener listener : sampleDataListeners) {
            listener.sampleDataAdded(trend.getKey(), (ISampleList2D) trend.getValue());
         }
      }
   }

   /**
    * Types the step defines no value info for keep their previous value.
    */
   private void calculateLoadValues(Duration realElapsedStepTime) {
      for (ELoadValueType valueType : ELoadValueType.values()) {
         calculateCurrentStep().getStepValueInfo(valueType).ifPresent(info -> updateLoadValue(info, valueType, realElapsedStepTime));
      }
   }

   /**
    * The rate term is computed in double arithmetic, so milliseconds are not truncated: delta 0.1
    * per second at 2500 ms adds 0.25. For WATT_PER_KILOGRAMM, a factor of 75, an initial value of
    * 1.0 and a delta of 0.01 per second give 75 + 0.75 × 30 = 97.5 W after 30 s, plus the manual
    * WATT offset. Results are clamped to the range from 0 to the maximum.
    */
   private void updateLoadValue(LoadValueInfo info, ELoadValueType valueType, Duration realElapsedStepTime) {
      if (valueType == ELoadValueType.SPEED && pause.get()) {
         // During a pause, speed is 0 and the manual speed offset is ignored, though it is kept
         // for after the pause.
         double loadValue = 0;
         loadValueMap.get(valueType).set(new LoadValue(loadValue, info.getInitialValue().getUnit()));
      } else if (valueType == ELoadValueType.WATT_PER_KILOGRAMM) {
         double patientWeightInKg = patientWeight.get() == null ? 0 : patientWeight.get().doubleValue() / 10000;
         double initialValue = info.getInitialValue().getValue() * patientWeightInKg;
         double delta = info.getDeltaPerSecond() * patientWeightInKg;
         double loadValue = initialValue + delta * realElapsedStepTime.toMillis() / 1000
            + manualLoadChangeValues.get(ELoadValueType.WATT).doubleValue();
         loadValue = Math.min(loadValue, getMaxLoadValue(ELoadValueType.WATT));
         loadValue = Math.max(0, loadValue);
         loadValueMap.get(ELoadValueType.WATT).set(new LoadValue(loadValue, ELoadUnit.WATT));
      } else {
         double loadValue = info.getInitialValue().getValue()
            + info.getDeltaPerSecond() * realElapsedStepTime.toMillis() / 1000
            + manualLoadChangeValues.get(valueType).doubleValue();
         loadValue = Math.min(loadValue, getMaxLoadValue(valueType));
         loadValue = Math.max(0, loadValue);
         loadValueMap.get(valueType).set(new LoadValue(loadValue, info.getInitialValue().getUnit()));
      }
   }

   /**
    * Only ELEVATION, SPEED and WATT have maxima; the per-kilogram branch passes WATT, so that type
    * never reaches the default case.
    */
   private double getMaxLoadValue(ELoadValueType valueType) {
      switch (valueType) {
         case ELEVATION:
            return maxElevation.get();
         case SPEED:
            return maxSpeed.get();
         case WATT:
            return maxLoad.get();
         default:
            throw new UnsupportedOperationException("ELoadValueType unknown: " + valueType);
      }
   }

   /**
    * Throws for a missing protocol, for a negative index, and for an index past the end when
    * infiniteLastStep is off.
    */
   private ExerciseProtocolStep calculateCurrentStep() {
      int stepIdx = currentStepIdx.get();
      IExerciseProtocol prot = protocol.get();
      if (prot == null) {
         throw new IllegalStateException("Protocol not defined");
      }
      if (infiniteLastStep.get() && stepIdx >= prot.getStepCount()) {
         if (!copiedLastProtocolSteps.containsKey(stepIdx)) {
            copyLastProtocolStep(stepIdx);
         }
         return copiedLastProtocolSteps.get(stepIdx);
      } else if (stepIdx >= 0 && stepIdx < prot.getStepCount()) {
         return prot.getStep(stepIdx);
      } else {
         throw new ArrayIndexOutOfBoundsException("Invalid step index: " + stepIdx);
      }
   }

   /**
    * The step number within the phase continues from the last real step: the first copy gets the
    * last number plus 1, the next one plus 2. This assumes copies are created in index order. The
    * copy reuses the last step's phase, type, duration and value infos.
    */
   private void copyLastProtocolStep(int stepIdx) {
      ExerciseProtocolStep lastStep = protocol.get().getStep(protocol.get().getStepCount() - 1);
      Map<ELoadValueType, LoadValueInfo> stepValueInfoMap = new EnumMap<>(ELoadValueType.class);
      for (ELoadValueType type : ELoadValueType.values()) {
         lastStep.getStepValueInfo(type).ifPresent(value -> stepValueInfoMap.put(type, value));
      }

      copiedLastProtocolSteps.put(stepIdx,
         new ExerciseProtocolStep(lastStep.getPhase(), lastStep.getStepIdxInPhase() + copiedLastProtocolSteps.size() + 1, lastStep.getStepType(),
            lastStep.getDuration(),
            stepValueInfoMap, false));
      fireClockEvents();
   }

   /**
    * The delta is clamped so the value stops at maxSpeed; for example, 39.8 with a maximum of 40
    * rises by 0.2. The same delta goes into the manual offset, so the change persists when the
    * next update recomputes the value from the step.
    */
   public void increaseSpeed() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing speed not allowed while in full recovery");
      }
      double delta = SPEED_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.SPEED).get();
      if (current.getValue() + delta > maxSpeed.intValue()) {
         delta = maxSpeed.intValue() - current.getValue();
      }
      loadValueMap.get(ELoadValueType.SPEED).set(new LoadValue(current.getValue() + delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.SPEED).set(manualLoadChangeValues.get(ELoadValueType.SPEED).get() + delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   /**
    * The delta is clamped so the value stops at 0; for example, 0.3 drops by 0.3, and the offset
    * is lowered by the same amount.
    */
   public void decreaseSpeed() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing speed not allowed while in full recovery");
      }
      double delta = SPEED_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.SPEED).get();
      if (current.getValue() - delta < 0d) {
         delta = current.getValue();
      }
      loadValueMap.get(ELoadValueType.SPEED).set(new LoadValue(current.getValue() - delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.SPEED).set(manualLoadChangeValues.get(ELoadValueType.SPEED).get() - delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   /**
    * Same clamping and offset handling as increaseSpeed, bounded by maxElevation.
    */
   public void increaseElevation() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing elevation not allowed while in full recovery");
      }
      double delta = ELEVATION_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.ELEVATION).get();
      if (current.getValue() + delta > maxElevation.intValue()) {
         delta = maxElevation.intValue() - current.getValue();
      }
      loadValueMap.get(ELoadValueType.ELEVATION).set(new LoadValue(current.getValue() + delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.ELEVATION).set(manualLoadChangeValues.get(ELoadValueType.ELEVATION).get() + delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   /**
    * Same as decreaseSpeed for elevation, never going below 0.
    */
   public void decreaseElevation() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing elevation not allowed while in full recovery");
      }
      double delta = ELEVATION_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.ELEVATION).get();
      if (current.getValue() - delta < 0d) {
         delta = current.getValue();
      }
      loadValueMap.get(ELoadValueType.ELEVATION).set(new LoadValue(current.getValue() - delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.ELEVATION).set(manualLoadChangeValues.get(ELoadValueType.ELEVATION).get() - delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   /**
    * Same as increaseSpeed for the WATT value, bounded by maxLoad in steps of LOAD_DELTA; the WATT
    * offset also applies to per-kilogram steps.
    */
   public void increaseLoad() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing load not allowed while in full recovery");
      }
      double delta = LOAD_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.WATT).get();
      if (current.getValue() + delta > maxLoad.intValue()) {
         delta = maxLoad.intValue() - current.getValue();
      }
      loadValueMap.get(ELoadValueType.WATT).set(new LoadValue(current.getValue() + delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.WATT).set(manualLoadChangeValues.get(ELoadValueType.WATT).get() + delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   /**
    * Same as decreaseSpeed for the WATT value, never going below 0.
    */
   public void decreaseLoad() {
      if (fullRecovery.get()) {
         throw new IllegalStateException("Changing load not allowed while in full recovery");
      }
      double delta = LOAD_DELTA;
      LoadValue current = loadValueMap.get(ELoadValueType.WATT).get();
      if (current.getValue() - delta < 0d) {
         delta = current.getValue();
      }
      loadValueMap.get(ELoadValueType.WATT).set(new LoadValue(current.getValue() - delta, current.getUnit()));
      manualLoadChangeValues.get(ELoadValueType.WATT).set(manualLoadChangeValues.get(ELoadValueType.WATT).get() - delta);
      EExercisePhase currentPhase = currentStep.get().getPhase();
      if (currentPhase == WORK || currentPhase == RECOVERY) {
         protocolModified.set(true);
      }
   }

   public void addSampleDataListener(ISampleDataListener listener) {
      sampleDataListeners.add(listener);
   }

   public void removeSampleDataListener(ISampleDataListener listener) {
      sampleDataListeners.remove(listener);
   }

   /**
    * Read by the per-kilogram load calculation and by the trend writer.
    */
   public ObjectProperty<Integer> patientWeightProperty() {
      return patientWeight;
   }

   /**
    * WATT_PER_KILOGRAMM is given no value here, since its results are stored under WATT.
    */
   private void resetLoadValueMaps() {
      loadValueMap.get(ELoadValueType.SPEED).set(new LoadValue(0, ELoadUnit.KMH));
      loadValueMap.get(ELoadValueType.ELEVATION).set(new LoadValue(0, ELoadUnit.PERCENT));
      loadValueMap.get(ELoadValueType.WATT).set(new LoadValue(0, ELoadUnit.WATT));
      resetManualLoadChangeValues();
   }

   private void resetManualLoadChangeValues() {
      manualLoadChangeValues.values().forEach(value -> value.set(0d));
   }

   /**
    * Changed maxima take effect on the next load calculation and manual change; current values are
    * not re-clamped immediately.
    */
   public IntegerProperty maxSpeedProperty() {
      return maxSpeed;
   }

   public IntegerProperty maxElevationProperty() {
      return maxElevation;
   }

   public IntegerProperty maxLoadProperty() {
      return maxLoad;
   }

   int getStepIdx() {
      return currentStepIdx.get();
   }

   /**
    * Listeners run synchronously on the calling thread, once per update or state change.
    */
   private void fireClockEvents() {
      clockListeners.forEach(clockListener -> clockListener.accept(this));
   }
}

/*
 * Collects the steps of one exercise protocol through chained calls and returns them as one
 * ordered list, for treadmill (elevation and speed) or bike (load with unit). Callers set a pre
 * step and a warm-up step, add work steps with load, close them with endLoad, then add recovery
 * steps and call createSteps. The previous* fields hold the last load call's values. With a ramp,
 * a work step is written only once its next target is known, so each load or endLoad call emits
 * the step before it. recover refuses to run while that pending state is set.
 */
package ch.schiller.recording.exercise.acquire.protocols;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.recording.exercise.acquire.EExercisePhase;
import ch.schiller.recording.exercise.acquire.ExerciseProtocolStep;
import ch.schiller.recording.exercise.acquire.protocols.bike.BikeStepInfo;
import ch.schiller.recording.exercise.acquire.protocols.treadmill.TreadmillStepInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class ProtocolStepBuilder {

    /**
     * Work steps in emitted order; their 1-based numbers come from this list's size at the time
     * each is added.
     */
    private final List<ExerciseProtocolStep> loadSteps = new ArrayList<>();
    private final List<ExerciseProtocolStep> recoverSteps = new ArrayList<>();
    /**
     * Decides only whether createSteps puts the warm-up into the result; warmup must still be set
     * either way.
     */
    private final boolean addWarmup;
    private final boolean useRamp;
    private ExerciseProtocolStep warmup;
    private ExerciseProtocolStep pre;

    /**
     * Values of the last load call, still waiting to be emitted in ramp mode; null means no load
     * sequence is open. Treadmill methods use elevation and speed, bike methods use load, and both
     * share the duration.
     */
    private Duration previousDuration = null;
    private Double previousLoad = null;
    private Double previousElevation = null;
    private Double previousSpeed = null;

    public ProtocolStepBuilder(boolean addWarmup, boolean useRamp) {
        this.addWarmup = addWarmup;
        this.useRamp = useRamp;
    }

    /**
     * Builds the standing treadmill pre step with the fixed warm-up duration.
     * TreadmillStepInfo.create takes speed before elevation, the reverse of this method's
     * parameters, and the trailing flag is true here.
     */
    public ProtocolStepBuilder pre(double elevation, double speed) {
        pre = new ExerciseProtocolStep(
                EExercisePhase.PRE,
                1,
                EExerciseStepType.Standing,
                ExerciseProtocolStep.WARMUP_STEP_DURATION,
                TreadmillStepInfo.create(speed, elevation),
                true);
        return this;
    }

    /**
     * Bike pre step: sitting, load in watts, same fixed duration and a true trailing flag.
     */
    public ProtocolStepBuilder pre(double load) {
        pre = new ExerciseProtocolStep(
                EExercisePhase.PRE,
                1,
                EExerciseStepType.Sitting,
                ExerciseProtocolStep.WARMUP_STEP_DURATION,
                BikeStepInfo.create(load, ELoadUnit.WATT),
                true);
        return this;
    }

    /**
     * Calling again replaces the earlier warm-up step; its trailing flag is false, unlike the pre
     * step.
     */
    public ProtocolStepBuilder warmup(double elevation, double speed) {
        warmup = new ExerciseProtocolStep(
                EExercisePhase.WARMUP,
                1,
                EExerciseStepType.WarmUp,
                ExerciseProtocolStep.WARMUP_STEP_DURATION,
                TreadmillStepInfo.create(speed, elevation),
                false);
        return this;
    }

    /**
     * Bike warm-up, always in watts, whatever unit the work steps use later.
     */
    public ProtocolStepBuilder warmup(double load) {
        warmup = new ExerciseProtocolStep(
                EExercisePhase.WARMUP,
                1,
                EExerciseStepType.WarmUp,
                ExerciseProtocolStep.WARMUP_STEP_DURATION,
                BikeStepInfo.create(load, ELoadUnit.WATT),
                false);
        return this;
    }

    public ProtocolStepBuilder load(Duration duration, double elevation, double speed, boolean triggerNIBP) {
        // With a ramp, the previous step is emitted with per-second deltas towards the current values
        if (useRamp && (previousElevation != null && previousSpeed != null && previousDuration != null)) {
            // Example: load(2, 10, 2.7, ...) then load(3, 12, 4.0, ...) emits a 120 s step at
            // speed 2.7 and elevation 10, with dSpeed (4.0-2.7)/120 ≈ 0.0108 and dElevation
            // (12-10)/120 ≈ 0.0167 per second. The first call in ramp mode emits nothing, and the
            // emitted step takes triggerNIBP from the current call.
            double dSpeed = calcDeltaValuePerSecond(previousDuration.getSeconds(), speed, previousSpeed), dElevation = calcDeltaValuePerSecond(previousDuration.getSeconds(), elevation, previousElevation);
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            previousDuration,
                            TreadmillStepInfo.create(previousSpeed, previousElevation, dSpeed, dElevation),
                            triggerNIBP));
        } else if (!useRamp) {
            // Without a ramp, the step is added at once with its own duration and values and no
            // deltas.
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            duration,
                            TreadmillStepInfo.create(speed, elevation),
                            triggerNIBP));
        }

        // Stored in both modes; without a ramp they serve only the open and closed checks in
        // endLoad and recover.
        previousDuration = duration;
        previousElevation = elevation;
        previousSpeed = speed;
        return this;
    }

    /**
     * Whole-minute convenience; 0 minutes gives a zero duration, which a later ramp delta would
     * divide by.
     */
    public ProtocolStepBuilder load(int minutes, double elevation, double speed, boolean triggerNIBP) {
        return load(Duration.ofMinutes(minutes), elevation, speed, triggerNIBP);
    }

    public ProtocolStepBuilder load(Duration duration, double load, ELoadUnit loadUnit, boolean triggerNIBP) {
        // With a ramp, the previous step is emitted with a per-second delta towards the current load
        if (useRamp && previousLoad != null && previousDuration != null) {
            // Example: load(2, 50, WATT, ...) then load(2, 75, WATT, ...) emits a 120 s step
            // starting at 50 with dLoad (75-50)/120 ≈ 0.208 per second, stored with the current
            // call's unit.
            final double dLoad = calcDeltaValuePerSecond(previousDuration.getSeconds(), load, previousLoad);
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            previousDuration,
                            BikeStepInfo.create(previousLoad, dLoad, loadUnit),
                            triggerNIBP));
        } else if (!useRamp) {
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            duration,
                            BikeStepInfo.create(load, loadUnit),
                            triggerNIBP));
        }

        previousDuration = duration;
        previousLoad = load;
        return this;
    }

    public ProtocolStepBuilder load(int minutes, double load, ELoadUnit loadUnit, boolean triggerNIBP) {
        return load(Duration.ofMinutes(minutes), load, loadUnit, triggerNIBP);
    }

    /**
     * The arguments are the end values of the last ramp and are unused without a ramp. In that
     * mode load has already added every step, so this call only clears the pending state. It
     * throws if no treadmill load sequence is open.
     */
    public ProtocolStepBuilder endLoad(double elevation, double speed, boolean triggerNIBP) {
        if (previousElevation == null || previousSpeed == null || previousDuration == null) {
            throw new IllegalStateException("You must first call load(...) to initialize a load step before finishing them.");
        }
        if (useRamp) {
            double dSpeed = calcDeltaValuePerSecond(previousDuration.getSeconds(), speed, previousSpeed),
                    dElevation = calcDeltaValuePerSecond(previousDuration.getSeconds(), elevation, previousElevation);
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            previousDuration,
                            TreadmillStepInfo.create(previousSpeed, previousElevation, dSpeed, dElevation),
                            triggerNIBP));
        }
        // recover checks for these nulls, and a later ramp load call then starts a fresh sequence
        // that emits nothing at first.
        previousDuration = null;
        previousElevation = null;
        previousSpeed = null;
        return this;
    }

    /**
     * Bike counterpart; the unit given here is stored on the final ramp step.
     */
    public ProtocolStepBuilder endLoad(double load, ELoadUnit loadUnit, boolean triggerNIBP) {
        if (previousLoad == null || previousDuration == null) {
            throw new IllegalStateException("You must first call load(...) to initialize a load step before finishing them.");
        }
        if (useRamp) {
            final double dLoad = calcDeltaValuePerSecond(previousDuration.getSeconds(), load, previousLoad);
            loadSteps.add(
                    new ExerciseProtocolStep(
                            EExercisePhase.WORK,
                            loadSteps.size() + 1,
                            EExerciseStepType.Work,
                            previousDuration,
                            BikeStepInfo.create(previousLoad, dLoad, loadUnit),
                            triggerNIBP));
        }
        previousDuration = null;
        previousLoad = null;
        return this;
    }

    public ProtocolStepBuilder recover(Duration duration, double elevation, double speed, boolean triggerNIBP) {
        // Fails while a treadmill load sequence is open, in either mode, because load always
        // stores the previous values.
        if (previousElevation != null || previousSpeed != null || previousDuration != null) {
            throw new IllegalStateException("load steps must be finished by calling endstep method.");
        }
        // Recovery steps are numbered from 1 in their own list, independent of the work steps.
        recoverSteps.add(
                new ExerciseProtocolStep(
                        EExercisePhase.RECOVERY,
                        recoverSteps.size() + 1,
                        EExerciseStepType.Recover,
                        duration,
                        TreadmillStepInfo.create(speed, elevation),
                        triggerNIBP));

        return this;
    }

    public ProtocolStepBuilder recover(Duration duration, double load, ELoadUnit loadUnit, boolean triggerNIBP) {
        // Also catches an open treadmill sequence, through the shared previousDuration.
        if (previousLoad != null || previousDuration != null) {
            throw new IllegalStateException("load steps must be finished by calling endstep method.");
        }
        recoverSteps.add(
                new ExerciseProtocolStep(
                        EExercisePhase.RECOVERY,
                        recoverSteps.size() + 1,
                        EExerciseStepType.Recover,
                        duration,
                        BikeStepInfo.create(load, loadUnit),
                        triggerNIBP));
        return this;
    }

    public ProtocolStepBuilder recover(int minutes, double elevation, double speed, boolean triggerNIBP) {
        return recover(Duration.ofMinutes(minutes), elevation, speed, triggerNIBP);
    }

    public ProtocolStepBuilder recover(int minutes, double load, ELoadUnit loadUnit, boolean triggerNIBP) {
        return recover(Duration.ofMinutes(minutes), load, loadUnit, triggerNIBP);
    }

    /**
     * The checks run in this order, so a builder missing several parts reports the pre step first.
     * The result is a new list: pre at index 0, then the warm-up at index 1 only if addWarmup,
     * then the work steps, then the recovery steps. The builder's own lists are left unchanged, so
     * repeated calls give equal lists.
     */
    public List<ExerciseProtocolStep> createSteps() {
        if (pre == null) {
            throw new IllegalStateException("Pre step not defined for protocol");
        }
        if (warmup == null) {
            throw new IllegalStateException("Warmup step not defined for protocol");
        }
        if (recoverSteps.isEmpty()) {
            throw new IllegalStateException("No recover steps defined for protocol");
        }
        if (loadSteps.isEmpty()) {
            throw new IllegalStateException("No work steps defined for protocol");
        }

        final List<ExerciseProtocolStep> steps = new ArrayList<>(loadSteps);
        steps.add(0, pre);
        if (addWarmup) {
            steps.add(1, warmup);
        }
        steps.addAll(recoverSteps);
        return steps;
    }

    /**
     * Gives the linear change per second from currentValue to value. Dividing doubles by zero
     * seconds gives infinity or NaN instead of throwing, and callers pass getSeconds(), which
     * drops any fraction of a second.
     */
    private double calcDeltaValuePerSecond(double seconds, double value, double currentValue) {
        return (value - currentValue) / seconds;
    }
}

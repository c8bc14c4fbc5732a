package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Represents a step in the exercise protocol.
 */
public final class ExerciseProtocolStep {

    /**
     * One year, so a warm-up step in practice never ends by its timer.
     */
    public static final Duration WARMUP_STEP_DURATION = Duration.ofDays(365); // Basically start without a timer
    /**
     * Not null-checked, unlike stepType and duration.
     */
    private final EExercisePhase phase;
    private final EExerciseStepType stepType;
    private final Duration duration;
    private final Map<ELoadValueType, LoadValueInfo> stepValueInfoMap;
    private final int stepIdxInPhase;
    private final boolean triggerNIBP;

    /**
     * @param stepType       the type of the step
     * @param duration       the duration of the step
     * @param stepValueInfoMap the load value information of the step, by load value type
     */
    public ExerciseProtocolStep(EExercisePhase phase, int stepIdxInPhase, EExerciseStepType stepType, Duration duration, Map<ELoadValueType, LoadValueInfo> stepValueInfoMap, boolean triggerNIBP) {
        this.phase = phase;
        this.stepIdxInPhase = stepIdxInPhase;
        this.stepType = Objects.requireNonNull(stepType);
        this.duration = Objects.requireNonNull(duration);
        // Stored as passed without a copy. The getter returns this same map, so changes to it are
        // visible here.
        this.stepValueInfoMap = Objects.requireNonNull(stepValueInfoMap);
        this.triggerNIBP = triggerNIBP;
    }

    public EExercisePhase getPhase() {
        return phase;
    }

    public int getStepIdxInPhase() {
        return stepIdxInPhase;
    }

    public EExerciseStepType getStepType() {
        return stepType;
    }

    public Duration getDuration() {
        return duration;
    }

    /**
     * Empty both when the type has no entry and when it maps to null.
     */
    public Optional<LoadValueInfo> getStepValueInfo(ELoadValueType type) {
        return Optional.ofNullable(stepValueInfoMap.get(type));
    }


    public Map<ELoadValueType, LoadValueInfo> getLoadValueInfoMap() {
        return stepValueInfoMap;
    }

    public boolean isTriggerNIBP() {
        return triggerNIBP;
    }
}

/*
 * Stores a user-defined exercise protocol as an XML-bound list of Work and Recover steps and
 * rebuilds a runnable IExerciseProtocol from it. One constructor captures an existing protocol by
 * copying only its Work and Recover steps with their initial load values; the others fill the
 * fields directly. convertToExerciseProtocol replays the steps into a ProtocolStepBuilder. Bicycle
 * steps use watts or watts per kilogram depending on loadWeight, and treadmill steps use elevation
 * and speed. Whenever a run of Work steps is followed by a Recover step, an extrapolated end load
 * is inserted before the recovery.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.ExerciseListProtocol;
import ch.schiller.recording.exercise.acquire.ExerciseProtocolStep;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
@SuppressWarnings("FieldMayBeFinal")
public class CustomExerciseProtocol {

    /**
     * Lookup and deletion in CustomExerciseProtocolSetting match on this value, and it is passed
     * as the key argument of the converted ExerciseListProtocol.
     */
    private String key;
    private EExerciseType exerciseType;
    /**
     * Instances from the no-argument constructor start with warm-up on and ramp off.
     * convertToExerciseProtocol takes its own warm-up and ramp flags instead of reading these
     * fields.
     */
    private boolean warmupStage = true;
    private boolean ramp = false;
    /**
     * When true, bicycle loads are read and written as watts per kilogram instead of watts.
     * Treadmill conversion does not look at it.
     */
    private boolean loadWeight = false;

    /**
     * Each entry is written as a repeated "step" element. The conversions accept only Work and
     * Recover steps and throw on any other type.
     */
    @XmlElement(name = "step")
    private final ArrayList<CustomExerciseProtocolStep> steps = new ArrayList<>();

    public CustomExerciseProtocol() {
    }

    public CustomExerciseProtocol(String key, EExerciseType exerciseType, boolean warmupStage, boolean ramp, boolean loadWeight) {
        this.key = key;
        this.exerciseType = exerciseType;
        this.warmupStage = warmupStage;
        this.ramp = ramp;
        this.loadWeight = loadWeight;
    }

    public CustomExerciseProtocol(IExerciseProtocol exerciseProtocol, boolean loadWeight) {
        this(exerciseProtocol.getProtocolName(),
                exerciseProtocol.getExerciseType(),
                exerciseProtocol.hasWarmup(),
                exerciseProtocol.hasRamp(),
                loadWeight);

        // Other step types of the source are dropped; the conversion adds its own fixed pre and
        // warm-up stages.
        for (int i = 0; i < exerciseProtocol.getStepCount(); i++) {
            ExerciseProtocolStep step = exerciseProtocol.getStep(i);
            if (step.getStepType() == EExerciseStepType.Work || step.getStepType() == EExerciseStepType.Recover) {
                // Only the initial value of each load value info is kept, keyed by its load value
                // type.
                final Map<ELoadValueType, LoadValue> valueMap = new EnumMap<>(ELoadValueType.class);
                step.getLoadValueInfoMap().entrySet().stream().forEach((entry) -> {
                    LoadValue value = valueMap.put(entry.getKey(), entry.getValue().getInitialValue());
                });
                steps.add(new CustomExerciseProtocolStep(step.getStepType(),
                        step.getDuration(),
                        step.isTriggerNIBP(),
                        valueMap));
            }
        }
    }

    /**
     * Returns the backing list itself, so callers that add, remove or edit steps change this
     * protocol, its equality and its hash.
     */
    public List<CustomExerciseProtocolStep> getStepList() {
        return steps;
    }

    /**
     * An index at or past the end gives an empty Optional, e.g. index 3 on a three-step list.
     */
    public Optional<CustomExerciseProtocolStep> getStepByIndex(int index) {
        if (index < steps.size()) {
            return Optional.of(steps.get(index));
        }

        return Optional.ofNullable(null);
    }

    /**
     * Only Bicycle and Treadmill are handled, and any other type throws
     * UnsupportedOperationException. The warm-up and ramp flags come from the arguments, not from
     * this object's fields.
     */
    public IExerciseProtocol convertToExerciseProtocol(boolean hasWarmup, boolean hasRamp) {
        switch (getType()) {
            case Bicycle:
                return convertBikeProtocol(hasWarmup, hasRamp);

            case Treadmill:
                return convertTreadmillProtocol(hasWarmup, hasRamp);

            default:
                throw new UnsupportedOperationException("Exercise type not supported");
        }
    }

    /**
     * Converts with warm-up and ramp on and asks the built protocol, so it throws for the same
     * unsupported types and steps as convertToExerciseProtocol.
     */
    public boolean isDefault() {
        return convertToExerciseProtocol(true, true).isDefault();
    }

    /**
     * Only Work durations count; for example, Work 3 min, Work 2 min and Recover 1 min give 5 min.
     * With no Work steps the result is zero.
     */
    public Duration getExerciseDuration() {
        Duration totalWork = Duration.ZERO;
        for (CustomExerciseProtocolStep step : steps) {
            if (step.getStepType() == EExerciseStepType.Work) {
                totalWork = totalWork.plus(step.getDuration());
            }
        }

        return totalWork;
    }

    private IExerciseProtocol convertBikeProtocol(boolean hasWarmup, boolean hasRamp) {
        ProtocolStepBuilder builder = new ProtocolStepBuilder(hasWarmup, hasRamp);
        // Fixed pre-exercise and warm-up values go to the builder ahead of every stored step.
        builder.pre(0d);
        builder.warmup(25d);

        // These track the two most recent Work steps of the current run, which computeEndLoadValue
        // needs to extrapolate the end load.
        CustomExerciseProtocolStep secondLastWorkStep = null;
        CustomExerciseProtocolStep lastWorkStep = null;

        for (CustomExerciseProtocolStep step : steps) {
            switch (step.getStepType()) {
                case Work:
                    // Every Work and Recover step must carry an entry for the load type chosen by
                    // loadWeight; otherwise the map lookup yields null before getValue is called.
                    builder.load(
                            step.getDuration(),
                            step.getLoadValuesAsMap().get(getLoadValueType()).getValue(),
                            getLoadUnit(),
                            step.isTriggerNIBP());

                    secondLastWorkStep = lastWorkStep;
                    lastWorkStep = step;

                    break;

                case Recover:
                    // A Recover after one or more Work steps first emits the end load of that run,
                    // then clears the trackers so the next run extrapolates on its own. A Recover
                    // after another Recover adds no end load, and Work steps at the end of the
                    // list get none.
                    if (lastWorkStep != null) {
                        computeBikeEndLoad(builder, lastWorkStep, secondLastWorkStep);
                        secondLastWorkStep = null;
                        lastWorkStep = null;
                    }

                    builder.recover(step.getDuration(),
                            step.getLoadValuesAsMap().get(getLoadValueType()).getValue(),
                            getLoadUnit(),
                            step.isTriggerNIBP());

                    break;

                default:
                    throw new UnsupportedOperationException("Protocol step type not supported");

            }
        }

        return new ExerciseListProtocol(EExerciseType.Bicycle, getKey(), builder.createSteps());
    }

    private IExerciseProtocol convertTreadmillProtocol(boolean hasWarmup, boolean hasRamp) {
        ProtocolStepBuilder builder = new ProtocolStepBuilder(hasWarmup, hasRamp);
        // The treadmill path also starts with fixed pre and warm-up values, each given as two
        // numbers.
        builder.pre(0d, 0d);
        builder.warmup(0d, 1.6d);

        CustomExerciseProtocolStep secondLastWorkStep = null;
        CustomExerciseProtocolStep lastWorkStep = null;

        for (CustomExerciseProtocolStep step : steps) {
            switch (step.getStepType()) {
                case Work:
                    // Treadmill steps must carry both ELEVATION and SPEED entries, and loadWeight
                    // plays no part here.
                    builder.load(
                            step.getDuration(),
                            step.getLoadValuesAsMap().get(ELoadValueType.ELEVATION).getValue(),
                            step.getLoadValuesAsMap().get(ELoadValueType.SPEED).getValue(),
                            step.isTriggerNIBP());

                    secondLastWorkStep = lastWorkStep;
                    lastWorkStep = step;

                    break;

                case Recover:
                    // This follows the same end-load rule as the bicycle path, applied to
                    // elevation and speed separately.
                    if (lastWorkStep != null) {
                        computeTreadmillEndLoad(builder, lastWorkStep, secondLastWorkStep);
                        secondLastWorkStep = null;
                        lastWorkStep = null;
                    }

                    builder.recover(step.getDuration(),
                            step.getLoadValuesAsMap().get(ELoadValueType.ELEVATION).getValue(),
                            step.getLoadValuesAsMap().get(ELoadValueType.SPEED).getValue(),
                            step.isTriggerNIBP());

                    break;

                default:
                    throw new UnsupportedOperationException("Protocol step type not supported");

            }
        }

        return new ExerciseListProtocol(EExerciseType.Treadmill, getKey(), builder.createSteps());
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public EExerciseType getType() {
        return exerciseType;
    }

    public boolean hasWarmup() {
        return warmupStage;
    }

    public void setWarmup(boolean warmupStage) {
        this.warmupStage = warmupStage;
    }

    public boolean hasRamp() {
        return ramp;
    }

    public void setHasRamp(boolean ramp) {
        this.ramp = ramp;
    }

    public boolean isLoadWeight() {
        return loadWeight;
    }

    public void setLoadWeight(boolean loadWeight) {
        this.loadWeight = loadWeight;
    }

    @Override
    public int hashCode() {
        // Every field, including the step list, feeds the hash. Because all of them can change, an
        // instance edited while held in a hash-based collection can no longer be found there.
        int hash = 3;
        hash = 37 * hash + Objects.hashCode(this.key);
        hash = 37 * hash + Objects.hashCode(this.exerciseType);
        hash = 37 * hash + (this.warmupStage ? 1 : 0);
        hash = 37 * hash + (this.ramp ? 1 : 0);
        hash = 37 * hash + (this.loadWeight ? 1 : 0);
        hash = 37 * hash + Objects.hashCode(this.steps);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CustomExerciseProtocol other = (CustomExerciseProtocol) obj;
        if (this.warmupStage != other.warmupStage) {
            return false;
        }
        if (this.ramp != other.ramp) {
            return false;
        }
        if (this.loadWeight != other.loadWeight) {
            return false;
        }
        if (!Objects.equals(this.key, other.key)) {
            return false;
        }
        if (this.exerciseType != other.exerciseType) {
            return false;
        }
        if (!Objects.equals(this.steps, other.steps)) {
            return false;
        }
        return true;
    }

    /**
     * Extrapolates a single value of the watts or watts-per-kilogram entry and adds it as end
     * load, with the NIBP flag of the last Work step.
     */
    private void computeBikeEndLoad(ProtocolStepBuilder builder, CustomExerciseProtocolStep lastWorkStep,  CustomExerciseProtocolStep secondLastWorkStep) {
        double load = computeEndLoadValue(getLoadValueType(), lastWorkStep, secondLastWorkStep);
        builder.endLoad(load, getLoadUnit(), lastWorkStep.isTriggerNIBP());
    }

    /**
     * Elevation and speed are each extrapolated separately from the same pair of Work steps.
     */
    private void computeTreadmillEndLoad(ProtocolStepBuilder builder, CustomExerciseProtocolStep lastWorkStep,  CustomExerciseProtocolStep secondLastWorkStep) {
        double elevation = computeEndLoadValue(ELoadValueType.ELEVATION, lastWorkStep, secondLastWorkStep);
        double speed = computeEndLoadValue(ELoadValueType.SPEED, lastWorkStep, secondLastWorkStep);
        builder.endLoad(elevation, speed, lastWorkStep.isTriggerNIBP());
    }

    /**
     * Continues the load trend of the last two Work steps over the length of the last one.
     * Example: second-last 100 W for 120 s and last 125 W for 60 s give delta 25, 25 / 120 ≈ 0.208
     * per second, times 60 = 12.5, result 137.5. With only one Work step in the run, the result is
     * that step's own value.
     */
    private double computeEndLoadValue(ELoadValueType type, CustomExerciseProtocolStep lastWorkStep,  CustomExerciseProtocolStep secondLastWorkStep) {
        double newValue;
        if (secondLastWorkStep == null) {
            newValue = 0d;
        } else {
            // Only whole seconds count here; any sub-second part of the duration is dropped.
            int seconds = (int) secondLastWorkStep.getDuration().getSeconds();
            double delta = lastWorkStep.getLoadValuesAsMap().get(type).getValue() - secondLastWorkStep.getLoadValuesAsMap().get(type).getValue();
            double deltaPerSecond = delta / seconds;
            newValue = deltaPerSecond * lastWorkStep.getDuration().getSeconds();
        }

        return lastWorkStep.getLoadValuesAsMap().get(type).getValue() + newValue;

    }

    /**
     * getLoadValueType makes the same loadWeight choice, so the value that is read and the unit
     * that is written always match.
     */
    private ELoadUnit getLoadUnit() {
        return isLoadWeight() ? ELoadUnit.WATT_PER_KILOGRAMM : ELoadUnit.WATT;
    }

    private ELoadValueType getLoadValueType() {
        return isLoadWeight() ? ELoadValueType.WATT_PER_KILOGRAMM : ELoadValueType.WATT;
    }

}

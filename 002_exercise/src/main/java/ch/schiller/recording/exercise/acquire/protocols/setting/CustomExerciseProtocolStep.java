/*
 * Holds one step of a custom protocol, with its type, duration, NIBP trigger flag and load values,
 * in a form JAXB writes as XML. Loads are stored as a list of StepLoad entries for serialization.
 * They are converted to and from an EnumMap of LoadValue for the protocol code, which reads them
 * through getLoadValuesAsMap. Equality and hashing cover all four fields, with the load list
 * compared in order.
 */
package ch.schiller.recording.exercise.acquire.protocols.setting;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.dto.v1.AdapterDuration;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class CustomExerciseProtocolStep {

    private EExerciseStepType stepType;

    /**
     * AdapterDuration converts this value to and from its XML text.
     */
    @XmlJavaTypeAdapter(AdapterDuration.class)
    private Duration duration;

    private boolean triggerNIBP;

    /**
     * Each entry becomes a "loadValue" element with type, value and unit as attributes.
     * addLoadValue keeps at most one entry per type, but the list itself does not enforce that.
     */
    @XmlElement(name = "loadValue")
    private final List<StepLoad> loadValues = new ArrayList<>();

    public CustomExerciseProtocolStep() {
    }

    public CustomExerciseProtocolStep(EExerciseStepType stepType, Duration duration, boolean triggerNIBP, Map<ELoadValueType, LoadValue> load) {
        this();
        this.stepType = stepType;
        this.duration = duration;
        this.triggerNIBP = triggerNIBP;
        // Entries are appended in map iteration order, which for an EnumMap is enum declaration
        // order.
        load.entrySet().stream().forEach((entry) -> {
            loadValues.add(new StepLoad(entry.getKey(), entry.getValue().getValue(), entry.getValue().getUnit()));
        });
    }

    public CustomExerciseProtocolStep(CustomExerciseProtocolStep step) {
        // Copies through getLoadValuesAsMap, so the new step gets fresh StepLoad objects, ordered
        // by enum with one entry per type. If the source has duplicate types, the copy keeps the
        // later entry.
        this(step.getStepType(), step.getDuration(), step.isTriggerNIBP(), step.getLoadValuesAsMap());
    }

    public List<StepLoad> getLoadValues() {
        return loadValues;
    }

    public Map<ELoadValueType, LoadValue> getLoadValuesAsMap() {
        // A new map is built on every call, so changing the returned map leaves the step
        // untouched. When two entries share a type, the later one wins.
        final Map<ELoadValueType, LoadValue> values = new EnumMap<>(ELoadValueType.class);
        for (StepLoad load : loadValues) {
            values.put(load.getLoadValueType(), new LoadValue(load.getLoadValue(), load.getLoadUnit()));
        }

        return values;
    }

    /**
     * A matching entry receives only the new number and keeps its own unit, ignoring the passed
     * unit. Without a match, the passed object itself is appended.
     */
    public void addLoadValue(StepLoad value) {
        for (StepLoad load : loadValues) {
            if (load.loadValueType == value.loadValueType) {
                load.loadValue = value.loadValue;
                return;
            }
        }

        loadValues.add(value);
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setStepType(EExerciseStepType stepType) {
        this.stepType = stepType;
    }

    public EExerciseStepType getStepType() {
        return stepType;
    }

    public void setTriggerNIBP(boolean triggerNIBP) {
        this.triggerNIBP = triggerNIBP;
    }

    public boolean isTriggerNIBP() {        
        return triggerNIBP;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 13 * hash + Objects.hashCode(this.stepType);
        hash = 13 * hash + Objects.hashCode(this.duration);
        hash = 13 * hash + (this.triggerNIBP ? 1 : 0);
        // The load list is part of hash and equality, so the same loads in a different order make
        // two steps unequal.
        hash = 13 * hash + Objects.hashCode(this.loadValues);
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
        final CustomExerciseProtocolStep other = (CustomExerciseProtocolStep) obj;
        if (this.triggerNIBP != other.triggerNIBP) {
            return false;
        }
        if (this.stepType != other.stepType) {
            return false;
        }
        if (!Objects.equals(this.duration, other.duration)) {
            return false;
        }
        return Objects.equals(this.loadValues, other.loadValues);
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class StepLoad {

        @XmlAttribute(name = "loadValueType")
        private ELoadValueType loadValueType;

        @XmlAttribute(name = "loadValue")
        private double loadValue;

        @XmlAttribute(name = "loadUnit")
        private ELoadUnit loadUnit;

        public StepLoad() {
        }

        public StepLoad(ELoadValueType loadValueType, double loadValue, ELoadUnit loadUnit) {
            this.loadValueType = loadValueType;
            this.loadValue = loadValue;
            this.loadUnit = loadUnit;
        }

        public ELoadValueType getLoadValueType() {
            return loadValueType;
        }

        public void setLoadValueType(ELoadValueType loadValueType) {
            this.loadValueType = loadValueType;
        }

        public double getLoadValue() {
            return loadValue;
        }

        public void setLoadValue(double loadValue) {
            this.loadValue = loadValue;
        }

        public ELoadUnit getLoadUnit() {
            return loadUnit;
        }

        public void setLoadUnit(ELoadUnit loadUnit) {
            this.loadUnit = loadUnit;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 29 * hash + Objects.hashCode(this.loadValueType);
            // Folding the double's 64 bits this way gives the same number as Double.hashCode for
            // that value.
            hash = 29 * hash + (int) (Double.doubleToLongBits(this.loadValue) ^ (Double.doubleToLongBits(this.loadValue) >>> 32));
            hash = 29 * hash + Objects.hashCode(this.loadUnit);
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
            final StepLoad other = (StepLoad) obj;
            // Comparing raw bits instead of using == makes NaN equal to itself and keeps 0.0 and
            // -0.0 apart, consistent with the hash above.
            if (Double.doubleToLongBits(this.loadValue) != Double.doubleToLongBits(other.loadValue)) {
                return false;
            }
            if (this.loadValueType != other.loadValueType) {
                return false;
            }
            return this.loadUnit == other.loadUnit;
        }

        
    }
}

package ch.schiller.ecg.dataprocessor.etm.binding;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.EGender;

import java.time.Duration;
import java.time.Period;

/** Settings and patient data handed to the ECG measurement library when it is created. */
public final class ETMConfig {

    private ELeadConfiguration leadConfiguration = ELeadConfiguration.UNDEFINED;
    private SamplingFrequency samplingFrequency;
    private EGender gender = EGender.Undefined;
    private EAdviceType adviceType = EAdviceType.Off;
    private EMeasurementMode measureMode = EMeasurementMode.Light;
    private boolean priorMIHistory;
    private Duration chestPainTime;
    private Period age;
    private short height;
    private short weight;
    private boolean digitalis;

    public ELeadConfiguration getLeadConfiguration() {
        return leadConfiguration;
    }

    public void setLeadConfiguration(ELeadConfiguration leadConfiguration) {
        this.leadConfiguration = leadConfiguration;
    }

    public SamplingFrequency getSamplingFrequency() {
        return samplingFrequency;
    }

    public void setSamplingFrequency(SamplingFrequency samplingFrequency) {
        this.samplingFrequency = samplingFrequency;
    }

    public EGender getGender() {
        return gender;
    }

    public void setGenderType(EGender gender) {
        this.gender = gender;
    }

    public EAdviceType getAdviceType() {
        return adviceType;
    }

    public void setAdviceType(EAdviceType adviceType) {
        this.adviceType = adviceType;
    }

    public EMeasurementMode getMeasureMode() {
        return measureMode;
    }

    public void setMeasureMode(EMeasurementMode measureMode) {
        this.measureMode = measureMode;
    }

    public boolean hasPriorMIHistory() {
        return priorMIHistory;
    }

    public void setHasPriorMIHistory(boolean priorMIHistory) {
        this.priorMIHistory = priorMIHistory;
    }

    public Duration getChestPainTime() {
        return chestPainTime;
    }

    public void setChestPainTime(Duration chestPainTime) {
        this.chestPainTime = chestPainTime;
    }

    public Period getAge() {
        return age;
    }

    public void setAge(Period age) {
        this.age = age;
    }

    /** Height in cm. */
    public short getHeight() {
        return height;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    /** Weight in kg. */
    public short getWeight() {
        return weight;
    }

    public void setWeight(short weight) {
        this.weight = weight;
    }

    public boolean isDigitalis() {
        return digitalis;
    }

    public void setDigitalis(boolean digitalis) {
        this.digitalis = digitalis;
    }
}

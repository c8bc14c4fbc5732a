/*
 * A mutable holder of the measurement settings and patient data, filled through setters before the
 * library is created. Enum fields start at undefined or off values. samplingFrequency,
 * chestPainTime and age start as null. Height, weight and the two flags start as zero or false.
 * Anything a caller does not set reaches the library with these defaults. Only the lead
 * configuration and the sampling frequency can be read back through this class.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.EGender;

import java.time.Duration;
import java.time.Period;

/** Settings and patient data handed to the ECG measurement library when it is created. */
public final class ETMConfig {

    private ELeadConfiguration leadConfiguration = ELeadConfiguration.UNDEFINED;
    /**
     * This field has no default, unlike the enum settings next to it, so it stays null until
     * setSamplingFrequency is called.
     */
    private SamplingFrequency samplingFrequency;
    private EGender gender = EGender.Undefined;
    private EAdviceType adviceType = EAdviceType.Off;
    private EMeasurementMode measureMode = EMeasurementMode.Light;
    private boolean priorMIHistory;
    private Duration chestPainTime;
    private Period age;
    /**
     * Height and weight are shorts, so they hold at most 32767. Both are zero until set.
     */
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

    public void setGenderType(EGender gender) {
        this.gender = gender;
    }

    public void setAdviceType(EAdviceType adviceType) {
        this.adviceType = adviceType;
    }

    public void setMeasureMode(EMeasurementMode measureMode) {
        this.measureMode = measureMode;
    }

    public void setHasPriorMIHistory(boolean priorMIHistory) {
        this.priorMIHistory = priorMIHistory;
    }

    public void setChestPainTime(Duration chestPainTime) {
        this.chestPainTime = chestPainTime;
    }

    public void setAge(Period age) {
        this.age = age;
    }

    public void setHeight(short height) {
        this.height = height;
    }

    public void setWeight(short weight) {
        this.weight = weight;
    }

    public void setDigitalis(boolean digitalis) {
        this.digitalis = digitalis;
    }
}

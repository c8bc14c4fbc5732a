package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data container for a single waveform type test and its sub-tests (measurements)
 */
public final class ReportCTSWaveFormTest {

    private final ECTSNormData testWaveDataType;
    private final IImmutableSampleList2D testWaveData;
    private final ZonedDateTime testTime;
    private final String deviceModel;
    private final String deviceSerialNo;
    private final String deviceVersion;
    private final Map<ECTSMeasurement, NormTestMeasurementSet> leadMeasurements;
    private final NormTestMeasurementSet globalMeasurements;
    private final boolean resultValid;

    /**
     *
     * @param deviceModel of the device under test
     * @param deviceVersion of the device under test
     * @param deviceSerialNo of the device under test
     * @param waveFormTest registered test result
     */
    public ReportCTSWaveFormTest(String deviceModel, String deviceVersion, String deviceSerialNo, CTSRecordingResult waveFormTest) {
        // All values are taken from waveFormTest once, here. This container does not query it
        // again afterwards.
        resultValid = waveFormTest.isResultValid();
        this.deviceModel = deviceModel;
        this.deviceVersion = deviceVersion;
        this.deviceSerialNo = deviceSerialNo;
        testWaveDataType = waveFormTest.getWaveFormType();
        testTime = waveFormTest.getTestTime();
        testWaveData = waveFormTest.getRawWaveData();
        globalMeasurements = waveFormTest.getNormGlobalMeasurementSet();
        // Only the lead-specific measurement types get an entry. Any other ECTSMeasurement
        // therefore has no key in this map.
        leadMeasurements = new HashMap<>();
        // One entry per type from leadSpecificTypes(). If a type is repeated, the later put
        // replaces the earlier one.
        ECTSMeasurement.leadSpecificTypes().forEach(type -> {
            NormTestMeasurementSet set = leadMeasurements.put(type, waveFormTest.getNormLeadMeasurementMap(type));
        });
    }

    /*
     * Getter methods
     */

    public boolean isResultValid() {
        // Validity as reported by the recording result when this container was built.
        return resultValid;
    }

    /**
     * Get the model of the device under test.
     * @return product model
     */
    public String getDeviceModel() {
        return deviceModel;
    }

    /**
     * Get the serial number of the device under test.
     * @return serial number
     */
    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    /**
     * Get the version of the device under test.
     * @return device version
     */
    public String getDeviceVersion() {
        return deviceVersion;
    }

    /**
     * Get the wave form data type used for the current test.
     * @return wave form data type
     */
    public ECTSNormData getTestWaveDataType() {
        return testWaveDataType;
    }

    /**
     * Get the time, when the test was performed. This is an absolute value.
     * @return test time
     */
    public ZonedDateTime getTestTime() {
        return testTime;
    }

    /**
     * Get the raw wave form data that was used in the test.
     * @return raw wave form data
     */
    public IImmutableSampleList2D getTestWaveData() {
        return testWaveData;
    }

    /**
     * Get a global measurement.
     * @param signal signal for which the measurement should be get
     * @return norm value / result
     */
    public NormTestMeasurement getGlobalMeasurement(ISignal signal) {
        // Delegates to the global measurement set taken from the recording result at construction.
        return globalMeasurements.getNormMeasurement(signal);
    }

    /**
     * Get all global measurements.
     * @return all global measurements
     */
    public NormTestMeasurementSet getGlobalMeasurements() {
        return globalMeasurements;
    }

    /**
     * Get all results for a specific electrode lead for the current test case.
     * @param measurementType measurement / electrode type for which the results should be get
     */
    public NormTestMeasurementSet getLeadMeasurements(ECTSMeasurement measurementType) {
        // Returns null for any type outside ECTSMeasurement.leadSpecificTypes(), because only
        // those types were stored.
        return leadMeasurements.get(measurementType);
    }

    /**
     * Get all electrode lead measurements for all supported measurement types.
     * @return unmodifiable map of measurement type to measurement set
     */
    public Map<ECTSMeasurement, NormTestMeasurementSet> getLeadMeasurements() {
        // Callers get a read-only view and cannot add, remove or replace entries through it.
        return Collections.unmodifiableMap(leadMeasurements);
    }
}

/*
 * Checks the rules that CTS results keep, without any device. A NormTestMeasurement's deviance is
 * the measured value less its reference, sign included, and the measurement is valid only once
 * measured and within the reference ± its allowed deviance, bounds included. A CTSRecordingResult
 * converts the measurement set it is filled with to ms and µV, keeps the larger of the P and T
 * parts, and is valid only when its measurements are. Each test builds a fresh result through
 * result(), so the tests share no state.
 */
package ch.schiller.recording.iectest.common;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NormTestRulesTest {

    /**
     * Only three leads, so every lead set built by result() holds exactly these three.
     */
    private static final List<EECGSignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_V5);

    @Test
    void devianceIsTheMeasuredLessTheReferenceValueWithItsSign() {
        NormTestMeasurement qrs = new NormTestMeasurement(ECalculatedSignal.QRS, 100, 10);
        qrs.setEtmValue(93);
        // 93 − 100 = −7 ms: the sign is kept, not just the magnitude; likewise 112.5 − 100 = 12.5.
        assertEquals(-7, qrs.getEtmDeviance());
        qrs.setEtmValue(112.5);
        assertEquals(12.5, qrs.getEtmDeviance());
    }

    @Test
    void measurementIsValidWithinTheReferenceValuePlusMinusItsDeviance() {
        NormTestMeasurement qrs = new NormTestMeasurement(ECalculatedSignal.QRS, 100, 10);
        // Until setEtmValue is called the measurement counts as invalid.
        assertFalse(qrs.isResultValid(), "not measured yet");
        // Both bounds of 100 ± 10 are inside the range; 0.1 ms beyond either bound is outside.
        for (double valid : new double[] {90, 100, 110}) {
            qrs.setEtmValue(valid);
            assertTrue(qrs.isResultValid(), valid + " valid");
        }
        for (double invalid : new double[] {89.9, 110.1}) {
            qrs.setEtmValue(invalid);
            assertFalse(qrs.isResultValid(), invalid + " invalid");
        }
    }

    @Test
    void resultTakesTheMeasurementsInMsAndMicrovoltAndIsValidOnlyWhenEveryOneIs() {
        CTSRecordingResult result = result();
        MutableMeasurementSet etm = new MutableMeasurementSet();
        // 96 000 in MICRO resolution becomes 96 ms, and 1 in MILLI becomes 1000 µV, as the asserts
        // below check.
        etm.put(new Measurement(ECalculatedSignal.QRS, EResolution.MICRO, 96_000));
        etm.put(new Measurement(ELeadMeasurement.R_AMPL.getSignalForLead(EECGSignal.ECG_II), EResolution.MILLI, 1));
        result.fillResults(null, null, null, etm.cloneReadOnly());
        assertEquals(96, result.getNormGlobalMeasurementSet().getNormMeasurement(ECalculatedSignal.QRS).getEtmValue(), 1e-9);
        assertEquals(1000, lead(result, ECTSMeasurement.R_Amplitude, EECGSignal.ECG_II).getEtmValue(), 1e-9);
        // The result is valid with only these two measured: QRS 96 lies within 100 ± 10 and R in
        // II is exactly 1000, and the lead measurements missing from the set do not make it
        // invalid.
        assertTrue(result.isResultValid());

        // The same mutable set now also holds R in V5 at 300 µV, which is 300 away from its
        // reference of 0 where only 10 is allowed. A new read-only clone is passed, so the two
        // earlier measurements are in it too.
        etm.put(new Measurement(ELeadMeasurement.R_AMPL.getSignalForLead(EECGSignal.ECG_V5), EResolution.MICRO, 300));
        result.fillResults(null, null, null, etm.cloneReadOnly());
        assertFalse(lead(result, ECTSMeasurement.R_Amplitude, EECGSignal.ECG_V5).isResultValid());
        // One failing lead makes its own set and the whole result invalid, while the other sets
        // stay valid.
        assertTrue(result.getNormLeadMeasurementMap(ECTSMeasurement.Q_Amplitude).isResultValid());
        assertFalse(result.isResultValid());
        // The copy constructor keeps the measured QRS, so the copy's global set is still valid.
        assertTrue(new CTSRecordingResult(result).getNormGlobalMeasurementSet().isResultValid(), "a copy keeps the values");
    }

    @Test
    void pAndTAmplitudeKeepTheLargerOfThePositiveAndNegativePart() {
        CTSRecordingResult result = result();
        MutableMeasurementSet etm = new MutableMeasurementSet();
        etm.put(new Measurement(ELeadMeasurement.PPOS_AMPL.getSignalForLead(EECGSignal.ECG_I), EResolution.MICRO, 80));
        // P has a positive part of 80 and a negative part of −120 µV; since |−120| > 80, −120 is
        // kept with its sign. T has only a positive part, so 300 is kept.
        etm.put(new Measurement(ELeadMeasurement.PNEG_AMPL.getSignalForLead(EECGSignal.ECG_I), EResolution.MICRO, -120));
        etm.put(new Measurement(ELeadMeasurement.TPOS_AMPL.getSignalForLead(EECGSignal.ECG_I), EResolution.MICRO, 300));
        result.fillResults(null, null, null, etm.cloneReadOnly());
        assertEquals(-120, lead(result, ECTSMeasurement.P_Amplitude, EECGSignal.ECG_I).getEtmValue(), 1e-9);
        assertEquals(300, lead(result, ECTSMeasurement.T_Amplitude, EECGSignal.ECG_I).getEtmValue(), 1e-9);
    }

    /** References: QRS 100 ± 10 ms; R amplitude in II 1000 ± 50 µV, every other lead measurement 0 ± 10. */
    private static CTSRecordingResult result() {
        // Makes one set per lead-specific type, each holding the three LEADS, plus a global set
        // that holds only QRS.
        Set<NormTestMeasurementSet> sets = new HashSet<>();
        for (ECTSMeasurement type : ECTSMeasurement.leadSpecificTypes()) {
            Set<NormTestMeasurement> leads = new HashSet<>();
            for (ISignal lead : LEADS) {
                boolean r = type == ECTSMeasurement.R_Amplitude && lead == EECGSignal.ECG_II;
                leads.add(new NormTestMeasurement(lead, r ? 1000 : 0, r ? 50 : 10));
            }
            sets.add(new NormTestMeasurementSet(type, leads));
        }
        return new CTSRecordingResult(ECTSNormData.CAL20000, Set.of(new NormTestMeasurement(ECalculatedSignal.QRS, 100, 10)), sets,
                EAmplifierType.DC);
    }

    private static NormTestMeasurement lead(CTSRecordingResult result, ECTSMeasurement type, ISignal lead) {
        return result.getNormLeadMeasurementMap(type).getNormMeasurement(lead);
    }
}

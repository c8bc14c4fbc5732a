package ch.schiller.ecg.dataprocessor.spdi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spdi.ISPDILibrary;
import ch.schiller.ecg.dataprocessor.spdi.model.ESPDIManeuver;
import ch.schiller.ecg.dataprocessor.spdi.model.SpirometryTrial;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SpiroProfile;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGender;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;

import java.time.Period;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class SPDIStandInTest {

    /** Feeds the profile, scaled, in blocks of 10 samples. */
    static void feed(ISPDILibrary spdi, SpiroProfile profile, double scale) {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF,
                Resolution.ONE_MILLI, SamplingFrequency.of(profile.getSamplingHz()), Collections.singletonList(EECGSignal.SPIRO_FLOW));
        int[] flow = profile.getFlow();
        for (int offset = 0; offset < flow.length; offset += 10) {
            MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(meta, Math.min(10, flow.length - offset));
            for (int idx = 0; idx < block.getSampleCount(); idx++) {
                block.set(idx, 0, (int) Math.round(flow[offset + idx] * scale), (byte) 0);
            }
            assertTrue(spdi.appendFlowData(block));
        }
    }

    static double value(IImmutableMeasurementSet set, ENumericSignal signal) {
        return set.get(signal).getFactor().convertToResolution(EResolution.NONE, set.get(signal).getValue());
    }

    static SPDIExam exam(ESPDIManeuver maneuver) {
        SPDIExam exam = new SPDIExam();
        exam.setManeuver(maneuver);
        exam.setGender(ESpirometryGender.Male);
        exam.setHeight(180);
        exam.setAge(Period.ofYears(40));
        exam.init();
        return exam;
    }

    static SpirometryTrial trial(ESPDIManeuver maneuver, SpiroProfile profile, double scale) {
        SPDIExam exam = exam(maneuver);
        feed(exam, profile, scale);
        exam.processData(true);
        return exam.createTrial();
    }

    @Test
    void forcedTrialIsMeasuredFromTheIntegratedFlow() {
        SpiroProfile profile = SimuSpiroDevice.forcedProfile(4800, 9500);
        SPDIExam exam = exam(ESPDIManeuver.FVC);
        feed(exam, profile, 1);
        // the expired volume of the forced expiration: the flow summed from full inspiration to its end
        int[] flow = profile.getFlow();
        int peak = 0;
        for (int idx = 0; idx < flow.length; idx++) {
            peak = flow[idx] > flow[peak] ? idx : peak;
        }
        int start = peak;
        while (flow[start - 1] > 0) {
            start--;
        }
        double expired = 0;
        for (int idx = start; idx < flow.length && flow[idx] > 0; idx++) {
            expired += flow[idx] / 100.0;
        }
        assertEquals(expired, exam.getForcedVitalCapacity(), 5);
        assertEquals(flow[peak], exam.getPeakExpiratoryFlow());
        assertTrue(exam.isStartOfTestOk() && exam.isForcedExpirationTimeOk() && exam.isEndOfTestVolumeOk());
        exam.processData(true);
        SpirometryTrial trial = exam.createTrial();
        IImmutableMeasurementSet set = trial.getMeasurements();
        assertEquals(expired / 1000, value(set, ENumericSignal.SPIRO_FVC), 0.005);
        assertEquals(100 * value(set, ENumericSignal.SPIRO_FEV1_0) / value(set, ENumericSignal.SPIRO_FVC),
                value(set, ENumericSignal.SPIRO_FEV1_0_FVC_RAT), 0.1);
        assertTrue(value(set, ENumericSignal.SPIRO_FET) >= 6);
        assertTrue(value(set, ENumericSignal.SPIRO_FIVC) > 4);
        assertTrue(trial.getOutputSampleList().getMetaData().containsSignal(EECGSignal.SPIRO_FVC_FLOW));
        // the same curve at 80 % gives 80 % of the volume
        assertEquals(0.8 * value(set, ENumericSignal.SPIRO_FVC),
                value(trial(ESPDIManeuver.FVC, profile, 0.8).getMeasurements(), ENumericSignal.SPIRO_FVC), 0.01);
    }

    @Test
    void slowAndVentilationTrials() {
        IImmutableMeasurementSet svc = trial(ESPDIManeuver.SVC, SimuSpiroDevice.slowProfile(5000, 600), 1).getMeasurements();
        assertEquals(5.0, value(svc, ENumericSignal.SPIRO_SVC), 0.02);
        assertEquals(0.6, value(svc, ENumericSignal.SPIRO_SVC_TV), 0.02);
        assertEquals(value(svc, ENumericSignal.SPIRO_IC) + value(svc, ENumericSignal.SPIRO_ERV), value(svc, ENumericSignal.SPIRO_SVC), 0.02);
        IImmutableMeasurementSet mvv = trial(ESPDIManeuver.MVV, SimuSpiroDevice.ventilationProfile(1800, 75, 15), 1).getMeasurements();
        assertEquals(75, value(mvv, ENumericSignal.SPIRO_MVV_RR), 0.5);
        assertEquals(value(mvv, ENumericSignal.SPIRO_MVV_TV) * value(mvv, ENumericSignal.SPIRO_MVV_RR), value(mvv, ENumericSignal.SPIRO_MVV), 0.5);
    }

    @Test
    void referencesLowerLimitsAndZScores() {
        SPDIExam exam = exam(ESPDIManeuver.FVC);
        // ECSC 1993, man of 180 cm and 40 years: FVC 5.76 * 1.8 - 0.026 * 40 - 4.34, RSD 0.61
        assertEquals(4.988, value(exam.getReferenceMeasurements(), ENumericSignal.SPIRO_FVC), 0.001);
        assertEquals(4.988 - 1.645 * 0.61, value(exam.getLowerLimitMeasurements(), ENumericSignal.SPIRO_FVC), 0.001);
        assertEquals(35 * 4.09, value(exam.getReferenceMeasurements(), ENumericSignal.SPIRO_MVV), 0.01);
        IImmutableMeasurementSet set = trial(ESPDIManeuver.FVC, SimuSpiroDevice.forcedProfile(4800, 9500), 1).getMeasurements();
        assertEquals((value(set, ENumericSignal.SPIRO_FVC) - 4.988) / 0.61, value(set, ENumericSignal.SPIRO_FVC_Z), 0.002);
        SPDIExam noHeight = new SPDIExam();
        noHeight.setGender(ESpirometryGender.Female);
        noHeight.init();
        assertTrue(noHeight.getReferenceMeasurements().getSignals().isEmpty());
    }

    @Test
    void qualityGradeAndInterpretation() {
        SPDIExam exam = exam(ESPDIManeuver.FVC);
        SpiroProfile profile = SimuSpiroDevice.forcedProfile(4800, 9500);
        assertEquals(ESpirometryQualityGrade.Undefined, exam.getPreQualityGrade());
        exam.addPreTrial(ESPDIManeuver.FVC, trial(ESPDIManeuver.FVC, profile, 1));
        assertEquals(ESpirometryQualityGrade.E, exam.getPreQualityGrade());
        exam.addPreTrial(ESPDIManeuver.FVC, trial(ESPDIManeuver.FVC, profile, 0.99));
        assertEquals(ESpirometryQualityGrade.B, exam.getPreQualityGrade());
        exam.addPreTrial(ESPDIManeuver.FVC, trial(ESPDIManeuver.FVC, profile, 0.98));
        assertEquals(ESpirometryQualityGrade.A, exam.getPreQualityGrade());
        assertEquals(SPDIExam.NORMAL, exam.getPreInterpretationCodes().get(0));
        // a small effort: repeatability lost, FVC below its lower limit
        exam.addPostTrial(ESPDIManeuver.FVC, trial(ESPDIManeuver.FVC, profile, 0.6));
        exam.addPostTrial(ESPDIManeuver.FVC, trial(ESPDIManeuver.FVC, profile, 0.5));
        assertEquals(ESpirometryQualityGrade.E, exam.getPostQualityGrade());
        assertEquals(SPDIExam.RESTRICTION, exam.getPostInterpretationCodes().get(0));
        assertTrue(exam.getPostInterpretationCodes().contains(SPDIExam.NO_BRONCHODILATOR_RESPONSE));
        assertTrue(exam.getPostInterpretationCodes().contains(SPDIExam.LIMITED_QUALITY));
    }

    @Test
    void syringeCalibration() {
        SPDICalibration calibration = new SPDICalibration();
        calibration.setReferenceVolume(3000);
        calibration.init();
        feed(calibration, SimuSpiroDevice.syringeProfile(3000, 12, 1.012, 0.991), 1);
        assertEquals(12, calibration.getBreathCount());
        assertEquals(1012, calibration.getRelInspirationVolume(), 2);
        assertEquals(991, calibration.getRelExpirationVolume(), 2);
        assertEquals(988, calibration.getInspirationGainCorrection(), 2);
        assertTrue(calibration.isSuccess());
        calibration.reset();
        feed(calibration, SimuSpiroDevice.syringeProfile(3000, 12, 1.05, 1), 1);
        assertFalse(calibration.isSuccess());
    }

    @Test
    void invalidFlowIsRefused() {
        SPDIExam exam = exam(ESPDIManeuver.FVC);
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF,
                Resolution.ONE_MILLI, SamplingFrequency.of(100), Collections.singletonList(EECGSignal.SPIRO_FLOW));
        MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(meta, 10);
        block.setState(3, 0, (byte) 1);
        assertFalse(exam.appendFlowData(block));
        assertEquals(0, exam.getInputData().getSampleCount());
    }
}

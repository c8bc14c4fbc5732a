/*
 * Checks the global statistics that the CTS and CSE report models compute over all recordings: the
 * mean difference and the standard deviation of measured minus norm values. It also checks how
 * many extreme deviations they drop. Every measurement is built with norm 100 and measured value
 * 100, so each test sets only the few deviations it needs, and the expected numbers follow from
 * those alone. The expected standard deviations divide by the number of kept values minus one.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.IecTestData;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;
import ch.schiller.recording.iectest.cse.report.model.AnalogCSEReportModel;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The statistics of the deviations over all recordings, with the dropped outliers. */
class GlobalStatisticsTest {

    @Test
    void ctsIntervalsUseEveryRecordingOfTheSixteenSignals() {
        List<CTSTestResults> runs = ctsRuns();
        // one deviation of 80 ms among the 80 P durations; CAL50000 is not one of the sixteen
        deviate(runs.get(2), ECTSNormData.CAL10000, ECalculatedSignal.P_DUR, 80);
        // A deviation of 500 on CAL50000 must not reach the result; if it were counted, the mean
        // would move far from 1.
        deviate(runs.get(0), ECTSNormData.CAL50000, ECalculatedSignal.P_DUR, 500);
        NormTestGlobalDeviation pDur = new ReportAnalogCTSTest(runs).getGlobalStatistic(ECalculatedSignal.P_DUR);
        // Mean: 80 / 80 values = 1. Standard deviation: 79 values at -1 and one at +79 give 79 +
        // 6241 = 6320; divided by 79 that is 80, so sqrt(80) ≈ 8.94.
        assertEquals(1, pDur.getMeanDiff(), 1e-9);
        assertEquals(Math.sqrt(80), pDur.getStdDev(), 1e-9);
        assertTrue(pDur.isMeanDiffAcceptable());
        assertFalse(pDur.isStdDevAcceptable(), "limit 8 ms");
        // PQ has no deviation in any run, so its spread is exactly zero.
        assertEquals(0, new ReportAnalogCTSTest(runs).getGlobalStatistic(ECalculatedSignal.PQ).getStdDev());
    }

    @Test
    void ctsWaveDurationsDropTheFourDeviationsFarthestFromTheMean() {
        List<CTSTestResults> runs = ctsRuns();
        for (int run = 0; run < 4; run++) {
            // Run r changes lead r of both signals. The four +50 values on CAL20000 are the
            // farthest from the mean and are the ones to be dropped.
            deviateLead(runs.get(run), ECTSNormData.CAL20000, ECTSMeasurement.Q_Duration, IecTestData.LEADS.get(run), 50);
            deviateLead(runs.get(run), ECTSNormData.ANE20000, ECTSMeasurement.Q_Duration, IecTestData.LEADS.get(run), run < 2 ? 2 : -2);
        }
        NormTestGlobalDeviation q = new ReportAnalogCTSTest(runs).getGlobalStatistic(ECTSMeasurement.Q_Duration);
        // 16 signals × 12 leads × 5 runs = 960 values, 956 kept: two of +2 and two of -2
        assertEquals(0, q.getMeanDiff(), 1e-9);
        // After the drop, two +2 and two -2 remain: the mean is 0, the squares sum to 16, and the
        // divisor is 956 - 1 = 955.
        assertEquals(Math.sqrt(16.0 / 955), q.getStdDev(), 1e-9);
        assertTrue(q.isMeanDiffAcceptable() && q.isStdDevAcceptable());
    }

    @Test
    void ctsReportNeedsFiveRuns() {
        // Four runs are refused at construction, before any statistic is computed.
        assertThrows(IllegalArgumentException.class, () -> new ReportAnalogCTSTest(ctsRuns().subList(0, 4)));
    }

    @Test
    void cseIntervalsDropTheEightDeviationsFarthestFromTheMean() {
        List<NormRecordingResult<ECSEDataset>> sets = new ArrayList<>();
        for (ECSEDataset dataset : ECSEDataset.values()) {
            NormRecordingResult<ECSEDataset> result = new NormRecordingResult<>(dataset, globals());
            int i = dataset.ordinal();
            // Datasets 0 to 7 deviate by +100, 8 and 9 by +5, 10 and 11 by -5, and the rest by 0;
            // only the eight +100 values are to be dropped.
            result.getNormGlobalMeasurementSet().getNormMeasurement(ECalculatedSignal.QT).setEtmValue(100 + (i < 8 ? 100 : i < 10 ? 5 : i < 12 ? -5 : 0));
            sets.add(result);
        }
        NormTestGlobalDeviation qt = new AnalogCSEReportModel(List.of(new CSETestResults(sets))).getGlobalStatistic(ECalculatedSignal.QT);
        assertEquals(0, qt.getMeanDiff(), 1e-9);
        // The kept +5, +5, -5 and -5 give mean 0 and squares summing to 100. The divisor 91 is the
        // 92 kept values minus one, so the test assumes 100 datasets.
        assertEquals(Math.sqrt(100.0 / 91), qt.getStdDev(), 1e-9);
    }

    /** Five runs of every CTS signal, each measurement 100 ± 10 and measured as 100. */
    private static List<CTSTestResults> ctsRuns() {
        // Each run is a new set of objects, so a deviation set on one run does not touch the
        // others.
        List<CTSTestResults> runs = new ArrayList<>();
        for (int run = 0; run < 5; run++) {
            List<CTSRecordingResult> results = new ArrayList<>();
            for (ECTSNormData waveform : ECTSNormData.values()) {
                // One measurement set per lead-specific ECTSMeasurement type, each holding one
                // measurement per lead of IecTestData.LEADS.
                Set<NormTestMeasurementSet> leadSets = ECTSMeasurement.leadSpecificTypes().stream().map(type -> new NormTestMeasurementSet(type,
                        IecTestData.LEADS.stream().map(lead -> measured(lead)).collect(Collectors.toList()))).collect(Collectors.toSet());
                results.add(new CTSRecordingResult(waveform, globals(), leadSets, EAmplifierType.DC));
            }
            runs.add(new CTSTestResults(results));
        }
        return runs;
    }

    private static Set<NormTestMeasurement> globals() {
        return Set.of(measured(ECalculatedSignal.QT), measured(ECalculatedSignal.P_DUR), measured(ECalculatedSignal.PQ),
                measured(ECalculatedSignal.QRS));
    }

    private static NormTestMeasurement measured(ISignal signal) {
        // Norm 100 with deviance 10 and measured value 100, so the deviation is zero until a test
        // changes it.
        NormTestMeasurement m = new NormTestMeasurement(signal, 100, 10);
        m.setEtmValue(100);
        return m;
    }

    private static void deviate(CTSTestResults run, ECTSNormData waveform, ISignal signal, double deviation) {
        // Because the norm is 100, setting the measured value to 100 + deviation makes the
        // difference exactly the deviation. The waveform's global set must contain the signal,
        // which globals() ensures for QT, P_DUR, PQ and QRS.
        run.getDataForWaveForm(waveform).getNormGlobalMeasurementSet().getNormMeasurement(signal).setEtmValue(100 + deviation);
    }

    private static void deviateLead(CTSTestResults run, ECTSNormData waveform, ECTSMeasurement type, ISignal lead, double deviation) {
        run.getLeadMeasurement(waveform, type, lead).setEtmValue(100 + deviation);
    }
}

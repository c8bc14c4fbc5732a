/*
 * Turns the results of a test series into seven pooled deviation statistics: four for global
 * interval measurements and three for per-lead wave durations. Each statistic gathers the deviance
 * values (getEtmDeviance) of one measurement across every test and every waveform in a fixed
 * signal list. It then computes their mean and sample standard deviation and stores both, with
 * that measurement's accepted limits, in a NormTestGlobalDeviation. The per-lead statistics first
 * drop the four values farthest from the pool's mean.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

final class GlobalStatisticsGenerator {
	/**
	 * Accepted limits for the mean deviance of each measurement; the Q, R and S durations share
	 * the single DURATIONS value.
	 */
	private static final int ACCEPTED_MEAN_DIFF_P_DUR = 10;
	private static final int ACCEPTED_MEAN_DIFF_PQ = 10;
	private static final int ACCEPTED_MEAN_DIFF_QRS = 6;
	private static final int ACCEPTED_MEAN_DIFF_QT = 12;
	private static final int ACCEPTED_MAIN_DIFF_DURATIONS = 6;

	/**
	 * Accepted limits for the standard deviation, paired with the mean limits above in the same
	 * order.
	 */
	private static final int ACCEPTED_STDDEV_P_DUR = 8;
	private static final int ACCEPTED_STDDEV_PQ = 8;
	private static final int ACCEPTED_STDDEV_QRS = 5;
	private static final int ACCEPTED_STDDEV_QT = 10;
	private static final int ACCEPTED_STDDEV_DURATIONS = 5;

	/**
	 * Number of values removed from each per-lead pool before its statistics are computed, so
	 * every such pool must hold more values than this.
	 */
	private static final int DISCARD_OUTLINER_COUNT = 4;

	/**
	 * Waveforms pooled into every statistic; with these 16 entries and the 5 tests the report
	 * model passes in, a global pool holds 80 measurements.
	 */
	private static final List<ECTSNormData> CTS_SIGNALS = Arrays.asList(ECTSNormData.CAL05000,
																																			ECTSNormData.CAL10000,
																																			ECTSNormData.CAL15000,
																																			ECTSNormData.CAL20000,
																																			ECTSNormData.CAL20002,
																																			ECTSNormData.CAL20100,
																																			ECTSNormData.CAL20110,
																																			ECTSNormData.CAL20160,
																																			ECTSNormData.CAL20200,
																																			ECTSNormData.CAL20210,
																																			ECTSNormData.CAL20260,
																																			ECTSNormData.CAL20500,
																																			ECTSNormData.CAL30000,
																																			ECTSNormData.ANE20001,
																																			ECTSNormData.ANE20000,
																																			ECTSNormData.ANE20002);

	/**
	 * The result order is fixed: P duration, PQ, QRS, QT, then the Q, R and S durations.
	 */
	public List<NormTestGlobalDeviation> calcGlobalStatistics(final List<CTSTestResults> tests) {
		final List<NormTestGlobalDeviation> durationStatistics = new ArrayList<>(7);
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.P_DUR, ACCEPTED_MEAN_DIFF_P_DUR, ACCEPTED_STDDEV_P_DUR));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.PQ, ACCEPTED_MEAN_DIFF_PQ, ACCEPTED_STDDEV_PQ));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.QRS, ACCEPTED_MEAN_DIFF_QRS, ACCEPTED_STDDEV_QRS));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.QT, ACCEPTED_MEAN_DIFF_QT, ACCEPTED_STDDEV_QT));
		durationStatistics.add(calcLeadDurationDeviations(tests, ECTSMeasurement.Q_Duration, ACCEPTED_MAIN_DIFF_DURATIONS, ACCEPTED_STDDEV_DURATIONS));
		durationStatistics.add(calcLeadDurationDeviations(tests, ECTSMeasurement.R_Duration, ACCEPTED_MAIN_DIFF_DURATIONS, ACCEPTED_STDDEV_DURATIONS));
		durationStatistics.add(calcLeadDurationDeviations(tests, ECTSMeasurement.S_Duration, ACCEPTED_MAIN_DIFF_DURATIONS, ACCEPTED_STDDEV_DURATIONS));
		return durationStatistics;
	}


	/**
	 * Takes one global measurement per test and waveform, with tests in the outer loop, so the
	 * list length is CTS_SIGNALS.size() times the test count.
	 */
	private List<NormTestMeasurement> getAllGlobalMeasurementsOfType(final ECalculatedSignal type, final List<CTSTestResults> allResults) {
		final List<NormTestMeasurement> measurements = new ArrayList<>(CTS_SIGNALS.size() * allResults.size());
		for (final CTSTestResults test : allResults) {
			for (final ECTSNormData normData : CTS_SIGNALS) {
				measurements.add(test.getDataForWaveForm(normData).getNormGlobalMeasurementSet().getNormMeasurement(type));
			}
		}
		return measurements;
	}

	private NormTestGlobalDeviation calcGlobalDurationDeviations(final List<CTSTestResults> tests,
																																			 final ECalculatedSignal measType,
																																			 final double acceptableMeanDev,
																																			 final double acceptableStdDev) {
		final List<NormTestMeasurement> measurements = getAllGlobalMeasurementsOfType(measType, tests);
		// Arithmetic mean of the deviances; an empty pool yields 0.0/0 and therefore NaN.
		final double meanDeviation = measurements.stream().mapToDouble(NormTestMeasurement::getEtmDeviance).sum() / measurements.size();
		// Sample standard deviation with n - 1 in the denominator. Example: deviances 2, 4, 6 have
		// mean 4 and squared distances 4, 0, 4; their sum 8 divided by 2 gives 4, whose root is 2.
		final double stdDeviation = Math.sqrt(measurements.stream().mapToDouble(m -> Math.pow(m.getEtmDeviance() - meanDeviation, 2)).sum() / (measurements.size() - 1));
		final NormTestGlobalDeviation deviation = new NormTestGlobalDeviation(measType, acceptableMeanDev, acceptableStdDev);
		deviation.setMeanDiff(meanDeviation);
		deviation.setStdDev(stdDeviation);
		return deviation;
	}

	private NormTestGlobalDeviation calcLeadDurationDeviations(final List<CTSTestResults> tests,
																																		 final ECTSMeasurement measType,
																																		 final double acceptableMeanDev,
																																		 final double acceptableStdDev) {
		// Pools the measurement of this type for every test, waveform and lead before any
		// trimming.
		final List<NormTestMeasurement> allMeasurements = getAllMeasurementsOfType(measType, tests)
						.stream()
						.filter(this::mustInclude)
						.collect(Collectors.toList());

		// The mean and deviation below use only the trimmed list, so each averages
		// DISCARD_OUTLINER_COUNT fewer values than the pool holds.
		final List<NormTestMeasurement> measurements = removeOutliners(allMeasurements, DISCARD_OUTLINER_COUNT);
		final double meanDeviation = measurements.stream().mapToDouble(NormTestMeasurement::getEtmDeviance).sum() / measurements.size();
		final double stdDeviation = Math.sqrt(measurements.stream().mapToDouble(m -> Math.pow(m.getEtmDeviance() - meanDeviation, 2)).sum() / (measurements.size() - 1));
		final NormTestGlobalDeviation deviation = new NormTestGlobalDeviation(measType, acceptableMeanDev, acceptableStdDev);
		deviation.setMeanDiff(meanDeviation);
		deviation.setStdDev(stdDeviation);
		return deviation;
	}

	private boolean mustInclude(final NormTestMeasurement measurement) {
		return true;
	}

	/**
	 * Leads come from the Standard12 configuration in ELeadOrder.STANDARD order. The pool size is
	 * waveforms times leads times tests, with tests outermost.
	 */
	private List<NormTestMeasurement> getAllMeasurementsOfType(final ECTSMeasurement type, final List<CTSTestResults> allResults) {
		final List<ISignal> leadSignals = ELeadConfiguration.Standard12.getSignals(ELeadOrder.STANDARD);
		final List<NormTestMeasurement> measurements = new ArrayList<>(CTS_SIGNALS.size()*leadSignals.size()*allResults.size());
		for (final CTSTestResults test : allResults) {
			for (final ECTSNormData normData : CTS_SIGNALS) {
				for (final ISignal signal : leadSignals) {
					measurements.add(test.getLeadMeasurement(normData, type, signal));
				}
			}
		}
		return measurements;
	}

	/**
	 * Sorts and shrinks the given list in place, so the caller's list is changed and then
	 * returned. Distances are measured from the mean of the untrimmed list, computed once and not
	 * updated while removing. Example: deviances 1, 2, 3, 10 have mean 4 and distances 3, 2, 1, 6;
	 * sorted by distance the order is 3, 2, 1, 10, and removing one value drops 10.
	 */
	private List<NormTestMeasurement> removeOutliners(final List<NormTestMeasurement> measurements, final int numberOfOutlinersToRemove) {
		final double average = measurements.stream().mapToDouble(NormTestMeasurement::getEtmDeviance).sum() / measurements.size();
		// sorted by distance from the mean deviance; the farthest ones end up last and get removed
		measurements.sort((m1, m2) -> Double.compare(Math.abs(m1.getEtmDeviance() - average), Math.abs(m2.getEtmDeviance() - average)));
		// A list with fewer entries than the count reaches remove(-1), which throws
		// IndexOutOfBoundsException.
		for (int removeCnt = 0; removeCnt < numberOfOutlinersToRemove; removeCnt++) {
			measurements.remove(measurements.size() - 1);
		}
		return measurements;
	}
}

/*
 * Computes, for the P duration, PQ, QRS and QT intervals, a global mean and a sample standard
 * deviation of the ETM deviances taken from every CSE waveform of every test, after dropping the
 * measurements farthest from the average. calcGlobalStatistics runs one pass per interval:
 * getAllGlobalMeasurementsOfType gathers one measurement per waveform and test, removeOutliners
 * trims that list in place, and calcGlobalDurationDeviations turns what is left into a
 * NormTestGlobalDeviation that also carries the accepted limits. No state is kept between calls.
 */
package ch.schiller.recording.iectest.cse.report.model;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;

import java.util.ArrayList;
import java.util.List;

/**
 * Generator class for CSE report.
 *
 */
final class CSEGlobalStatisticsGenerator {

	/**
	 * Accepted limits per interval; each pair is handed to calcGlobalDurationDeviations with the
	 * mean-difference limit first and the standard-deviation limit second.
	 */
	private static final int ACCEPTED_STDDEV_P_DUR = 15;
	private static final int ACCEPTED_MEAN_DIFF_P_DUR = 10;

	private static final int ACCEPTED_STDDEV_PQ = 10;
	private static final int ACCEPTED_MEAN_DIFF_PQ = 10;

	private static final int ACCEPTED_STDDEV_QRS = 10;
	private static final int ACCEPTED_MEAN_DIFF_QRS = 10;

	private static final int ACCEPTED_STDDEV_QT = 30;
	private static final int ACCEPTED_MEAN_DIFF_QT = 25;

	/**
	 * Number of measurements dropped per interval before the statistics are computed; the list
	 * must hold at least this many, or the removal loop throws IndexOutOfBoundsException.
	 */
	private static final int DISCARD_OUTLINER_COUNT = 8;

	/**
	 * Calculates the global mean difference and standard deviation of the P duration, PQ, QRS and QT
	 * measurements over all given tests.
	 *
	 * @param tests The CSE test results.
	 * @return The global deviations of all duration measurements.
	 */
	public List<NormTestGlobalDeviation> calcGlobalStatistics(final List<CSETestResults> tests) {
		final List<NormTestGlobalDeviation> durationStatistics = new ArrayList<>(7);

		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.P_DUR, ACCEPTED_MEAN_DIFF_P_DUR, ACCEPTED_STDDEV_P_DUR));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.PQ, ACCEPTED_MEAN_DIFF_PQ, ACCEPTED_STDDEV_PQ));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.QRS, ACCEPTED_MEAN_DIFF_QRS, ACCEPTED_STDDEV_QRS));
		durationStatistics.add(calcGlobalDurationDeviations(tests, ECalculatedSignal.QT, ACCEPTED_MEAN_DIFF_QT, ACCEPTED_STDDEV_QT));

		return durationStatistics;
	}

	private NormTestGlobalDeviation calcGlobalDurationDeviations(
			final List<CSETestResults> tests,
			final ECalculatedSignal measType,
			final double acceptableMeanDev,
			final double acceptableStdDev) {

		final List<NormTestMeasurement> measurements = getAllGlobalMeasurementsOfType(measType, tests);
		// The returned list is ignored because removeOutliners sorts and shortens the measurements
		// list in place.
		removeOutliners(measurements, DISCARD_OUTLINER_COUNT);

		final double meanDeviation = measurements.stream()
				.mapToDouble(NormTestMeasurement::getEtmDeviance)
				.sum() / measurements.size();

		// Sample standard deviation with n - 1 as divisor: deviances 2 and 4 give mean 3, squared
		// differences 1 + 1 = 2, divided by 1, so sqrt(2) ≈ 1.41. With one measurement left this
		// becomes 0/0, which is NaN.
		final double stdDeviation = Math.sqrt(
				measurements.stream()
						.mapToDouble(m -> Math.pow(m.getEtmDeviance() - meanDeviation, 2))
						.sum() / (measurements.size() - 1));

		final NormTestGlobalDeviation deviation = new NormTestGlobalDeviation(measType, acceptableMeanDev, acceptableStdDev);
		deviation.setMeanDiff(meanDeviation);
		deviation.setStdDev(stdDeviation);

		return deviation;
	}

	private List<NormTestMeasurement> getAllGlobalMeasurementsOfType(final ECalculatedSignal type, final List<CSETestResults> allResults) {
		// Capacity is the exact final count: one measurement per waveform per test.
		final List<NormTestMeasurement> measurements = new ArrayList<>(ECSEDataset.values().length * allResults.size());

		for (final CSETestResults test : allResults) {
			for (final ECSEDataset waveForm : ECSEDataset.values()) {
				measurements.add(test.getDataForWaveForm(waveForm).getNormGlobalMeasurementSet().getNormMeasurement(type));
			}
		}

		return measurements;
	}

	private List<NormTestMeasurement> removeOutliners(final List<NormTestMeasurement> measurements, final int numberOfOutlinersToRemove) {

		final double average = measurements.stream()
				.mapToDouble(NormTestMeasurement::getEtmDeviance)
				.sum() / measurements.size();

		// Sort by distance to the average deviance so the outliers end up at the tail of the list
		measurements.sort((m1, m2) -> Double.compare(Math.abs(m1.getEtmDeviance() - average), Math.abs(m2.getEtmDeviance() - average)));

		// Removes entries from the tail, which after the sort are those farthest from the average.
		// Example: deviances 0, 1, 2, 10 have average 3.25 and distances 3.25, 2.25, 1.25, 6.75,
		// so the sorted order is 2, 1, 0, 10 and removing one entry drops 10. The average is not
		// recomputed between removals.
		for (int removeCnt = 0; removeCnt < numberOfOutlinersToRemove; removeCnt++) {
			measurements.remove(measurements.size() - 1);
		}

		return measurements;
	}

}

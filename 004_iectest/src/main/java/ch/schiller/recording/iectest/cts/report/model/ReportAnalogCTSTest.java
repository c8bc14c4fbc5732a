/*
 * Builds the report model for a series of exactly five test runs. The constructor checks the
 * count, then builds every part up front: per-run recording entries, amplitude statistics tables
 * and the pooled global statistics. The getters only hand out these precomputed results.
 */
package ch.schiller.recording.iectest.cts.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.report.model.AbstractReportModel;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;

import java.util.ArrayList;
import java.util.List;

public final class ReportAnalogCTSTest
				extends AbstractReportModel {

	private static final int REQUIRED_TEST_COUNT = 5;

	private final List<ReportCTSRecording> normTests;
	private final List<ReportCTSStatisticsTable> statisticsTables;
	private final List<NormTestGlobalDeviation> globalStatistics;

	/**
	 * Creates report-friendly test-data.
	 *
	 * @param tests List of test data. Must be exactly 5.
	 */
	public ReportAnalogCTSTest(final List<CTSTestResults> tests) {
		// Any other count is rejected before any part of the model is built.
		if (tests.size() != REQUIRED_TEST_COUNT) {
			throw new IllegalArgumentException(String.format("Required test count is %d but got %d tests", REQUIRED_TEST_COUNT, tests.size()));
		}

		this.normTests = createCTSNormTestModels(tests);
		this.statisticsTables = createAmplitudeStatisticTables(tests);
		this.globalStatistics = new GlobalStatisticsGenerator().calcGlobalStatistics(tests);
	}

	private List<ReportCTSRecording> createCTSNormTestModels(final List<CTSTestResults> tests) {
		final List<ReportCTSRecording> models = new ArrayList<>();
		for (int testIdx = 0; testIdx < tests.size(); testIdx++) {
			for (final ECTSNormData ctsSignal : ECTSNormData.values()) {
				// Adds one entry for every run and every ECTSNormData constant, with runs
				// outermost. This covers all constants of the enum, not only the subset pooled for
				// the global statistics, and names run from "1 of 5" to "5 of 5".
				models.add(new ReportCTSRecording(String.format("%d of %d", testIdx + 1, tests.size()), tests.get(testIdx).getDataForWaveForm(ctsSignal)));
			}
		}
		return models;
	}

	private List<ReportCTSStatisticsTable> createAmplitudeStatisticTables(final List<CTSTestResults> tests) {
		final List<ReportCTSStatisticsTable> tables = new ArrayList<>();
		// Builds one table per amplitude measurement type, each filled from all runs.
		for (final ECTSMeasurement measurement : ECTSMeasurement.amplitudeTypes()) {
			final ReportCTSStatisticsTable table = new ReportCTSStatisticsTable(measurement);
			table.fillData(tests);
			tables.add(table);
		}
		return tables;
	}

	/**
	 * @return Normalized test data.
	 */
	public List<ReportCTSRecording> getNormTests() {
		// Returns a new list so callers cannot add to or remove from the model's list; the entries
		// themselves are shared.
		return new ArrayList<>(normTests);
	}

	/**
	 * @return Statistics from amplitude-measurements.
	 */
	public List<ReportCTSStatisticsTable> getStatisticsTables() {
		return new ArrayList<>(statisticsTables);
	}

	/**
	 * @param signal Signal to get statistics for
	 * @return Statistics from global measurements for a given signal.
	 */
	public NormTestGlobalDeviation getGlobalStatistic(final ISignal signal) {
		// Compares the statistic's signal by reference, returns the first match found, and returns
		// null when none matches.
		return this.globalStatistics.stream().filter(g -> g.getSignal() == signal).findAny().orElse(null);
	}
}

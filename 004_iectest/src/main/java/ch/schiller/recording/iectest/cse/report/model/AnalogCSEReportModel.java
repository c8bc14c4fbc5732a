package ch.schiller.recording.iectest.cse.report.model;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.iectest.common.NormTestGlobalDeviation;
import ch.schiller.recording.iectest.common.report.model.AbstractReportModel;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of the {@link AbstractReportModel} for analog IEC tests.
 *
 */
public final class AnalogCSEReportModel extends AbstractReportModel {

	private static final int REQUIRED_TEST_COUNT = 1;

	private final List<NormTestGlobalDeviation> globalStatistics;
	private final List<CSERecordingResultReportModel> normTests;

	/**
	 * Creates the report model from the given CSE test results.
	 *
	 * @param tests The CSE test results, exactly {@value #REQUIRED_TEST_COUNT} expected.
	 */
	public AnalogCSEReportModel(final List<CSETestResults> tests) {
		super();

		// Exactly one test result set is accepted. An empty list or several sets throw here,
		// before any statistics are computed.
		if (tests.size() != REQUIRED_TEST_COUNT) {
			throw new IllegalArgumentException(
					String.format("Required test count is %d but got %d tests", REQUIRED_TEST_COUNT, tests.size()));
		}

		globalStatistics = new CSEGlobalStatisticsGenerator().calcGlobalStatistics(tests);
		normTests = Collections.unmodifiableList(createCTSNormTestModels(tests));
	}

	/* (non-Javadoc)
	 * @see ch.schiller.recording.iectest.common.report.model.AbstractReportModel#getGlobalStatistic(ch.schiller.ecg.data.ISignal)
	 */
	@Override
	public NormTestGlobalDeviation getGlobalStatistic(final ISignal signal) {
		// Signals are matched by identity, not equals. A signal with no computed statistic gives
		// null.
		return globalStatistics.stream().filter(g -> g.getSignal() == signal).findAny().orElse(null);
	}

	/**
	 * Gets all norm test from which the global statistic is created
	 *
	 * @return An unmodifiable list with all norm test results.
	 */
	public List<CSERecordingResultReportModel> getNormTests() {
		return normTests;
	}

	private List<CSERecordingResultReportModel> createCTSNormTestModels(final List<CSETestResults> tests) {
		final List<CSERecordingResultReportModel> models = new ArrayList<>();

		// One model is built per test and per ECSEDataset value, in enum order. With the single
		// required test, every name reads "1 of 1".
		for (int testIdx = 0; testIdx < tests.size(); testIdx++) {
			for (final ECSEDataset cseWaveForm : ECSEDataset.values()) {

				models.add(new CSERecordingResultReportModel(
						String.format("%d of %d", testIdx + 1, tests.size()),
						tests.get(testIdx).getDataForWaveForm(cseWaveForm)));
			}
		}

		return models;
	}
}

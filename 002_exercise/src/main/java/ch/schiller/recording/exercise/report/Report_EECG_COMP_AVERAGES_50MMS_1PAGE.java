/*
 * Builds the one-page 'Compact averages' exercise report: a landscape page with a header, five
 * grid columns and five average panels side by side. createPage places the panels in a fixed order
 * at x offsets 0, 55, 110, 165 and 220: last pre-test, max load, ST max, first recovery and last
 * recovery. Each add method reads its own time or reference from the recording model and falls
 * back to a titled NoStepAverageHeader when that value is null. Every panel gets its wave scale
 * from getAverageWaveScale, so all five share 50 mm/s and the one amplitude set through the
 * registered parameter.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.fileformat.spi.model.ExerciseReference;
import ch.schiller.ecg.pdms.model.EExerciseReferenceType;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.analyze.StepDataProvider;
import ch.schiller.recording.exercise.report.component.NoStepAverageHeader;
import ch.schiller.recording.exercise.report.component.STMaxAverage;
import ch.schiller.recording.exercise.report.component.StepAverage;
import ch.schiller.recording.exercise.report.component.StepAverageConfig;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * This class creates a 'Compact averages' report for exercise ECG.
 */
public class Report_EECG_COMP_AVERAGES_50MMS_1PAGE extends AbstractEecgReportFormat {

	/**
	 * Report key, used by the superclass, as the I18N key for the display name and as the prefix
	 * when the amplitude parameter is created.
	 */
	public static final String KEY = "EECG_COMP_AVERAGES_50MMS_1PAGE";

	/**
	 * Configurable amplitude for all averages on the page, defaulting to AMPL_10MMV; it must be
	 * registered in the constructor to be read back through ReportConfig.getParamValue.
	 */
	private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
	/**
	 * Number of grid columns drawn by addGrid; it matches the five panels placed in createPage, so
	 * changing one requires changing the other.
	 */
	private static final int NUMBER_OF_STEPS = 5;

	/**
	 * Constructor.
	 */
	public Report_EECG_COMP_AVERAGES_50MMS_1PAGE() {
		// The report accepts 12-, 15- and 16-lead groups.
		super(KEY);

		// supported lead groups
		supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
		supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

		// register parameter
		registerParameter(AVERAGE_AMPLITUDE);
	}

	@Override
	public String getDisplayName(Locale locale) {
		return I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, this.getKey(), locale);
	}

	@Override
	public void attach(IReportContext context, ReportData reportData) {
		// The whole report is always exactly one page, whatever the recording length.
		ReportPage page = createPage(reportData);
		context.addPage(page);
	}

	private ReportPage createPage(ReportData reportData) {
		List<AbstractReportComponent> fragments = new ArrayList<>();
		fragments.add(new DefaultHeader(reportData.getReportConfig()));
		// The grid is added before the panels, so the five 50-wide columns at offsets 0 to 220 lie
		// under the matching panel offsets.
		this.addGrid(fragments, reportData);

		// One StepDataProvider, built for the report locale, is shared by the four step panels to
		// turn their time keys into step indices.
		StepDataProvider stepDataProvider = new StepDataProvider(reportData.getReportConfig().getLocale());

		// Offsets step by 55, which is a 50-wide column plus a 5-wide gap; for example, the fifth
		// panel starts at 4 × 55 = 220 and ends at 270.
		this.addLastPreTest(fragments, reportData, stepDataProvider, 0);
		this.addMaxLoad(fragments, reportData, stepDataProvider, 55);
		this.addSTMax(fragments, reportData, stepDataProvider, 110);
		this.addFirstRecovery(fragments, reportData, stepDataProvider, 165);
		this.addLastRecovery(fragments, reportData, stepDataProvider, 220);
		// The watermark spans the full 270 × 165 area covered by the five columns.
		fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 165));
		return new ReportPage(EOrientation.LANDSCAPE, fragments);
	}

	private void addGrid(List<AbstractReportComponent> fragments, ReportData reportData) {
		// grid layer
		float xOffset = 0;

		// Starting at xOffset 0 and adding 55 each time gives columns at 0, 55, 110, 165 and 220,
		// each 50 wide and 165 high.
		for (int index = 0; index < NUMBER_OF_STEPS; index++) {
			fragments.add(new GridLayer(reportData.getReportConfig(), xOffset, 0, 50, 165));
			xOffset += 55;
		}
	}

	/**
	 * Finds the ST-max reference by taking the last J point in the recording's event list,
	 * converting it to an EExerciseReferenceType and looking that type up in the reference map.
	 */
	private ExerciseReference getStMax(ReportData reportData) {
		final IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
		final Map<EExerciseReferenceType, ExerciseReference> references = recordingData.getReferenceMap();
		final ExerciseDataProvider exerciseDataProvider = new ExerciseDataProvider(reportData.getReportConfig().getLocale());
		final EExerciseReferenceType jPointType = EExerciseReferenceType.fromJPoint(exerciseDataProvider.getLastJPoint(recordingData.getEventList()));

		// Returns null when the map has no entry for that type, which makes addSTMax draw its
		// error box.
		return references.get(jPointType);
	}

	/**
	 * Leftmost panel; it is the only one with a ScaleLabel footer, so the scale is labelled once
	 * for the row.
	 */
	private void addLastPreTest(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider stepDataProvider, float xOffset) {
		IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
		final Integer lastPreTestTime = recordingData.getLastPreTestTime();
		final String title = I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, "CompactAverages.lastPreTestTime.text", reportData.getReportConfig().getLocale());

		if (Objects.nonNull(lastPreTestTime)) { // create regular step
			// The step index comes from the last pre-test time key, looked up in the recording's
			// step map.
			StepAverageConfig config = new StepAverageConfig(
					StepAverageConfig.Footer.ScaleLabel, title, this.getAverageWaveScale(reportData.getReportConfig()));

			fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, 0,
					stepDataProvider.convertTimeKeyToStepIndex(recordingData.getStepMap(), lastPreTestTime), config));
		} else { // create error box
			fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));
		}
	}

	/**
	 * Second panel; its footer is None, so it shows no label below the curves.
	 */
	private void addMaxLoad(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider stepDataProvider, float xOffset) {
		IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
		final Integer maxLoadTime = recordingData.getMaxLoadTime();
		final String title = I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, "CompactAverages.maxLoadTime.text", reportData.getReportConfig().getLocale());

		if (Objects.nonNull(maxLoadTime)) { // create regular step
			StepAverageConfig config = new StepAverageConfig(
					StepAverageConfig.Footer.None, title, this.getAverageWaveScale(reportData.getReportConfig()));

			fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, 0,
					stepDataProvider.convertTimeKeyToStepIndex(recordingData.getStepMap(), maxLoadTime), config));
		} else { // create error box
			fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));
		}
	}

	/**
	 * Middle panel; unlike the others, it draws the ExerciseReference directly through
	 * STMaxAverage instead of looking up a step index, and uses a JPointLabel footer.
	 */
	private void addSTMax(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider stepDataProvider, float xOffset) {
		final ExerciseReference stMax = this.getStMax(reportData);
		final String title = I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, "CompactAverages.stMaxTime.text", reportData.getReportConfig().getLocale());


		if (Objects.nonNull(stMax)) { // create regular step
			StepAverageConfig config = new StepAverageConfig(
					StepAverageConfig.Footer.JPointLabel, title, this.getAverageWaveScale(reportData.getReportConfig()));

			// The stepDataProvider parameter is not used on this path, because the reference
			// already holds the data to draw.
			fragments.add(new STMaxAverage(reportData.getReportConfig(), xOffset, 0, stMax, config));
		} else { // create error box
			fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));
		}
	}

	/**
	 * Fourth panel, drawn like the max-load panel with no footer; only the time key and title
	 * differ.
	 */
	private void addFirstRecovery(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider stepDataProvider, float xOffset) {
		IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
		final Integer firstRecoveryTime = recordingData.getFirstRecoveryTime();
		final String title = I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, "CompactAverages.firstRecoveryTime.text", reportData.getReportConfig().getLocale());

		if (Objects.nonNull(firstRecoveryTime)) { // create regular step
			StepAverageConfig config = new StepAverageConfig(
					StepAverageConfig.Footer.None, title, this.getAverageWaveScale(reportData.getReportConfig()));

			fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, 0,
					stepDataProvider.convertTimeKeyToStepIndex(recordingData.getStepMap(), firstRecoveryTime), config));
		} else { // create error box
			fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));
		}
	}

	/**
	 * Rightmost panel; it uses an STLabel footer, so ST values appear only under this column.
	 */
	private void addLastRecovery(List<AbstractReportComponent> fragments, ReportData reportData, StepDataProvider stepDataProvider, float xOffset) {
		IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
		final Integer lastRecoveryTime = recordingData.getLastRecoveryTime();
		final String title = I18N.translate(Report_EECG_COMP_AVERAGES_50MMS_1PAGE.class, "CompactAverages.lastRecoveryTime.text", reportData.getReportConfig().getLocale());

		if (Objects.nonNull(lastRecoveryTime)) { // create regular step
			StepAverageConfig config = new StepAverageConfig(
					StepAverageConfig.Footer.STLabel, title, this.getAverageWaveScale(reportData.getReportConfig()));

			fragments.add(new StepAverage(reportData.getReportConfig(), xOffset, 0,
					stepDataProvider.convertTimeKeyToStepIndex(recordingData.getStepMap(), lastRecoveryTime), config));
		} else { // create error box
			fragments.add(new NoStepAverageHeader(reportData.getReportConfig(), xOffset, 0, title));
		}
	}

	/**
	 * The speed is fixed at 50 mm/s; only the amplitude comes from the configuration, read through
	 * the AVERAGE_AMPLITUDE descriptor.
	 */
	private WaveScale getAverageWaveScale(ReportConfig config) {
		return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(AVERAGE_AMPLITUDE));
	}

}

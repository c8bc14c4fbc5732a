/*
 * Produces one landscape page per exercise step, each showing that step's averages at 50 mm/s next
 * to rhythm at 25 mm/s. The constructor registers two separately configurable amplitude
 * parameters, and createPage builds both wave scales from them for every page. attach walks step
 * indices from 0 to the step map size minus one, so the page count equals the number of steps.
 * supportsReportData checks for rhythm sample data, not for average data.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.recording.exercise.report.component.ExerciseAverageGrid;
import ch.schiller.recording.exercise.report.component.STTableHeader;
import ch.schiller.recording.exercise.report.component.StepMeasurementHeader;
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
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Report_STEP_AVERAGES_GRID_50_25MMS_1PAGE extends AbstractEecgReportFormat {

    public static final String KEY = "STEP_AVERAGES_GRID_50_25MMS_1PAGE";

    /**
     * Amplitude for the averaged beats, default AMPL_10MMV, read in getAverageWaveScale.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY,
            ERhythmAmplitude.AMPL_10MMV);
    /**
     * Separate amplitude for the rhythm strip, so the two can be set independently; read in
     * getRhythmWaveScale.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY,
            ERhythmAmplitude.AMPL_10MMV);

    public Report_STEP_AVERAGES_GRID_50_25MMS_1PAGE() {
        super(KEY);

        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(AVERAGE_AMPLITUDE);
        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_STEP_AVERAGES_GRID_50_25MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

        // With an empty step map the loop never runs and the report has no pages; with four steps,
        // pages for indices 0 to 3 are added in ascending order.
        for (int step = 0; step < recordingData.getStepMap().size(); step++) {
            context.addPage(createPage(reportData, step));
        }
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();
        // True when any step carries a non-null rhythm sample list; an empty step map gives false.
        // The cast fails with ClassCastException on non-exercise recording data.
        return recordingData.getStepMap().values().stream().map(ExerciseStep::getRhythmSampleList)
                .anyMatch(Objects::nonNull);
    }

    private ReportPage createPage(ReportData reportData, int step) {
        ReportConfig config = reportData.getReportConfig();

        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(config));
        fragments.add(new PatientRecordingInformation(config, false));
        // false is passed as the third flag here, whereas the last-step rhythm report passes true.
        fragments.add(new StepMeasurementHeader(config, step, false));
        fragments.add(new STTableHeader(config, step));
        fragments.add(new GridLayer(config));
        // Both scales are built fresh for each page from the current config, with the average
        // scale passed before the rhythm scale.
        fragments.add(new ExerciseAverageGrid(config, getAverageWaveScale(config), getRhythmWaveScale(config), step));
        fragments.add(new WatermarkLayer(config));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getAverageWaveScale(ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        // Rhythm runs at half the average speed: 25 mm/s against 50 mm/s.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}

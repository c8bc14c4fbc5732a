/*
 * Produces a one-page landscape panorama of averaged beats and rhythm for 12-lead recordings, both
 * drawn at 25 mm/s. attach fetches the signals from the recording's lead configuration in CABRERA
 * order and passes them to createPage. createPage hands the signals and the two wave scales to
 * AveragePanorama. The average and rhythm amplitudes are separate parameters, each defaulting to
 * AMPL_10MMV and registered in the constructor. General fragments, the measurement header, the
 * grid and the watermark surround the panorama component.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.recg.report.component.AveragePanorama;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_PANORAMA_25MMS_1PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "PANORAMA_25MMS_1PAGE";

    // params
    private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    /**
     * Created from KEY with AMPL_10MMV as its default, like the average amplitude descriptor
     * above.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    public Report_PANORAMA_25MMS_1PAGE() {
        super(KEY);
        // Only LeadGroup_12 is supported by this format.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        registerParameter(AVERAGE_AMPLITUDE);
        registerParameter(RHYTHM_AMPLITUDE);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_PANORAMA_25MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        // The lead order is fixed to CABRERA here rather than taken from the report config's lead
        // order, which the rhythm formats use. The signals come from the recording data's lead
        // configuration.
        reportContext.addPage(createPage(reportData, reportData.getRecordingData().getLeadConfiguration().getSignals(ELeadOrder.CABRERA)));
    }

    private ReportPage createPage(ReportData reportData, List<ISignal> signals) {

        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
        ReportConfig config = reportData.getReportConfig();
        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
        fragments.add(new GridLayer(config));
        fragments.add(new AveragePanorama(config, getAveragesWaveScale(config), getRhythmWaveScale(config), signals));
        fragments.add(new WatermarkLayer(config));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getAveragesWaveScale(ReportConfig config) {
        // Both scales use 25 mm/s, so the averages and the rhythm differ only when their
        // configured amplitudes differ.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        return new WaveScale(EWaveSpeed.SPEED_25MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }

}

/*
 * Produces one landscape page that pairs averaged beats at 50 mm/s with rhythm strips at 12.5 mm/s
 * for 12-lead recordings. Two amplitude parameters, both defaulting to AMPL_10MMV, are created
 * from KEY and registered in the constructor. createPage reads them from the report config through
 * getAveragesWaveScale and getRhythmWaveScale and hands both scales to AverageH1Format. The page
 * stacks general fragments, a measurement header for the latest measurement set, a grid layer, the
 * H1 layout and a watermark, and attach adds it to the report context.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.recording.recg.report.component.AverageH1Format;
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

public class Report_H1_FORMAT_50_12p5MMS_1PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "H1_FORMAT_50_12p5MMS_1PAGE";

    // params
    private static final ConfigParamDesc<ERhythmAmplitude> AVERAGE_AMPLITUDE = createAverageAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);
    /**
     * Rhythm amplitude is a descriptor separate from the average amplitude above, so the two
     * traces can be scaled independently; both start at AMPL_10MMV.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(KEY, ERhythmAmplitude.AMPL_10MMV);

    public Report_H1_FORMAT_50_12p5MMS_1PAGE() {
        super(KEY);
        // Only LeadGroup_12 is added to the inherited supportedLeadGroups collection.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        registerParameter(AVERAGE_AMPLITUDE);
        registerParameter(RHYTHM_AMPLITUDE);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_H1_FORMAT_50_12p5MMS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        reportContext.addPage(createPage(reportData));
    }

    private ReportPage createPage(ReportData reportData) {

        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();
        ReportConfig config = reportData.getReportConfig();
        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(config, recgData.getLatestMeasurementSet()));
        fragments.add(new GridLayer(config));
        fragments.add(new AverageH1Format(config, getAveragesWaveScale(config), getRhythmWaveScale(config)));
        fragments.add(new WatermarkLayer(config));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

    private WaveScale getAveragesWaveScale(ReportConfig config) {
        // Speed is fixed by the format and only the amplitude comes from the config. With the
        // defaults, averages are drawn at 50 mm/s and 10 mm/mV.
        return new WaveScale(EWaveSpeed.SPEED_50MMS, config.getParamValue(AVERAGE_AMPLITUDE));
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        // At 12.5 mm/s, a quarter of the averages' 50 mm/s, the same paper width shows four times
        // as much time in the rhythm strips.
        return new WaveScale(EWaveSpeed.SPEED_12p5MMS, config.getParamValue(RHYTHM_AMPLITUDE));
    }
}

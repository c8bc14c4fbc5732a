/*
 * Splits the filtered rhythm recording into 40000 ms slices and builds one landscape page per
 * slice. attach turns the filtered rhythm sample count into milliseconds through the sampling
 * frequency, rounds the page count up, and calls createPage with page numbers starting at 1. Each
 * page holds a header, a grid, a RhythmLead trace and a watermark. The lead signals come from the
 * lead configuration in the configured lead order. The wave scale pairs the 6.25 speed constant
 * with the amplitude read through the registered parameter.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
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
import ch.schiller.reporting.component.rhythm.RhythmLead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Full rhythm report of the filtered recording. All signals from the lead configuration are
 * shown.
 * 
 */
public class Report_EECG_RHYTHM_6p25MMS extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "EECG_RHYTHM_6p25MMS";

    /**
     * Rhythm amplitude parameter, defaulting to {@link ERhythmAmplitude#AMPL_5MMV}.
     */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createRhythmAmplParamDesc(
            KEY,
            ERhythmAmplitude.AMPL_5MMV);

    /**
     * Milliseconds of recording per page. It drives both the page count in attach and the span
     * value handed to every RhythmLead, so the two stay consistent only while they share this
     * constant.
     */
    private static final long MILLIS_PER_CURVE = 40000L;

    /**
     * Public no-argument constructor.
     */
    public Report_EECG_RHYTHM_6p25MMS() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        // Registering the descriptor lets getParamValue in getRhythmWaveScale resolve an amplitude
        // for this format's key, falling back to AMPL_5MMV.
        registerParameter(RHYTHM_AMPLITUDE);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_RHYTHM_6p25MMS.class, getKey(), locale);
    }

    public void attach(IReportContext context, ReportData reportData) {
        // Calculate required number of pages here.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData
                .getRecordingData();

        SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList()
                .getMetaData()
                .getSamplingFrequency();

        // The duration depends only on the sample count and frequency, so a recording with no
        // samples gives 0 ms and attach adds no pages.
        long duration = samplingFrequency.getMillisecondsForSamples(
                recordingData.getFilteredRhythmSampleList().getSampleCount());

        long pageDuration = MILLIS_PER_CURVE;
        // Ceiling division: 100000 ms is 2 full pages plus a 20000 ms remainder, so 3 pages;
        // exactly 80000 ms gives 2 pages.
        long numberOfPages = duration % pageDuration == 0 ? duration / pageDuration
                : duration / pageDuration + 1;

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++) {
            // pageIdx + 1 hands RhythmLead a page number starting at 1, always paired with
            // MILLIS_PER_CURVE.
            context.addPage(
                    createPage(
                            reportData,
                            pageIdx + 1));
        }
    }

    private ReportPage createPage(ReportData reportData, int pageNumber) {
        ReportConfig config = reportData.getReportConfig();
        // The signals are looked up again for every page in the configured lead order, so every
        // page lists the same leads in the same order.
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration()
                .getSignals(config.getLeadOrder());

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(config));

        // The grid and the watermark below are given the same 270 by 175 size.
        fragments.add(new GridLayer(
                config,
                270.0F,
                175.0F));
        fragments.add(new RhythmLead(
                config,
                getRhythmWaveScale(config),
                signals,
                pageNumber,
                MILLIS_PER_CURVE));

        fragments.add(new WatermarkLayer(
                config,
                270.0F,
                175.0F));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

    private WaveScale getRhythmWaveScale(ReportConfig config) {
        return new WaveScale(
                EWaveSpeed.SPEED_6p25MMS,
                config.getParamValue(RHYTHM_AMPLITUDE));
    }
}

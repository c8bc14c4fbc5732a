/*
 * Lays out a landscape report that prints the filtered rhythm recording continuously as 2-lead
 * curves at 25 mm/s, with 6 curves of 10 s each, so one page covers 60 s. attach converts the
 * filtered rhythm sample count into milliseconds using that list's sampling frequency, then adds
 * one page for every started 60 s block. createPage builds each page from a header, a grid, a
 * Continuous2Lead curve component and a watermark. The amplitude comes from the RHYTHM_AMPLITUDE
 * parameter, which the constructor registers and getRhythmWaveScale reads from the report
 * configuration each time a page is built.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IAmplitudeScale;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm.Continuous2Lead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report format for 2-channel continuous rhythm data
 */
public class Report_EECG_CONTINUOUSx2_25MMS extends AbstractEecgReportFormat
{

    // Static constants =============================================================================================

    /** Report Format key */
    public static final String KEY = "EECG_CONTINUOUSx2_25MMS";

    /** Configuration Parameter definition for Rhythm amplitude */
    private static final ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createContinuousAmplParamDesc(KEY,
        ERhythmAmplitude.AMPL_10MMV);

    /** Number of Curves per page */
    private static final int NUMBER_OF_CURVES = 6;

    /** Time duration per curve */
    private static final long MILLIS_PER_CURVE = 10000;

    // Class constructor ============================================================================================

    /**
     * Creates a new instance of this class.
     */
    public Report_EECG_CONTINUOUSx2_25MMS()
    {
        super(KEY);

        // Adds the 12-, 15- and 16-lead groups to the inherited supportedLeadGroups collection,
        // which declares this format usable for them.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        // Registering the descriptor, which was created with AMPL_10MMV, lets getRhythmWaveScale
        // read the configured amplitude through reportConfig.getParamValue(RHYTHM_AMPLITUDE).
        registerParameter(RHYTHM_AMPLITUDE);
    }

    // Configuration updates ========================================================================================

    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_EECG_CONTINUOUSx2_25MMS.class, getKey(), locale);
    }

    // Report creation ==============================================================================================

    public void attach(IReportContext reportContext, ReportData reportData)
    {
        // The cast requires an exercise ECG model as recording data; any other type throws
        // ClassCastException before any page is added.
        IExerciseEcgReportModel recordingData = (IExerciseEcgReportModel) reportData.getRecordingData();

        SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData()
            .getSamplingFrequency();
        // The length in milliseconds comes only from the filtered rhythm list's sample count and
        // its own sampling frequency.
        long duration = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList()
            .getSampleCount());
        // 6 curves, each 10 sec = 1 page of 60 s
        long pageDuration = MILLIS_PER_CURVE * NUMBER_OF_CURVES;
        // Ceiling division, so a partial last block still gets a page. For example, 61000 ms gives
        // 61000 / 60000 = 1 with remainder 1000, so 2 pages; exactly 120000 ms gives 2 pages; an
        // empty recording gives 0 pages.
        long numberOfPages = (0L == duration % pageDuration ? duration / pageDuration : duration / pageDuration + 1L);

        for (int pageIdx = 0; pageIdx < numberOfPages; pageIdx++)
        {
            // createPage receives 1-based page numbers, so the first page passes 1 on to
            // Continuous2Lead.
            reportContext.addPage(createPage(reportData, pageIdx + 1));
        }
    }

    /**
     * Create new Report Page component.
     * 
     * @param pageNumber
     *            Page number (1st page = 1)
     */
    private ReportPage createPage(ReportData reportData, int pageNumber)
    {

        ReportConfig reportConfig = reportData.getReportConfig();

        List<AbstractReportComponent> fragmentList = new ArrayList<AbstractReportComponent>();

        fragmentList.add(new DefaultHeader(reportConfig));
        fragmentList.add(new GridLayer(reportConfig, 270, 175));
        // The curve count and curve length used for the page count in attach are passed here as
        // well, so the page count and the per-page layout stay in step.
        fragmentList.add(new Continuous2Lead(reportConfig, getRhythmWaveScale(reportConfig), pageNumber,
            NUMBER_OF_CURVES, MILLIS_PER_CURVE));
        fragmentList.add(new WatermarkLayer(reportConfig, 270, 175));

        return new ReportPage(EOrientation.LANDSCAPE, fragmentList);
    }

    private WaveScale getRhythmWaveScale(ReportConfig reportConfig)
    {
        // Pairs the fixed 25 mm/s speed with the configured amplitude; the cast relies on the
        // stored parameter value being an IAmplitudeScale.
        return new WaveScale(EWaveSpeed.SPEED_25MMS, (IAmplitudeScale) reportConfig.getParamValue(RHYTHM_AMPLITUDE));
    }
}

/*
 * Lays out a rhythm recording of any length as consecutive landscape pages, each with
 * NUMBER_OF_CURVES curves of MILLIS_PER_CURVE drawn by Continuous1Lead at SPEED_12p5MMS. attach
 * derives the recording length from the sample count and sampling frequency of the filtered rhythm
 * sample list. It rounds that length up to whole pages and adds one page per step. Each page
 * passes Continuous1Lead its 1-based page number together with the curve count and curve length.
 */
package ch.schiller.recording.rhythmecg.report;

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
import ch.schiller.reporting.component.rhythm.Continuous1Lead;
import ch.schiller.reporting.config.ConfigParamDesc;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Report for continuous rhythm ecg recordings.
 * <p>
 * This report format differs from the other report formats in the sense that there is no stable layout for recordings with arbitrary
 * length and the actual content has to be calculated during runtime ({@code attach} method).
 * </p>
 */
public class Report_RECG_CONTINUOUS_12p5MMS extends AbstractRhythmReportFormat
{
    public final static String KEY = "RECG_CONTINUOUS_12p5MMS";

    /**
     * Combined with MILLIS_PER_CURVE, 16 curves cover 320 000 ms per page.
     */
    private static final int NUMBER_OF_CURVES = 16;

    /**
     * Declared as long so the page-duration product is computed in long arithmetic.
     */
    private static final long MILLIS_PER_CURVE = 20 * 1000L;

    /**
     * Uses the lower continuous amplitude choices, with AMPL_5MMV as the default.
     */
    private final static ConfigParamDesc<ERhythmAmplitude> RHYTHM_AMPLITUDE = createContinuousAmplParamDesc(KEY, ERhythmAmplitude.AMPL_5MMV);


    public Report_RECG_CONTINUOUS_12p5MMS()
    {
        super(KEY);

        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        this.supportedLeadGroups.add(ELeadGroup.LeadGroup_16);

        registerParameter(RHYTHM_AMPLITUDE);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_RECG_CONTINUOUS_12p5MMS.class, getKey(), locale);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(final IReportContext context, final ReportData reportData)
    {
        // The cast needs the recording data to implement IRhythmEcgReportModel, since the filtered
        // rhythm sample list is read through it.
        IRhythmEcgReportModel recordingData = (IRhythmEcgReportModel) reportData.getRecordingData();
        SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
        // Recording length in milliseconds, computed by SamplingFrequency from the total sample
        // count.
        long duration = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());

        long pageDuration = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
        // This is a ceiling division. 650 000 ms gives 2 full pages plus 10 000 ms, so 3 pages.
        // 640 000 ms gives exactly 2 pages, and 0 ms gives 0 pages, so the loop adds nothing.
        long numberOfPages = duration % pageDuration == 0 ? duration / pageDuration : duration / pageDuration + 1;

        // The page counter runs from 0, but the number passed to createPage starts at 1.
        for (int page = 0; page < numberOfPages; page++)
        {
            // rhythm pages of this recording
            context.addPage(createPage(reportData, page + 1));
        }
    }


    private ReportPage createPage(final ReportData reportData, final int pageNumber)
    {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        ReportConfig config = reportData.getReportConfig();
        fragments.add(new DefaultHeader(config));
        fragments.add(new GridLayer(config, 270, 175));
        // Continuous1Lead receives the page number and curve geometry rather than a start
        // timestamp.
        fragments.add(new Continuous1Lead(config, getRhythmScale(config), pageNumber, NUMBER_OF_CURVES, MILLIS_PER_CURVE));
        fragments.add(new WatermarkLayer(config, 270, 175));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }


    private WaveScale getRhythmScale(ReportConfig config)
    {
        // The speed is fixed at SPEED_12p5MMS, and only the amplitude comes from the
        // configuration.
        return new WaveScale(EWaveSpeed.SPEED_12p5MMS, (IAmplitudeScale) config.getParamValue(RHYTHM_AMPLITUDE));
    }
}

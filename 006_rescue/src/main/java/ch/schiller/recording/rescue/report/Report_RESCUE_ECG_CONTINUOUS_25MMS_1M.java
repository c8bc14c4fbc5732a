/*
 * Builds a landscape continuous single-lead ECG report for rescue recordings with six 10-second
 * strips on each page, so each page spans one minute. attach converts the filtered rhythm sample
 * count to milliseconds, rounds up to whole 60 000 ms pages and adds one page per block, numbering
 * the pages from 1. createPage assembles a header, a coloured intervals layer, a grid, the
 * continuous lead at 25 mm/s and a watermark. The interval layer and the lead get the same page
 * number, curve count and curve length. The supports methods accept only Rescue recordings,
 * LeadGroup_01, and data whose filtered rhythm list holds the selected first rhythm signal.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.ColoredIntervalsLayer;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.ERhythmAmplitude;
import ch.schiller.reporting.EWaveSpeed;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.WaveScale;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.GridLayer;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.component.rhythm.Continuous1Lead;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Continuous ECG, 6 curves of 10s per page at 25mm/s.
 */
public class Report_RESCUE_ECG_CONTINUOUS_25MMS_1M extends AbstractRescueReportFormat {

    public static final String KEY = "RESCUE_ECG_CONTINUOUS_25MMS_1M";

    /**
     * Six curves of 10 000 ms make a 60 000 ms page; both values also go to the page components,
     * so the drawn strips match the page count.
     */
    private static final int NUMBER_OF_CURVES = 6;
    private static final long MILLIS_PER_CURVE = 10 * 1000;

    public Report_RESCUE_ECG_CONTINUOUS_25MMS_1M() {
        super(KEY);
        // Only LeadGroup_01 is added to the inherited set that supportsLeadGroup consults.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RESCUE_ECG_CONTINUOUS_25MMS_1M.class, getKey(), locale);
    }

    @Override
    public void attach(final IReportContext context, final ReportData reportData) {
        final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        // The duration comes from the filtered rhythm list, the same signal that is drawn.
        final IImmutableSampleList2D rhythms = recordingData.getFilteredRhythmSampleList();
        final SamplingFrequency samplingFrequency = rhythms.getMetaData().getSamplingFrequency();
        final long millis = samplingFrequency.getMillisecondsForSamples(rhythms.getSampleCount());
        final long MILLIS_PER_PAGE = MILLIS_PER_CURVE * NUMBER_OF_CURVES;
        // Rounds up: 130 000 ms is 2 full pages plus 10 000 ms, so 3 pages; 120 000 ms gives
        // exactly 2; zero samples give no pages.
        final long pageCount = (millis % MILLIS_PER_PAGE == 0) ? millis / MILLIS_PER_PAGE : (millis / MILLIS_PER_PAGE) + 1;
        for (int pageNo = 0; pageNo < pageCount; pageNo++) {
            // createPage receives page numbers that start at 1.
            context.addPage(createPage(reportData, pageNo + 1));
        }
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType recordingType) {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup leadGroup) {
        // A null lead group is rejected before the set lookup.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(final ReportData reportData) {
        final IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        final IImmutableSampleList2D rhythms = recordingData.getFilteredRhythmSampleList();
        // The format applies only when a filtered rhythm list exists and its metadata lists the
        // rhythm selected as rhythm 1 in the report config.
        return (Objects.nonNull(rhythms) && rhythms.getMetaData().containsSignal(reportData.getReportConfig().getSelectedRhythm1()));
    }

    private ReportPage createPage(final ReportData reportData, final int pageNo) {
        final List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        // 270 by 175 is the area size shared by the interval, grid and watermark layers.
        fragments.add(new ColoredIntervalsLayer(reportData.getReportConfig(), 270, 175, pageNo, NUMBER_OF_CURVES, MILLIS_PER_CURVE));
        fragments.add(new GridLayer(reportData.getReportConfig(), 270, 175));
        // The same page number, curve count and curve length go to the lead as to the interval
        // layer, so both cover the same one-minute window.
        fragments.add(new Continuous1Lead(reportData.getReportConfig(), new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV), pageNo,
                NUMBER_OF_CURVES, MILLIS_PER_CURVE));
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}

/*
 * Builds the landscape pages of a short continuous single-lead defibrillator curve report at 25
 * mm/s, with 6 curves of 10 s, so each page covers one minute. The framework can call
 * supportsRecordingType, supportsLeadGroup and supportsReportData to check whether the format
 * applies. attach turns the defibrillator sample count into a duration and adds one page for each
 * started 60 s. createPage builds each page from the report config and its page number.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.ColoredIntervalsLayer;
import ch.schiller.recording.rescue.report.component.Continuous1LeadDefi;
import ch.schiller.reporting.EImpedanceAmplitude;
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
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Simple PDMS ECG rescue recording report with 1&quot; rhythm strips at a speed of 25&nbsp;mm&frasl;s.
 */
public class Report_RESCUE_CONTINUOUS_25MMS_1M extends AbstractRescueReportFormat {

    /** This report's key. Please refer to {@link #getKey()} for a description. */
    public static final String KEY = "RESCUE_CONTINUOUS_25MMS_1M";

    /** = 60000 ms = 60 sec = 1 min */
    private static final int  NUMBER_OF_CURVES   = 6;
    /** 1&quot; */
    private static final long MILLIS_PER_CURVE   = 10_000L;

    /**
     * Sole constructor.
     */
    public Report_RESCUE_CONTINUOUS_25MMS_1M() {
        super(KEY);
        // The constructor registers only this lead group, and supportsLeadGroup consults the same
        // set.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        // The display name is resolved from this class and the report key for the given locale.
        return I18N.translate(Report_RESCUE_CONTINUOUS_25MMS_1M.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // The recording data must implement IRescueReportModel. The get() calls assume the
        // defibrillator samples are present, which supportsReportData verifies.
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        SamplingFrequency samplingFrequency = recordingData.getDefiSampleData().get().getMetaData()
                .getSamplingFrequency();
        // The length in milliseconds is calculated from the number of samples at the recorded
        // sampling frequency.
        long duration = samplingFrequency
                .getMillisecondsForSamples(recordingData.getDefiSampleData().get().getSampleCount());
        // 6 × 10,000 = 60,000 ms per page, computed as a long.
        long reportPageDuration = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
        // Partial pages count as full pages. 150,000 ms is 2 pages with 30,000 ms left over, so it
        // gives 3 pages. 120,000 ms gives 2 pages. 0 ms gives none.
        long reportPages = ((duration % reportPageDuration == 0)
                ? duration / reportPageDuration
                : duration / reportPageDuration + 1);

        for (int i = 0; i < reportPages; i++) {
            // The loop index is shifted so that the first page number is 1.
            context.addPage(createPage(reportData, i + 1));
        }
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType value) {
        // Only Rescue recordings qualify.
        return value == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup value) {
        // A null lead group is not supported.
        if (value == null) {
            return false;
        }
        return supportedLeadGroups.contains(value);
    }

    @Override
    public boolean supportsReportData(final ReportData value) {
        IRescueReportModel recordingData = (IRescueReportModel) value.getRecordingData();
        // Supported whenever defibrillator samples exist. No other part of the data is checked.
        return (recordingData.getDefiSampleData().isPresent());
    }

    /**
     * Creates and defines a new page for the report.
     * 
     * @param reportData
     *            The report input data.
     * @param recordingPageNumber
     *            The 1-based recording page number.
     * @return The new page for the report.
     */
    private ReportPage createPage(ReportData reportData, int recordingPageNumber) {
        List<AbstractReportComponent> fragments = new ArrayList<AbstractReportComponent>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        // The interval layer and the curve component receive the same page number, curve count and
        // curve length, and these settle which part of the recording a page covers. The 270 × 175
        // size recurs for the grid and watermark layers.
        fragments.add(new ColoredIntervalsLayer(reportData.getReportConfig(),
                270.0f, 175.0f, recordingPageNumber,
                NUMBER_OF_CURVES, MILLIS_PER_CURVE));
        fragments.add(new GridLayer(reportData.getReportConfig(), 270.0f,
                175.0f));
        // This uses the same rhythm (10 mm/mV) and impedance (12 mm/Ohm) amplitudes as the
        // two-page 25 mm/s format. Only the curve count per page differs.
        fragments.add(new Continuous1LeadDefi(reportData.getReportConfig(),
                new WaveScale(EWaveSpeed.SPEED_25MMS, ERhythmAmplitude.AMPL_10MMV), // rhythm scale
                new WaveScale(EWaveSpeed.SPEED_25MMS, EImpedanceAmplitude.AMPL_12MMOHM), // impedance scale
                recordingPageNumber, NUMBER_OF_CURVES, MILLIS_PER_CURVE, true));

        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270.0f,
                175.0f));

        // Each page is landscape, with its components in the order they were added.
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}

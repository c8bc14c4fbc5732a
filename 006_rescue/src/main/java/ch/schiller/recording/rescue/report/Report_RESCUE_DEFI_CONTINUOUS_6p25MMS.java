/*
 * Turns a rescue recording's defibrillator samples into landscape pages of 16 traces, each 40000
 * ms long, drawn at SPEED_6p25MMS. attach computes the recording length from the defi data,
 * divides it into 640000 ms pages rounded up and adds the page that createPage builds for each
 * 1-based page number. Each page holds a header, a coloured-interval layer, a grid, the defi trace
 * and a watermark. attach reads the defi data unchecked, so supportsReportData must already have
 * confirmed that the data exists.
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

public class Report_RESCUE_DEFI_CONTINUOUS_6p25MMS extends AbstractRescueReportFormat {

    public static final String KEY = "RESCUE_DEFI_CONTINUOUS_6p25MMS";

    private static final int NUMBER_OF_CURVES = 16;
    /**
     * Each trace spans 40000 ms, so a 16-trace page spans 640000 ms.
     */
    private static final long MILLIS_PER_CURVE = 40000L;

    public Report_RESCUE_DEFI_CONTINUOUS_6p25MMS() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Looks up the localized name under this class and the format key.
        return I18N.translate(Report_RESCUE_DEFI_CONTINUOUS_6p25MMS.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        SamplingFrequency samplingFrequency = recordingData.getDefiSampleData().get().getMetaData().getSamplingFrequency();
        // Converts the defi sample count to milliseconds using the sampling frequency stored with
        // the same data.
        long recordingDurationMillis = samplingFrequency.getMillisecondsForSamples(recordingData.getDefiSampleData().get().getSampleCount());
        long millisPerPage = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
        // Rounds up so trailing samples get their own page. Example: 700000 ms gives 700000 /
        // 640000 = 1 with remainder 60000, so 2 pages; 640000 ms gives 1; zero gives none.
        long numberOfPages = (recordingDurationMillis % millisPerPage == 0) ?
                recordingDurationMillis / millisPerPage :
                recordingDurationMillis / millisPerPage + 1;
        for (int i = 0; i < numberOfPages; i++) {
            // Page numbers passed on start at 1.
            context.addPage(createPage(reportData, i + 1));
        }
    }

    @Override
    public boolean supportsRecordingType(ERecordingType recordingType) {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup) {
        // Null is answered with false before the set lookup.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // return true if the IImmutableSampleList2D is available
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        // Guards attach, which calls get() on this same data without testing it.
        return recordingData.getDefiSampleData().isPresent();
    }

    private ReportPage createPage(ReportData reportData, int pageNumber) {
        int numberOfCurves = NUMBER_OF_CURVES;
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        // Uses the same page number, curve count and curve length as the trace below, so the
        // intervals line up with it; 270 and 175 are also passed to the grid and watermark.
        fragments.add(new ColoredIntervalsLayer(reportData.getReportConfig(),
                270,
                175,
                pageNumber,
                numberOfCurves,
                MILLIS_PER_CURVE));
        fragments.add(new GridLayer(reportData.getReportConfig(), 270, 175));
        // Both scales use SPEED_6p25MMS, with AMPL_5MMV for the rhythm curve and AMPL_6MMOHM for
        // the impedance curve.
        fragments.add(new Continuous1LeadDefi(reportData.getReportConfig(),
                new WaveScale(EWaveSpeed.SPEED_6p25MMS, ERhythmAmplitude.AMPL_5MMV),
                new WaveScale(EWaveSpeed.SPEED_6p25MMS, EImpedanceAmplitude.AMPL_6MMOHM),
                pageNumber,
                numberOfCurves,
                MILLIS_PER_CURVE, false));
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}

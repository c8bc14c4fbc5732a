/*
 * Prints the filtered rhythm ECG of a rescue recording as landscape pages of 16 traces, each 20000
 * ms long, at SPEED_12p5MMS. attach takes the duration from the filtered rhythm sample list,
 * splits it into 320000 ms pages rounded up and adds one createPage result per page, numbered from
 * 1. supportsReportData accepts a recording only if that list exists and contains the signal
 * chosen as selectedRhythm1 in the report config. attach dereferences the list without a null
 * check, so it relies on that test having passed.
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

public class Report_RESCUE_ECG_CONTINUOUS_12p5MMS extends AbstractRescueReportFormat {

    public static final String KEY = "RESCUE_ECG_CONTINUOUS_12p5MMS";

    private static final int NUMBER_OF_CURVES = 16;
    /**
     * Sixteen traces of 20000 ms make one page span 320000 ms.
     */
    private static final long MILLIS_PER_CURVE = 20000L;

    public Report_RESCUE_ECG_CONTINUOUS_12p5MMS() {
        super(KEY);
        // Adds LeadGroup_01 to the inherited set checked by supportsLeadGroup.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_RESCUE_ECG_CONTINUOUS_12p5MMS.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        SamplingFrequency samplingFrequency = recordingData.getFilteredRhythmSampleList().getMetaData().getSamplingFrequency();
        // The length comes from the filtered rhythm list, so pages follow the ECG signal rather
        // than any other data in the recording.
        long recordingDurationMillis = samplingFrequency.getMillisecondsForSamples(recordingData.getFilteredRhythmSampleList().getSampleCount());
        long millisPerPage = NUMBER_OF_CURVES * MILLIS_PER_CURVE;
        // Ceiling division into 320000 ms pages. Example: 1000000 ms gives 1000000 / 320000 = 3
        // with remainder 40000, so 4 pages; 960000 ms gives exactly 3; an empty list gives 0
        // pages.
        long numberOfPages = (recordingDurationMillis % millisPerPage == 0) ?
                recordingDurationMillis / millisPerPage :
                recordingDurationMillis / millisPerPage + 1;
        for (int i = 0; i < numberOfPages; i++) {
            context.addPage(createPage(reportData, i + 1));
        }
    }

    @Override
    public boolean supportsRecordingType(ERecordingType recordingType) {
        return recordingType == ERecordingType.Rescue;
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup) {
        // A null group is turned away before the lookup.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        IImmutableSampleList2D rhythms = recordingData.getFilteredRhythmSampleList();
        // The null check comes first, so getMetaData is only reached on an existing list; the
        // selected rhythm must also be among its signals, or the format is offered no data.
        return Objects.nonNull(rhythms) && rhythms.getMetaData().containsSignal(reportData.getReportConfig().getSelectedRhythm1());
    }

    private ReportPage createPage(ReportData reportData, int pageNumber) {
        int numberOfCurves = NUMBER_OF_CURVES;
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        // Receives the same page number, curve count and curve length as the ECG trace, keeping
        // the coloured intervals on the same time window.
        fragments.add(new ColoredIntervalsLayer(reportData.getReportConfig(),
                270,
                175,
                pageNumber,
                numberOfCurves,
                MILLIS_PER_CURVE));
        fragments.add(new GridLayer(reportData.getReportConfig(), 270, 175));
        // Unlike the defi pages, a single scale is used here: SPEED_12p5MMS with AMPL_5MMV for the
        // one drawn lead.
        fragments.add(new Continuous1Lead(reportData.getReportConfig(),
                new WaveScale(EWaveSpeed.SPEED_12p5MMS, ERhythmAmplitude.AMPL_5MMV),
                pageNumber,
                numberOfCurves,
                MILLIS_PER_CURVE));
        fragments.add(new WatermarkLayer(reportData.getReportConfig(), 270, 175));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}

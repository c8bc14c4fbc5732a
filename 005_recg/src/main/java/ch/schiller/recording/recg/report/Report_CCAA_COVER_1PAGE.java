/*
 * Produces a one-page landscape CCAA interpretation cover for resting ECG recordings.
 * supportsRecordingType, supportsLeadGroup and supportsReportData each test one condition:
 * recording type RestingECG, lead group LeadGroup_12, and CCAA as the recording's interpretation
 * algorithm. attach builds the page through createPage and adds it to the report context.
 * createPage stacks the base class's general fragments, a measurement header for the latest
 * measurement set, the CCAA interpretation body and a watermark.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.recg.report.component.CCAAInterpretationBody;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * CCAA interpretation report: cover page
 */
public class Report_CCAA_COVER_1PAGE extends AbstractRecgReportFormat {
    public static final String KEY = "CCAA_COVER_1PAGE";

    public Report_CCAA_COVER_1PAGE() {
        // KEY goes to the base constructor and is also the translation key read in getDisplayName.
        // Only LeadGroup_12 is added, so supportsLeadGroup rejects every other group.
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_CCAA_COVER_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        reportContext.addPage(createPage(reportData));
    }

    @Override
    public boolean supportsRecordingType(ERecordingType rt) {
        return (rt == ERecordingType.RestingECG);
    }

    public boolean supportsLeadGroup(ELeadGroup lg) {
        // A null lead group returns false instead of reaching contains.
        if (lg == null) return false;
        return supportedLeadGroups.contains(lg);
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // Any other algorithm yields false, including the Athlete algorithms that the
        // sport-criteria format accepts.
        return reportData.getRecording().getInterpretationAlgorithm() ==  EInterpretationAlgorithm.CCAA;
    }

    private ReportPage createPage(ReportData reportData) {

        // The cast requires the recording data to implement IRestingEcgReportModel; any other type
        // throws ClassCastException here.
        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
        fragments.add(new CCAAInterpretationBody(reportData.getReportConfig()));
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}

/*
 * Produces a one-page landscape measurements report for resting ECG recordings with lead group 09,
 * 12, 15 or 16, with no check on the report data itself. createPage casts the recording data to
 * IRestingEcgReportModel and passes its latest measurement set to four components in turn: header,
 * vital signs, additional measurements and measurement body. These sit after the base class's
 * general fragments and before the watermark. attach adds that single page to the report context.
 */
package ch.schiller.recording.recg.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.recg.report.component.AdditionalMeasurements;
import ch.schiller.recording.recg.report.component.MeasurementBody;
import ch.schiller.recording.recg.report.component.MeasurementHeader;
import ch.schiller.recording.recg.report.component.VitalSigns;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_MEASUREMENTS_1PAGE extends AbstractRecgReportFormat {

    public final static String KEY = "MEASUREMENTS_1PAGE";

    public Report_MEASUREMENTS_1PAGE() {
        // Four lead groups are added, so supportsLeadGroup accepts each of them and rejects null
        // and every other group.
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_09);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
    }

    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_MEASUREMENTS_1PAGE.class, getKey(), locale);
    }

    public void attach(IReportContext reportContext, ReportData reportData) {
        reportContext.addPage(createPage(reportData));
    }

    @Override
    public boolean supportsRecordingType(ERecordingType rt) {
        return (rt == ERecordingType.RestingECG);
    }

    public boolean supportsLeadGroup(ELeadGroup lg) {
        if (lg == null) return false;
        return supportedLeadGroups.contains(lg);
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        // Always true: unlike the CCAA and sport formats, acceptance here does not depend on the
        // interpretation algorithm.
        return true;
    }

    private ReportPage createPage(ReportData reportData) {

        // getLatestMeasurementSet is called once per component below, so each component gets the
        // set returned by its own call rather than a shared local.
        IRestingEcgReportModel recgData = (IRestingEcgReportModel) reportData.getRecordingData();

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
        fragments.add(new VitalSigns(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
        fragments.add(new AdditionalMeasurements(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
        fragments.add(new MeasurementBody(reportData.getReportConfig(), recgData.getLatestMeasurementSet()));
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));

        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}

/*
 * Lays out one landscape page showing FVC results of the Pre data type. The format accepts only
 * spirometry recordings in the no-leads group whose model has a pre FVC step. attach adds the
 * single page from createPage, which appends the spirometry components after the shared fragments.
 * The quality body still receives both FVC step types.
 */
package ch.schiller.recording.spiro.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.report.component.FVCBody;
import ch.schiller.recording.spiro.report.component.MeasurementHeader;
import ch.schiller.recording.spiro.report.component.QualityBody;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Report_FVC_PRE_1PAGE extends AbstractSpiroReportFormat {

    /**
     * The key is passed to the base class, and getDisplayName uses getKey() as the translation key
     * for this class.
     */
    public static final String KEY = "FVC_PRE_1PAGE";

    public Report_FVC_PRE_1PAGE() {
        super(KEY);
        // This is the single lead group registered here, and supportsLeadGroup looks it up in that
        // set.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_NoLeads);
    }

    @Override
    public String getDisplayName(final Locale locale) {
        return I18N.translate(Report_FVC_PRE_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(final IReportContext context, final ReportData reportData) {
        context.addPage(createPage(reportData));
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType recordingType) {
        return recordingType == ERecordingType.Spirometry;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup leadGroup) {
        // A null group is answered with false before the set is consulted.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(final ReportData reportData) {
        // The cast requires the recording data to be an ISpiroReportModel. Only the presence of
        // the pre FVC step decides support.
        final ISpiroReportModel reportModel = (ISpiroReportModel) reportData.
                getRecordingData();
        return reportModel.getPreFVC().isPresent();
    }

    private ReportPage createPage(final ReportData reportData) {
        final ISpiroReportModel reportModel = (ISpiroReportModel) reportData.
                getRecordingData();
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(reportData.getReportConfig(),
                reportModel.getEventList()));
        // FVCBody receives just the configuration and the Pre data type, not the model itself.
        fragments.add(new FVCBody(reportData.getReportConfig(),
                ESpirometryDataType.Pre));
        // Both the Pre_FVC and the Post_FVC step types are passed, while the data type limits the
        // section to Pre.
        fragments.add(new QualityBody(reportData.getReportConfig(),
                ESpirometryDataType.Pre,
                ESpirometryStepType.Pre_FVC,
                ESpirometryStepType.Post_FVC));
        // The watermark is appended after every other component of the page.
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}

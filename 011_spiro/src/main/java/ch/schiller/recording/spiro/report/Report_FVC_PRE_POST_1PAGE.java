/*
 * Lays out one landscape page showing FVC results of the PrePost data type. The format accepts
 * spirometry recordings in the no-leads group whose model has a pre or a post FVC step. attach
 * adds the single page from createPage, which places the measurement header, FVC body, quality
 * body and watermark after the shared fragments.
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

public class Report_FVC_PRE_POST_1PAGE extends AbstractSpiroReportFormat {

    /**
     * The key goes to the base class, and getDisplayName translates getKey() for this class.
     */
    public static final String KEY = "FVC_PRE_POST_1PAGE";

    public Report_FVC_PRE_POST_1PAGE() {
        super(KEY);
        // This constructor registers only this lead group, and supportsLeadGroup tests membership
        // in that set.
        supportedLeadGroups.add(ELeadGroup.LeadGroup_NoLeads);
    }

    @Override
    public String getDisplayName(final Locale locale) {
        return I18N.translate(Report_FVC_PRE_POST_1PAGE.class, getKey(), locale);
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
        // Null returns false immediately instead of reaching the set lookup.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override
    public boolean supportsReportData(final ReportData reportData) {
        // The cast assumes an ISpiroReportModel. Either step is enough, so the page is offered
        // when only one side was recorded, and the bodies then receive PrePost with the other side
        // absent.
        final ISpiroReportModel reportModel = (ISpiroReportModel) reportData.
                getRecordingData();
        return reportModel.getPreFVC().isPresent()
                || reportModel.getPostFVC().isPresent();
    }

    private ReportPage createPage(final ReportData reportData) {
        final ISpiroReportModel reportModel = (ISpiroReportModel) reportData.
                getRecordingData();
        final List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.addAll(getGeneralFragments(reportData));
        fragments.add(new MeasurementHeader(reportData.getReportConfig(),
                reportModel.getEventList()));
        // The FVC body is told PrePost, so it is not restricted to one step the way the Pre and
        // Post formats are.
        fragments.add(new FVCBody(reportData.getReportConfig(),
                ESpirometryDataType.PrePost));
        // The quality section receives the same two FVC step types as in the single-phase formats.
        fragments.add(new QualityBody(reportData.getReportConfig(),
                ESpirometryDataType.PrePost,
                ESpirometryStepType.Pre_FVC,
                ESpirometryStepType.Post_FVC));
        // The watermark is added last, after the quality body.
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }

}

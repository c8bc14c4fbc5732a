/*
 * Builds a single landscape page that plots ST trend data for the configured leads. attach always
 * adds exactly one page, whatever the number of steps. createPage assembles a header, an
 * STTrendGrid fed with the lead signals in the configured lead order, and a 270 by 175 watermark
 * layer.
 */
package ch.schiller.recording.exercise.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.exercise.report.component.STTrendGrid;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Graph of ST changes over all steps.
 * 
 */
public class Report_EECG_STTREND_1PAGE extends AbstractEecgReportFormat {

    /**
     * Unique key of this format.
     */
    public static final String KEY = "EECG_STTREND_1PAGE";

    /**
     * Public no-argument constructor.
     */
    public Report_EECG_STTREND_1PAGE() {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_12);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_15);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_16);
    }

    @Override
    public String getDisplayName(Locale locale) {
        return I18N.translate(Report_EECG_STTREND_1PAGE.class, getKey(), locale);
    }

    @Override
    public void attach(IReportContext context, ReportData reportData) {
        // No step count or emptiness check is made, so this page is added even for a recording
        // without steps; what the grid then shows is up to STTrendGrid.
        context.addPage(
                createPage(
                        reportData));

    }

    private ReportPage createPage(ReportData reportData) {
        // The lead order in the report configuration decides which signals the trend grid receives
        // and in which order.
        List<ISignal> signals = reportData.getRecordingData().getLeadConfiguration()
                .getSignals(reportData.getReportConfig().getLeadOrder());

        List<AbstractReportComponent> fragments = new ArrayList<>();

        fragments.add(new DefaultHeader(reportData.getReportConfig()));

        fragments.add(new STTrendGrid(
                reportData.getReportConfig(),
                signals));

        // This format gives the watermark an explicit 270 by 175 size. The ST table and summary
        // formats use the constructor without a size.
        fragments.add(new WatermarkLayer(
                reportData.getReportConfig(),
                270.0F,
                175.0F));

        return new ReportPage(
                EOrientation.LANDSCAPE,
                fragments);
    }

}

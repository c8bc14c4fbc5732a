/*
 * Registers a one-page landscape calibration report with the reporting framework. The support
 * checks accept only recordings of unknown type with no leads, and only when the data carries both
 * a calibration element and flow data. attach then builds that page from a header, a watermark, a
 * results block and a chart, each given the same report configuration. No cover page is requested.
 */
package ch.schiller.recording.spiro.calibration.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class CalibrationSessionReport
        implements
            IReportFormat {

    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getDisplayName(final Locale locale) {
        return I18N.translate(CalibrationSessionReport.class, "CalibrationSessionReport.Name");
    }

    @Override
    public boolean supportsRecordingType(final ERecordingType type) {
        return type == ERecordingType.Unknown;
    }

    @Override
    public boolean supportsLeadGroup(final ELeadGroup group) {
        return group == ELeadGroup.LeadGroup_NoLeads;
    }

    @Override
    public boolean supportsReportData(final ReportData data) {
        // The recording data must be a CalibrationReportDataModel, because any other type makes
        // this cast throw instead of returning false.
        final CalibrationReportDataModel dataModel = (CalibrationReportDataModel) data.getRecordingData();
        return dataModel.getElement() != null && dataModel.getFlowData() != null;
    }

    @Override
    public boolean needsCoverPage(final IGraphicsContext gfx, final ReportData data) {
        return false;
    }

    @Override
    public void attach(final IReportContext context, final ReportData data) {
        final List<AbstractReportComponent> pageComponents = new ArrayList<AbstractReportComponent>();

        // The header title is the same translated display name that the framework lists for this
        // format.
        pageComponents.add(new CalibrationReportHeader(data.getReportConfig(),
                getDisplayName(data.getReportConfig().getLocale())));
        pageComponents.add(new WatermarkLayer(data.getReportConfig()));
        pageComponents.add(new CalibrationReportResults(data.getReportConfig()));
        pageComponents.add(new CalibrationReportChart(data.getReportConfig()));

        // All four components go onto a single landscape page, in the order of the list: header,
        // watermark, results, chart.
        final ReportPage page =
            new ReportPage(EOrientation.LANDSCAPE, pageComponents);
        context.addPage(page);
    }
}

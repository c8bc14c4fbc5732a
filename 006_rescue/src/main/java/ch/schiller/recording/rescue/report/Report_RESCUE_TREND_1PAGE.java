/*
 * Adds a single landscape page of rescue trend data, made of a default header, the trend body and
 * a watermark. The format applies only to rescue recordings in lead group 01, and
 * supportsReportData hides it when the model holds no trend sample lists.
 */
package ch.schiller.recording.rescue.report;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.analyze.IRescueReportModel;
import ch.schiller.recording.rescue.report.component.TrendBody;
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

public class Report_RESCUE_TREND_1PAGE extends AbstractRescueReportFormat {
    public static final String KEY = "RESCUE_TREND_1PAGE";

    public Report_RESCUE_TREND_1PAGE()
    {
        super(KEY);
        supportedLeadGroups.add(ELeadGroup.LeadGroup_01);
    }

    @Override public String getDisplayName(Locale locale)
    {
        return I18N.translate(Report_RESCUE_TREND_1PAGE.class, getKey(), locale);
    }

    @Override public void attach(IReportContext context, ReportData reportData)
    {
        // Exactly one page is added however much trend data exists; TrendBody receives only the
        // report config.
        context.addPage(createPage(reportData));
    }

    @Override public boolean supportsRecordingType(ERecordingType recordingType)
    {
        return recordingType == ERecordingType.Rescue;
    }

    @Override public boolean supportsLeadGroup(ELeadGroup leadGroup)
    {
        // Null is rejected before the set lookup.
        if (leadGroup == null) {
            return false;
        }
        return supportedLeadGroups.contains(leadGroup);
    }

    @Override public boolean supportsReportData(ReportData reportData)
    {
        // The cast throws ClassCastException for non-rescue recording data; with an empty trend
        // list the format is not offered.
        IRescueReportModel recordingData = (IRescueReportModel) reportData.getRecordingData();
        return !recordingData.getTrendSampleLists().isEmpty();
    }

    private ReportPage createPage(ReportData reportData)
    {
        List<AbstractReportComponent> fragments = new ArrayList<>();
        fragments.add(new DefaultHeader(reportData.getReportConfig()));
        fragments.add(new TrendBody(reportData.getReportConfig()));
        fragments.add(new WatermarkLayer(reportData.getReportConfig()));
        return new ReportPage(EOrientation.LANDSCAPE, fragments);
    }
}

/*
 * Presents a list of formats as one IReportFormat. The display name joins the names of the parts,
 * each support check passes when at least one part passes, and attach lets every part that
 * supports the data add its pages to the shared context in list order. A part that does not
 * support the data neither adds pages nor asks for a cover page.
 */
package ch.schiller.reporting.combined;

import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.data.ReportData;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/** One report made of the pages of several formats, in the order of the list. */
public final class CombinedReport implements IReportFormat {

    private final String key;
    private final List<IReportFormat> formats;

    public CombinedReport(String key, List<IReportFormat> formats) {
        // The key belongs to the combination and is not derived from the parts.
        this.key = key;
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach the report.
        this.formats = List.copyOf(formats);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getDisplayName(Locale locale) {
        // Parts named A and B give "A, B"; an empty list gives an empty name.
        return formats.stream().map(f -> f.getDisplayName(locale)).collect(Collectors.joining(", "));
    }

    @Override
    public boolean supportsRecordingType(ERecordingType recordingType) {
        // With an empty list every support check is false.
        return formats.stream().anyMatch(f -> f.supportsRecordingType(recordingType));
    }

    @Override
    public boolean supportsLeadGroup(ELeadGroup leadGroup) {
        return formats.stream().anyMatch(f -> f.supportsLeadGroup(leadGroup));
    }

    @Override
    public boolean supportsReportData(ReportData reportData) {
        return formats.stream().anyMatch(f -> f.supportsReportData(reportData));
    }

    @Override
    public boolean needsCoverPage(IGraphicsContext graphicsContext, ReportData reportData) {
        // Only parts that support the data are asked, the same parts that attach pages, so a part
        // that adds no pages cannot force a cover page.
        return formats.stream().anyMatch(f -> f.supportsReportData(reportData) && f.needsCoverPage(graphicsContext, reportData));
    }

    /** Each format that can print the data attaches its pages. */
    @Override
    public void attach(IReportContext reportContext, ReportData reportData) {
        for (IReportFormat format : formats) {
            if (format.supportsReportData(reportData)) {
                format.attach(reportContext, reportData);
            }
        }
    }
}

/*
 * One report layout. The generator keeps only formats whose supportsRecordingType,
 * supportsLeadGroup and supportsReportData accept the recording. The chosen format then adds its
 * pages to a report context through attach.
 */
package ch.schiller.reporting;

import ch.schiller.ecg.ELeadGroup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.reporting.data.ReportData;

import java.util.Locale;

/** A report format: one layout of a recording's report, which adds its pages to a report context. */
public interface IReportFormat {

    /** The key the format is known by, also the prefix of its parameters. */
    String getKey();

    /**
     * Name of the format shown to users, in the given locale.
     */
    String getDisplayName(Locale locale);

    /**
     * Whether the format prints recordings of this type.
     */
    boolean supportsRecordingType(ERecordingType recordingType);

    boolean supportsLeadGroup(ELeadGroup leadGroup);

    /** True when the format can print this data, for example when it holds the events it prints. */
    boolean supportsReportData(ReportData reportData);

    /** True when the interpretation does not fit on the pages and needs a cover page of its own. */
    boolean needsCoverPage(IGraphicsContext graphicsContext, ReportData reportData);

    /** Adds the pages of the report to the context. */
    void attach(IReportContext reportContext, ReportData reportData);
}

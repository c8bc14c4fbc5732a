/*
 * Holds the pages of one report while formats add them and may ask for a cover page;
 * finalizeReport then runs once, after all attach calls.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.List;

/** Collects the pages of one report while its formats attach them. */
public interface IReportContext {

    /** Asks for a page showing the whole interpretation before the others. */
    void setCoverPageRequired(boolean coverPageRequired);

    void addPage(ReportPage reportPage);

    /** The pages in print order. */
    List<ReportPage> getPages();

    /** Called once, after every format has attached its pages. */
    void finalizeReport(ReportData reportData) throws IOException;
}

/*
 * Collects report pages in the order they are added and, when finalizeReport runs, gives each page
 * a header with the translated document name, title and subtitle, its page number and the page
 * total, plus a footer. finalizeReport must come after the last addPage, because the page total is
 * read at that moment and any page added later gets no header or footer.
 */
package ch.schiller.recording.iectest.cse.report;

import ch.schiller.commons.I18N;
import ch.schiller.recording.iectest.common.report.FooterFragment;
import ch.schiller.recording.iectest.common.report.HeaderFragment;
import ch.schiller.reporting.IReportContext;
import ch.schiller.reporting.ReportPage;
import ch.schiller.reporting.data.ReportData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CSEReportContext implements IReportContext {

    private final List<ReportPage> pages = new ArrayList<>();

    public void setCoverPageRequired(boolean coverPageRequired) {
        // Cover pages are ignored by this context.
    }

    @Override
    public void addPage(ReportPage reportPage) {
        pages.add(reportPage);
    }

    /**
     * The caller gets a read-only view, so later additions through addPage still show up in it.
     */
    public List<ReportPage> getPages() {
        return Collections.unmodifiableList(pages);
    }

    public void finalizeReport(ReportData reportData) throws IOException {
        final String documentName = I18N.translate(CSEReportContext.class, "CSEReportContext.DocumentName");
        final String title = I18N.translate(CSEReportContext.class, "CSEReportContext.Title");
        final String subTitle = I18N.translate(CSEReportContext.class, "CSEReportContext.SubTitle");

        // Add header and footer fragments to every page.
        for (int pageIdx = 0; pageIdx < pages.size(); ++pageIdx) {
            // pageIdx + 1 gives 1-based numbers; with three pages the headers read 1 of 3, 2 of 3
            // and 3 of 3.
            pages.get(pageIdx).addFragment(new HeaderFragment(reportData.getReportConfig(), documentName, title, subTitle, pageIdx + 1, pages.size()));
            pages.get(pageIdx).addFragment(new FooterFragment(reportData.getReportConfig()));
        }
    }
}

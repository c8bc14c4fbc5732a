/*
 * Keeps a report's pages in a list in the order the formats add them. On finalizeReport it puts a
 * landscape cover page at the front if a format asked for one. Formats call setCoverPageRequired
 * and addPage during attach, and finalizeReport must come after all of them.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.component.DefaultHeader;
import ch.schiller.reporting.component.InterpretationHeader;
import ch.schiller.reporting.component.PatientRecordingInformation;
import ch.schiller.reporting.component.WatermarkLayer;
import ch.schiller.reporting.data.ReportData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Collects the pages in the order they are added and puts a cover page first when one is asked for. */
public class DefaultReportContext implements IReportContext {

    private final List<ReportPage> pages = new ArrayList<>();
    /**
     * False until a format asks for a cover page; cleared again once the page is inserted.
     */
    private boolean coverPageRequired;

    @Override
    public void setCoverPageRequired(boolean coverPageRequired) {
        this.coverPageRequired = coverPageRequired;
    }

    @Override
    public void addPage(ReportPage reportPage) {
        pages.add(reportPage);
    }

    @Override
    public List<ReportPage> getPages() {
        // A read-only view, so it also shows later additions, including a cover page inserted at
        // index 0.
        return Collections.unmodifiableList(pages);
    }

    /** Adds the cover page with header, patient and the whole interpretation, once. */
    @Override
    public void finalizeReport(ReportData reportData) {
        if (coverPageRequired) {
            ReportConfig config = reportData.getReportConfig();
            pages.add(0, new ReportPage(EOrientation.LANDSCAPE, Arrays.asList(new DefaultHeader(config),
                    new PatientRecordingInformation(config), InterpretationHeader.coverPage(config), new WatermarkLayer(config))));
            // Cleared so that a second finalizeReport call does not insert a second cover page.
            coverPageRequired = false;
        }
    }
}

/*
 * Provides the steps for building a PDF/A-1b report: fillDocument adds and draws the pages, and
 * the two helpers add the metadata and color profile. Each page draws itself into a graphics
 * context that knows its page number and the page total.
 */
package ch.schiller.recording.iectest.common.report;

import ch.schiller.reporting.EOrientation;
import ch.schiller.reporting.EPdfConformance;
import ch.schiller.reporting.PdfGraphicsContext;
import ch.schiller.reporting.resource.PdfConformance;
import ch.schiller.reporting.resource.ReportResource;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

/** Writes {@link AbstractReportPage}s into a PDF/A-1b document, one landscape A4 page each. */
public abstract class AbstractReportGenerator {

    private static final EOrientation ORIENTATION = EOrientation.LANDSCAPE;

    /** Adds a page for each report page and draws it, with its number and the page count. */
    protected void fillDocument(PDDocument document, ReportResource resources, List<AbstractReportPage> pages) throws IOException {
        for (int i = 0; i < pages.size(); i++) {
            // The orientation's size in mm times PdfGraphicsContext.MM gives the page size in PDF
            // units.
            PDPage page = new PDPage(new PDRectangle(ORIENTATION.getWidth() * PdfGraphicsContext.MM,
                    ORIENTATION.getHeight() * PdfGraphicsContext.MM));
            document.addPage(page);
            // Each context is closed before the next page is added, so one page's drawing is
            // finished before the next begins. Page numbers are 1-based, so the third of five
            // pages is drawn as page 3 of 5.
            try (PdfGraphicsContext graphics = new PdfGraphicsContext(document, page, resources, i + 1, pages.size(), null)) {
                pages.get(i).draw(graphics, i + 1, pages.size());
            }
        }
    }

    /** The title in the document information and in the XMP metadata that PDF/A asks for. */
    protected void addXMPMetaData(PDDocument document, String title) throws IOException {
        PdfConformance.addMetadata(document, EPdfConformance.PDF_A1B, title);
    }

    /** The sRGB output intent that PDF/A asks for. */
    protected void addColorProfile(PDDocument document) throws IOException {
        PdfConformance.addColorProfile(document);
    }
}

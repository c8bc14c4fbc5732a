/*
 * Collects a format, report data, an optional context factory, an optional PDF/A level and a
 * target path through chained setters; store then builds the whole document in memory and saves
 * it. build first asks the format whether a cover page is needed, then lets it attach its pages to
 * a fresh context, and draws each page onto a new PDF page sized from its orientation. With a
 * conformance level the document is also tagged: one Document element with a Figure per page,
 * linked through a parent tree keyed by page index, plus PDF/A metadata and a colour profile.
 * Without one, only the title is set.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.resource.PdfConformance;
import ch.schiller.reporting.resource.ReportResource;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.COSObjectable;
import org.apache.pdfbox.pdmodel.common.PDNumberTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import org.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureTreeRoot;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import org.apache.pdfbox.pdmodel.documentinterchange.taggedpdf.StandardStructureTypes;

/**
 * Builds a report of one format and writes it as PDF:
 * {@code ReportBuilder.createReport(format).data(data).pdf(path).store()}. The format attaches its pages to
 * a report context (by default a {@link DefaultReportContext}), which may put a cover page first.
 */
public final class ReportBuilder {

    private final IReportFormat format;
    /**
     * The supplier is called once per build, so each store gets a new context unless the supplier
     * hands out a shared one.
     */
    private Supplier<? extends IReportContext> contextFactory = DefaultReportContext::new;
    /**
     * Null gives an untagged PDF; non-null turns on the structure tree and the PDF/A metadata, and
     * is passed to ReportResource as its flag.
     */
    private EPdfConformance conformance;
    private ReportData data;
    private Path pdf;

    private ReportBuilder(IReportFormat format) {
        this.format = Objects.requireNonNull(format);
    }

    public static ReportBuilder createReport(IReportFormat format) {
        return new ReportBuilder(format);
    }

    /** The context the pages are collected in. */
    public ReportBuilder contextFactory(Supplier<? extends IReportContext> contextFactory) {
        this.contextFactory = Objects.requireNonNull(contextFactory);
        return this;
    }

    /** Writes the PDF in this PDF/A level; without one, a plain PDF with standard fonts. */
    public ReportBuilder conformance(EPdfConformance conformance) {
        this.conformance = conformance;
        return this;
    }

    public ReportBuilder data(ReportData data) {
        this.data = data;
        return this;
    }

    public ReportBuilder pdf(Path pdf) {
        this.pdf = pdf;
        return this;
    }

    /** Creates the report and writes it to the PDF file; the file is only touched once the report is complete. */
    public void store() throws IOException {
        // Both checks run before any document is created, so a missing path or missing data fails
        // without work; conformance may stay null.
        Objects.requireNonNull(pdf, "No PDF file given");
        Objects.requireNonNull(data, "No report data given");
        // If build throws, save is never reached and a file already at the path keeps its content;
        // try-with-resources closes the in-memory document in both cases.
        try (PDDocument document = new PDDocument()) {
            build(document);
            document.save(pdf.toFile());
        }
    }

    private void build(PDDocument document) throws IOException {
        // One resource object serves the probing context and every page context of this document.
        ReportResource resource = new ReportResource(document, conformance != null);
        IReportContext context = contextFactory.get();
        // The format is asked before it attaches pages, through a graphics context that has no
        // page, so the context knows up front whether to put a cover page first.
        context.setCoverPageRequired(format.needsCoverPage(new PdfGraphicsContext(document, null, resource), data));
        format.attach(context, data);
        // finalizeReport runs after all pages are attached, and only then is the page list read.
        context.finalizeReport(data);
        List<ReportPage> pages = context.getPages();
        // An empty page list throws instead of saving a PDF with no pages.
        if (pages.isEmpty()) {
            throw new ReportException("The report " + format.getKey() + " has no page for this recording");
        }
        // The structure tree must exist before the loop, because each page is tagged right after
        // it is drawn.
        PDStructureElement root = conformance == null ? null : createStructure(document, pages.size());
        Map<Integer, COSObjectable> parents = new HashMap<>();
        for (int i = 0; i < pages.size(); i++) {
            ReportPage reportPage = pages.get(i);
            EOrientation orientation = reportPage.getOrientation();
            PDPage page = new PDPage(new PDRectangle(orientation.getWidth() * PdfGraphicsContext.MM,
                    orientation.getHeight() * PdfGraphicsContext.MM));
            document.addPage(page);
            // Page numbers are 1-based and come with the total; the last argument is the
            // marked-content id 0 when tagging and null otherwise, matching the MCID that tagPage
            // records.
            try (PdfGraphicsContext graphics = new PdfGraphicsContext(document, page, resource, i + 1, pages.size(), root == null ? null : 0)) {
                reportPage.draw(graphics, data);
            }
            // Page i gets parent-tree key i, so three pages use keys 0, 1 and 2.
            if (root != null) {
                parents.put(i, tagPage(root, page, i));
            }
        }
        if (root != null) {
            // The parent tree is filled in one step once every page has been tagged.
            document.getDocumentCatalog().getStructureTreeRoot().getParentTree().setNumbers(parents);
        }
        // The title uses the report locale, the same one used for the alternate text of each
        // tagged page.
        String title = format.getDisplayName(data.getReportConfig().getLocale());
        if (conformance != null) {
            PdfConformance.addMetadata(document, conformance, title);
            PdfConformance.addColorProfile(document);
        } else {
            document.getDocumentInformation().setTitle(title);
        }
    }

    /** The document element of the structure tree of a tagged PDF. */
    private PDStructureElement createStructure(PDDocument document, int pageCount) {
        PDDocumentCatalog catalog = document.getDocumentCatalog();
        PDStructureTreeRoot treeRoot = new PDStructureTreeRoot();
        PDStructureElement root = new PDStructureElement(StandardStructureTypes.DOCUMENT, treeRoot);
        treeRoot.appendKid(root);
        treeRoot.setParentTree(new PDNumberTreeNode(COSObjectable.class));
        // Keys 0 to pageCount-1 are taken by the pages, so pageCount is the first free key; for
        // three pages it is 3.
        treeRoot.setParentTreeNextKey(pageCount);
        catalog.setStructureTreeRoot(treeRoot);
        PDMarkInfo markInfo = new PDMarkInfo();
        markInfo.setMarked(true);
        catalog.setMarkInfo(markInfo);
        // The document language is the report locale as a language tag, for example de-CH.
        catalog.setLanguage(data.getReportConfig().getLocale().toLanguageTag());
        return root;
    }

    /** The content of a page is one marked sequence (id 0), tagged as a figure of the document; gives its parents. */
    private COSObjectable tagPage(PDStructureElement root, PDPage page, int pageIndex) {
        // Each page becomes one Figure under the Document element, with the report's display name
        // as its alternate text.
        PDStructureElement figure = new PDStructureElement(StandardStructureTypes.Figure, root);
        figure.setPage(page);
        figure.setAlternateDescription(format.getDisplayName(data.getReportConfig().getLocale()));
        COSDictionary properties = new COSDictionary();
        properties.setInt(COSName.MCID, 0);
        figure.appendKid(PDMarkedContent.create(COSName.P, properties));
        root.appendKid(figure);
        // This index is the key under which build stores the returned parents in the parent tree.
        page.setStructParents(pageIndex);
        // Entry 0 of the array belongs to MCID 0, the only marked content on the page.
        COSArray parents = new COSArray();
        parents.add(figure);
        // The lambda lets the number tree store the array as a COSObjectable.
        return () -> parents;
    }
}

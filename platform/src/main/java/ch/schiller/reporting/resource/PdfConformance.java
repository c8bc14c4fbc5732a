/*
 * Prepares a PDFBox document for PDF/A in two independent steps. addMetadata writes title,
 * producer and creation time into the document information and into an XMP packet, which also
 * declares the conformance part and level. addColorProfile attaches the JDK's sRGB ICC profile as
 * the output intent. Each step changes only the document information or catalog, and PDF/A output
 * needs both of them.
 */
package ch.schiller.reporting.resource;

import ch.schiller.reporting.EPdfConformance;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.GregorianCalendar;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;

/** What a PDF/A document needs besides embedded fonts: XMP metadata matching its information, and a colour profile. */
public final class PdfConformance {

    private static final String SRGB = "sRGB IEC61966-2.1";
    private static final String PRODUCER = "ch.schiller.reporting";

    private PdfConformance() {
    }

    /** Sets title, producer and creation time in the document information and as XMP metadata of the level. */
    public static void addMetadata(PDDocument document, EPdfConformance conformance, String title) throws IOException {
        // Nanoseconds are dropped so the information date (a calendar) and the XMP date (ISO text,
        // which would otherwise print a fraction) carry the same instant to the second.
        ZonedDateTime created = ZonedDateTime.now().withNano(0);
        PDDocumentInformation info = document.getDocumentInformation();
        info.setTitle(title);
        info.setProducer(PRODUCER);
        info.setCreationDate(GregorianCalendar.from(created));
        // The title is escaped, but the part, conformance and producer are inserted as they are;
        // the whole packet is written as UTF-8.
        String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n"
                + "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
                + "<pdfaid:part>" + conformance.getPart() + "</pdfaid:part>"
                + "<pdfaid:conformance>" + conformance.getConformance() + "</pdfaid:conformance></rdf:Description>\n"
                + "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escape(title) + "</rdf:li></rdf:Alt></dc:title>"
                + "<dc:format>application/pdf</dc:format></rdf:Description>\n"
                + "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\">"
                + "<pdf:Producer>" + PRODUCER + "</pdf:Producer></rdf:Description>\n"
                + "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">"
                + "<xmp:CreateDate>" + created.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "</xmp:CreateDate></rdf:Description>\n"
                + "</rdf:RDF></x:xmpmeta>\n<?xpacket end=\"w\"?>";
        document.getDocumentCatalog().setMetadata(new PDMetadata(document, new ByteArrayInputStream(xmp.getBytes(StandardCharsets.UTF_8))));
    }

    /** Declares sRGB, the profile of the JDK, as the output intent of the document. */
    public static void addColorProfile(PDDocument document) throws IOException {
        // The profile bytes come from the JDK's built-in sRGB colour space, so no profile file has
        // to be shipped.
        byte[] profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
        PDOutputIntent intent = new PDOutputIntent(document, new ByteArrayInputStream(profile));
        intent.setInfo(SRGB);
        intent.setOutputCondition(SRGB);
        intent.setOutputConditionIdentifier(SRGB);
        intent.setRegistryName("http://www.color.org");
        document.getDocumentCatalog().addOutputIntent(intent);
    }

    /**
     * Only &, < and > are replaced, which is enough for element text; a null title becomes an
     * empty XMP title.
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

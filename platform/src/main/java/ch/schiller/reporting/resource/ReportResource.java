/*
 * Holds the fonts and the converted images of one document, so each font is loaded once and each
 * image becomes one PDF object however often it is drawn. The constructor picks the fonts from
 * embedFonts. getFont and isBoldSimulated tell the drawing code which font to use and whether to
 * fake bold, and getImage caches by image instance.
 */
package ch.schiller.reporting.resource;

import ch.schiller.reporting.IGraphicsContext.EFontType;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * The fonts and images of one PDF document. With embedded fonts (as PDF/A needs) the text uses the
 * Liberation Sans that PDFBox ships, bold drawn as a stroked outline; otherwise Helvetica.
 */
public final class ReportResource {

    private static final String EMBEDDED_FONT = "/org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf";

    private final PDDocument document;
    private final boolean embedFonts;
    private final PDFont plain;
    private final PDFont bold;
    /**
     * Keyed by identity: the same BufferedImage instance reuses its PDF object, while
     * equal-looking copies each get their own.
     */
    private final Map<BufferedImage, PDImageXObject> images = new IdentityHashMap<>();

    public ReportResource(PDDocument document, boolean embedFonts) throws IOException {
        this.document = document;
        this.embedFonts = embedFonts;
        if (embedFonts) {
            // The font is read from the PDFBox jar; a missing resource fails the constructor with
            // an IOException, and the stream is closed after loading.
            try (InputStream in = PDDocument.class.getResourceAsStream(EMBEDDED_FONT)) {
                if (in == null) {
                    throw new IOException("Font not found: " + EMBEDDED_FONT);
                }
                // The third argument embeds only a subset made of the glyphs used.
                plain = PDType0Font.load(document, in, true);
            }
            bold = plain;
        } else {
            plain = PDType1Font.HELVETICA;
            bold = PDType1Font.HELVETICA_BOLD;
        }
    }

    public PDFont getFont(EFontType type) {
        return type == EFontType.BOLD ? bold : plain;
    }

    /** True when bold text has no font of its own and is drawn with an outline. */
    public boolean isBoldSimulated() {
        return bold == plain;
    }

    /** The image as a PDF object, created once per image. PDF/A allows no transparency: it is laid onto white. */
    public PDImageXObject getImage(BufferedImage image) throws IOException {
        PDImageXObject object = images.get(image);
        if (object == null) {
            BufferedImage source = image;
            // Only in embedded (PDF/A) mode is an image with alpha flattened: drawing it with a
            // white background fills transparent pixels with white.
            if (embedFonts && image.getColorModel().hasAlpha()) {
                source = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = source.createGraphics();
                g.drawImage(image, 0, 0, Color.WHITE, null);
                g.dispose();
            }
            object = LosslessFactory.createFromImage(document, source);
            images.put(image, object);
        }
        return object;
    }
}

/*
 * Implements the report drawing interface on one PDFBox page. The content stream is opened lazily
 * by cs(), which scales the page to millimetres and writes the tracked font and line width; every
 * drawing method goes through cs(). Text measuring uses only the resource's fonts, so a context
 * without a page can still be used for layout. A small State object mirrors font, line width and
 * colours so that simulated bold and restoreState can rewrite them, and a stack follows storeState
 * and restoreState. close ends the marked content and the stream and must be called after drawing.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.helper.EReportAlign;
import ch.schiller.reporting.resource.ReportResource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.util.Matrix;

/**
 * {@link IGraphicsContext} on a PDFBox page. The content stream is opened on the first drawing call, so
 * a context without a page only measures text. The page is scaled to millimetres; point values are
 * converted.
 */
public final class PdfGraphicsContext implements IGraphicsContext, Closeable {

    /** Points per millimetre. */
    public static final float MM = 72f / 25.4f;

    /**
     * Outline width for simulated bold as a share of the font size: 10 pt text gets a 0.25 pt
     * outline.
     */
    private static final float BOLD_OUTLINE = 0.025f;

    private final PDDocument document;
    /**
     * Null for a measuring-only context; cs() then throws on any drawing call.
     */
    private final PDPage page;
    private final ReportResource resource;
    private final int pageNumber;
    private final int pageCount;
    /**
     * Null for an untagged page; otherwise the MCID written around the whole page content.
     */
    private final Integer markedContentId;
    /**
     * Opened by cs() on first use and set back to null by close.
     */
    private PDPageContentStream stream;
    /**
     * Mirror of the values this context last set; storeState pushes copies onto saved, and
     * restoreState pops them.
     */
    private State state = new State();
    private final Deque<State> saved = new ArrayDeque<>();

    /** A context that draws on the page, the only page of its report. */
    public PdfGraphicsContext(PDDocument document, PDPage page, ReportResource resource) {
        // Page 1 of 1, without marked content.
        this(document, page, resource, 1, 1, null);
    }

    /**
     * @param markedContentId when not null, the page content is one marked content sequence with this
     *                        id, for a tagged PDF
     */
    public PdfGraphicsContext(PDDocument document, PDPage page, ReportResource resource, int pageNumber, int pageCount,
            Integer markedContentId) {
        this.document = document;
        this.page = page;
        this.resource = resource;
        this.pageNumber = pageNumber;
        this.pageCount = pageCount;
        this.markedContentId = markedContentId;
    }

    private PDPageContentStream cs() throws IOException {
        if (stream == null) {
            if (page == null) {
                throw new IllegalStateException("This graphics context only measures text");
            }
            // Appends to the existing page content, compressed, with the graphics state reset
            // around the earlier content so it cannot shift this drawing.
            stream = new PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true);
            if (markedContentId != null) {
                COSDictionary properties = new COSDictionary();
                properties.setInt(COSName.MCID, markedContentId);
                // The marked content starts before anything else so the whole page content lies in
                // this one sequence, which close ends.
                stream.beginMarkedContent(COSName.P, PDPropertyList.create(properties));
            }
            // From here one user unit is one millimetre, so coordinates pass through unchanged and
            // point values are divided by MM.
            stream.transform(Matrix.getScaleInstance(MM, MM));
            // Writes the tracked font and width, so a new stream, including one opened after
            // close, starts from the State values; at the defaults that is 10 pt, about 3.53 mm
            // units, and 1 pt, about 0.35 mm.
            stream.setFont(font(), state.fontSize / MM);
            stream.setLineWidth(state.lineWidth / MM);
        }
        return stream;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) {
            // The marked content is ended in the same stream that began it, before the stream
            // closes.
            if (markedContentId != null) {
                stream.endMarkedContent();
            }
            stream.close();
            // Cleared so that a later drawing call opens a fresh appended stream.
            stream = null;
        }
    }

    private PDFont font() {
        return resource.getFont(state.fontType);
    }

    @Override
    public int getPageNumber() {
        return pageNumber;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public void beginText() throws IOException {
        cs().beginText();
    }

    @Override
    public void endText() throws IOException {
        cs().endText();
    }

    @Override
    public void setFont(EFontType type, float size) throws IOException {
        // State is updated before cs(), so a stream opened by this call already starts with the
        // new font.
        state.fontType = type;
        state.fontSize = size;
        cs().setFont(font(), size / MM);
    }

    @Override
    public void setLeading(float leading) throws IOException {
        // The leading in points becomes millimetre units, like the font size.
        cs().setLeading(leading / MM);
    }

    @Override
    public void setTextMatrix(float x, float y) throws IOException {
        cs().setTextMatrix(Matrix.getTranslateInstance(x, y));
    }

    @Override
    public void setTextMatrix(float x, float y, double angle) throws IOException {
        cs().setTextMatrix(Matrix.getRotateInstance(angle, x, y));
    }

    @Override
    public void newLineAtOffset(float tx, float ty) throws IOException {
        cs().newLineAtOffset(tx, ty);
    }

    @Override
    public void newLine() throws IOException {
        cs().newLine();
    }

    @Override
    public void showText(String text) throws IOException {
        String printable = encodable(text);
        // Nothing is left to show after cleaning, for example for null, so no stream is opened for
        // it.
        if (printable.isEmpty()) {
            return;
        }
        PDPageContentStream cs = cs();
        // With simulated bold the glyphs are filled and also stroked with an outline in the fill
        // colour, which thickens them.
        boolean outline = state.fontType == EFontType.BOLD && resource.isBoldSimulated();
        if (outline) {
            cs.setStrokingColor(state.fill);
            // Raw w operator with a dot decimal separator from Locale.ROOT; the width, 10 pt x
            // 0.025 = 0.25 pt, is given in millimetre units like every width here.
            cs.appendRawCommands(String.format(Locale.ROOT, "%.4f w\n", state.fontSize * BOLD_OUTLINE / MM));
            cs.setRenderingMode(RenderingMode.FILL_STROKE);
        }
        cs.showText(printable);
        if (outline) {
            // Puts back fill-only rendering, the tracked stroke colour and the tracked line width,
            // so later lines do not get the outline settings.
            cs.setRenderingMode(RenderingMode.FILL);
            cs.setStrokingColor(state.stroke);
            cs.appendRawCommands(String.format(Locale.ROOT, "%.4f w\n", state.lineWidth / MM));
        }
    }

    @Override
    public void showText(String text, float maxWidth) throws IOException {
        // Cut without a suffix.
        showText(fit(text, maxWidth, ""));
    }

    @Override
    public void showText(String text, EReportAlign align) throws IOException {
        String printable = encodable(text);
        // Left alignment and a null alignment need no shift.
        if (align == null || align == EReportAlign.LEFT) {
            showText(printable);
            return;
        }
        // align.left at 0 gives the offset of the text's left edge from the line start, for this
        // text width.
        float shift = align.left(0, getStringWidth(printable, state.fontType, state.fontSize));
        // Moving the line start and then back by the same amount leaves it where it was, because
        // newLineAtOffset is relative to the line start and not to the end of the shown text.
        cs().newLineAtOffset(shift, 0);
        showText(printable);
        cs().newLineAtOffset(-shift, 0);
    }

    @Override
    public void showText(String text, EReportAlign align, float maxWidth, String suffix) throws IOException {
        showText(fit(text, maxWidth, suffix), align);
    }

    /** The text cut so that it and the suffix fit into the width; a text that fits is kept whole. */
    private String fit(String text, float maxWidth, String suffix) throws IOException {
        String printable = encodable(text);
        // The whole text fits, so no suffix is added.
        if (getStringWidth(printable, state.fontType, state.fontSize) <= maxWidth) {
            return printable;
        }
        String end = suffix == null ? "" : encodable(suffix);
        int length = printable.length();
        // Drops one character at a time from the end and measures text plus suffix each round; for
        // a 25 mm text with maxWidth 20 mm, it stops at the first prefix that fits with the suffix
        // in 20 mm. At length 0 only the suffix is returned, even if the suffix alone is too wide.
        while (length > 0 && getStringWidth(printable.substring(0, length) + end, state.fontType, state.fontSize) > maxWidth) {
            length--;
        }
        return printable.substring(0, length) + end;
    }

    @Override
    public float getStringWidth(String text, EFontType type, float size) throws IOException {
        // PDFBox widths are in thousandths of the font size: a string of width 500 at 10 pt is 5
        // pt, which divided by MM is about 1.76 mm. The text is cleaned against the current font
        // before it is measured in the given one.
        return resource.getFont(type).getStringWidth(encodable(text)) / 1000f * size / MM;
    }

    /**
     * The text with line breaks replaced by spaces and each character the font cannot show by a look-alike
     * it can (the micro sign for the Greek mu, the bare letter for one with marks), else by '?'.
     */
    private String encodable(String text) {
        if (text == null) {
            return "";
        }
        // Control characters such as line breaks and tabs become spaces, so the text stays on one
        // line.
        String plain = text.replaceAll("[\\p{Cntrl}]", " ");
        PDFont font = font();
        // Fast path: the whole string can be encoded as it is.
        if (encodes(font, plain)) {
            return plain;
        }
        StringBuilder result = new StringBuilder(plain.length());
        plain.codePoints().forEach(c -> {
            String s = new String(Character.toChars(c));
            // The Greek small mu becomes the micro sign; any other character is split by NFKD and
            // its combining marks are removed, so an accented e becomes a plain e.
            String similar = c == 0x03BC ? "\u00b5" : Normalizer.normalize(s, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
            // The original character is kept if possible, then the look-alike, then a question
            // mark; a look-alike that is empty after removing marks fails encodes and gives '?'.
            result.append(encodes(font, s) ? s : encodes(font, similar) ? similar : "?");
        });
        return result.toString();
    }

    private static boolean encodes(PDFont font, String text) {
        try {
            font.encode(text);
            // encode throws for characters the font cannot show, and an empty text counts as not
            // encodable.
            return !text.isEmpty();
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public void setNonstrokingColor(Color color) throws IOException {
        // Tracked so that simulated bold can outline text in the fill colour.
        state.fill = color;
        cs().setNonStrokingColor(color);
    }

    @Override
    public void setStrokingColor(Color color) throws IOException {
        // Tracked so that the stroke colour can be put back after simulated bold.
        state.stroke = color;
        cs().setStrokingColor(color);
    }

    @Override
    public void setLineWidth(float width) throws IOException {
        // Tracked in points and written in millimetre units: 0.75 pt becomes about 0.26 mm.
        state.lineWidth = width;
        cs().setLineWidth(width / MM);
    }

    @Override
    public void setLineCapStyle(int style) throws IOException {
        cs().setLineCapStyle(style);
    }

    @Override
    public void setLineJoinStyle(int style) throws IOException {
        cs().setLineJoinStyle(style);
    }

    @Override
    public void setLineDashPattern(float[] pattern, float phase) throws IOException {
        // Each dash and gap length, and the phase, is converted from points to millimetre units,
        // the same way as the line width.
        float[] millimeters = new float[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            millimeters[i] = pattern[i] / MM;
        }
        cs().setLineDashPattern(millimeters, phase / MM);
    }

    @Override
    public void moveTo(float x, float y) throws IOException {
        cs().moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) throws IOException {
        cs().lineTo(x, y);
    }

    @Override
    public void addRect(float x, float y, float width, float height) throws IOException {
        cs().addRect(x, y, width, height);
    }

    @Override
    public void stroke() throws IOException {
        cs().stroke();
    }

    @Override
    public void fill() throws IOException {
        cs().fill();
    }

    @Override
    public void fillAndStroke() throws IOException {
        cs().fillAndStroke();
    }

    @Override
    public void clip() throws IOException {
        cs().clip();
    }

    @Override
    public void storeState() throws IOException {
        // The PDF graphics state and the tracked State are saved together, and every storeState
        // needs one restoreState.
        cs().saveGraphicsState();
        saved.push(state.copy());
    }

    @Override
    public void restoreState() throws IOException {
        cs().restoreGraphicsState();
        // ArrayDeque.pop throws NoSuchElementException when restoreState has no matching
        // storeState.
        state = saved.pop();
        // the font is text state, which restoring the graphics state does not bring back in every reader
        cs().setFont(font(), state.fontSize / MM);
    }

    @Override
    public void drawImageScaleWidth(BufferedImage image, float x, float y, float width, EReportAlign align) throws IOException {
        // Keeps the aspect ratio: a 100 x 50 pixel image drawn 40 mm wide is 20 mm high.
        float height = width * image.getHeight() / image.getWidth();
        // align.left turns x and the width into the left edge of the image.
        drawImage(image, align.left(x, width), y, width, height);
    }

    @Override
    public void drawImageScaleHeight(BufferedImage image, float x, float y, float height, EReportAlign align) throws IOException {
        float width = height * image.getWidth() / image.getHeight();
        drawImage(image, align.left(x, width), y, width, height);
    }

    private void drawImage(BufferedImage image, float x, float y, float width, float height) throws IOException {
        // The resource supplies the PDF image object for the BufferedImage.
        PDImageXObject object = resource.getImage(image);
        cs().drawImage(object, x, y, width, height);
    }

    /** The part of the graphics state this context keeps track of. */
    private static final class State {
        /**
         * The defaults match what a new stream gets in cs(): a plain 10 pt font, 1 pt lines, and
         * black fill and stroke.
         */
        EFontType fontType = EFontType.PLAIN;
        float fontSize = 10f;
        float lineWidth = 1f;
        Color fill = Color.BLACK;
        Color stroke = Color.BLACK;

        /**
         * Field-by-field copy; Color objects are immutable, so sharing them needs no copy.
         */
        State copy() {
            State copy = new State();
            copy.fontType = fontType;
            copy.fontSize = fontSize;
            copy.lineWidth = lineWidth;
            copy.fill = fill;
            copy.stroke = stroke;
            return copy;
        }
    }
}

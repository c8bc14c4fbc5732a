/*
 * Drawing interface through which report components put text, lines, rectangles and images on a
 * page. Text calls such as setTextMatrix, newLine and showText run between beginText and endText.
 * moveTo, lineTo and addRect build a path, which stroke, fill, fillAndStroke or clip then uses.
 * storeState and restoreState bracket temporary changes of colour, line style, font or clipping
 * and must be called in pairs.
 */
package ch.schiller.reporting;

import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Drawing surface of a report page. Positions and sizes are millimetres from the lower left corner of
 * the page; font sizes, leading, line widths and dash lengths are points, as on paper.
 */
public interface IGraphicsContext {

    /**
     * Font weights a component can ask for.
     */
    enum EFontType {
        PLAIN, BOLD
    }

    /**
     * Opens a text block; each beginText needs a matching endText before path drawing resumes.
     */
    void beginText() throws IOException;

    void endText() throws IOException;

    /**
     * Size in points; 10 pt is about 3.5 mm.
     */
    void setFont(EFontType type, float size) throws IOException;

    /** Line spacing used by {@link #newLine()}, in points. */
    void setLeading(float leading) throws IOException;

    /** Starts the text line at the given position. */
    void setTextMatrix(float x, float y) throws IOException;

    /** Starts the text line at the given position, turned counter-clockwise by the angle in radians. */
    void setTextMatrix(float x, float y, double angle) throws IOException;

    /** Moves the start of the text line by the offset. */
    void newLineAtOffset(float tx, float ty) throws IOException;

    /** Moves the start of the text line down by the leading. */
    void newLine() throws IOException;

    /** Shows the text at the current position; a following text continues after it. */
    void showText(String text) throws IOException;

    /** Shows as much of the text as fits into the width. */
    void showText(String text, float maxWidth) throws IOException;

    /** Shows the text aligned at the start of the text line, which stays where it is. */
    void showText(String text, EReportAlign align) throws IOException;

    /** Shows the text aligned; a text wider than maxWidth is cut and ends with the suffix. */
    void showText(String text, EReportAlign align, float maxWidth, String suffix) throws IOException;

    /** Width in millimetres of the text in the given font. */
    float getStringWidth(String text, EFontType type, float size) throws IOException;

    /**
     * Colour for filling shapes and for filling text.
     */
    void setNonstrokingColor(Color color) throws IOException;

    /**
     * Colour for stroked lines and outlines.
     */
    void setStrokingColor(Color color) throws IOException;

    /**
     * Width in points; 0.75 pt is about 0.26 mm.
     */
    void setLineWidth(float width) throws IOException;

    /** 0 butt, 1 round, 2 projecting square. */
    void setLineCapStyle(int style) throws IOException;

    /** 0 miter, 1 round, 2 bevel. */
    void setLineJoinStyle(int style) throws IOException;

    /**
     * Dash lengths, gap lengths and phase are in points; the pattern 2, 1 draws 2 pt dashes with 1
     * pt gaps, and an empty array draws solid lines.
     */
    void setLineDashPattern(float[] pattern, float phase) throws IOException;

    /**
     * Starts a new subpath; nothing appears until stroke or fill is called.
     */
    void moveTo(float x, float y) throws IOException;

    void lineTo(float x, float y) throws IOException;

    /**
     * Adds a closed rectangle with its lower left corner at x, y to the current path.
     */
    void addRect(float x, float y, float width, float height) throws IOException;

    void stroke() throws IOException;

    void fill() throws IOException;

    void fillAndStroke() throws IOException;

    /** Limits the drawing to the current path (for example a rectangle) until {@link #restoreState()}. */
    void clip() throws IOException;

    /** Saves colours, line style and font; {@link #restoreState()} brings them back. */
    void storeState() throws IOException;

    /**
     * Brings back what the matching storeState saved, including any clip set since then.
     */
    void restoreState() throws IOException;

    /** Draws the image with its lower edge at y, scaled to the width. */
    void drawImageScaleWidth(BufferedImage image, float x, float y, float width, EReportAlign align) throws IOException;

    /** Draws the image with its lower edge at y, scaled to the height. */
    void drawImageScaleHeight(BufferedImage image, float x, float y, float height, EReportAlign align) throws IOException;

    /** Number of the page drawn on, counted from 1. */
    int getPageNumber();

    /** Number of pages of the report. */
    int getPageCount();
}

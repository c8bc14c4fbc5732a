package ch.schiller.recording.iectest.common.report;

import ch.schiller.commons.I18N;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * This is a report page which supports some basic layout specific drawings.
 * It should be the base class for all report pages.
 */
public abstract class AbstractReportPage {
    /**
     * Immutable Resource: Color for a successful result.
     */
    public static final Color SUCCESS_COLOR = new Color(0x44, 0xff, 0x44);
    /**
     * Immutable Resource: Color for a warning.
     */
    public static final Color WARNING_COLOR = new Color(0xff, 0xf4, 0x44);
    /**
     * Immutable Resource: Color for a failed result.
     */
    public static final Color FAILED_COLOR = new Color(0xff, 0x44, 0x44);
    /**
     * Immutable Resource: Size constraint insets in millimeter.
     */
    public static final int INSETS_IN_MM = 12;
    /**
     * Immutable Resource: Size constraint for a content width in millimeter.
     */
    public static final int CONTENT_WIDTH_IN_MM = 272;
    
    /**
     * Loaded once when the class is initialized; if loading fails, the class cannot be used at
     * all.
     */
    private static final BufferedImage COMPANY_LOGO;
    
    static {
        // getResourceAsStream returns null for a missing resource, and ImageIO.read then throws
        // IllegalArgumentException, which the catch below does not handle.
        try (InputStream inputStream = AbstractReportPage.class.getClassLoader().getResourceAsStream("ch/schiller/recording/iectest/cts/report/schiller_logo.png")) {
            COMPANY_LOGO = ImageIO.read(inputStream);
        } catch (IOException ex) {
            // Wrapped in an unchecked exception because a static initializer cannot throw a
            // checked one.
            throw new UnsupportedOperationException("Error while loading company logo", ex);
        }
    }
    
    /**
     * Draw me on a given graphics context.
     *
     * @param graphics      Graphics context to draw on.
     * @param pageNumber    Actual page number.
     * @param numberOfPages Total number of pages.
     * @throws IOException if drawing fails.
     */
    public final void draw(IGraphicsContext graphics, int pageNumber, int numberOfPages) throws IOException {
        // The order is fixed as header, content, footer, and draw is final so subclasses only
        // supply the content and the texts.
        drawHeader(graphics, pageNumber, numberOfPages);
        drawContent(graphics);
        drawFooter(graphics);
    }
    
    /**
     * Draw content to be overridden.
     * @param graphics Graphics context to draw on.
     * @throws IOException if drawing fails.
     */
    protected abstract void drawContent(IGraphicsContext graphics) throws IOException;
    
    /**
     * Draw page header.
     * @param graphics Graphics context to draw on.
     *
     * @param pageNumber    Actual page number.
     * @param numberOfPages Total number of pages.
     * @throws IOException if drawing fails.
     */
    protected void drawHeader(IGraphicsContext graphics, int pageNumber, int numberOfPages) throws IOException {
        graphics.setLineWidth(0.5f);
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        // The header box spans x 12 to 284 (12 + 272) and y 183 to 200; the vertical lines at 46
        // and 251 separate the left and right cells.
        graphics.addRect(INSETS_IN_MM, 183, CONTENT_WIDTH_IN_MM, 17);
        graphics.moveTo(46, 183);
        graphics.lineTo(46, 200);
        // The lines at y 188 split off a lower strip in both side cells, which holds the document
        // name on the left and the page number on the right.
        graphics.moveTo(INSETS_IN_MM, 188);
        graphics.lineTo(46, 188);
        graphics.moveTo(251, 183);
        graphics.lineTo(251, 200);
        graphics.moveTo(251, 188);
        graphics.lineTo(INSETS_IN_MM + CONTENT_WIDTH_IN_MM, 188);
        graphics.stroke();
        
        graphics.drawImageScaleWidth(COMPANY_LOGO, 14, 190, 30, EReportAlign.LEFT);
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // x 30 and x 268 lie roughly at the middle of the side cells 12..46 and 251..284.
        graphics.setTextMatrix(30, 184.5f);
        graphics.showText(getDocumentName(), EReportAlign.CENTER);
        graphics.setTextMatrix(268, 184.5f);
        graphics.showText(I18N.translate(AbstractReportPage.class, "AbstractReportPage.PageNumbering", pageNumber, numberOfPages), EReportAlign.CENTER);
        graphics.setFont(IGraphicsContext.EFontType.BOLD, 20);
        // 148 is the middle of the content width: 12 + 272 / 2.
        graphics.setTextMatrix(148, 191);
        graphics.showText(getTitle(), EReportAlign.CENTER);
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        graphics.setTextMatrix(148, 185.5f);
        graphics.showText(getSubTitle(), EReportAlign.CENTER);
        graphics.endText();
    }
    
    /**
     * @return The title to be shown in the header of each page.
     */
    protected abstract String getTitle();
    
    /**
     * @return The sub title to be shown in the header of each page.
     */
    protected abstract String getSubTitle();
    
    /**
     * @return Name of the document to be shown in the header of each page.
     */
    protected abstract String getDocumentName();
    
    /**
     * Draw page footer.
     * @param graphics Graphics context to draw on.
     * @throws IOException if drawing fails.
     */
    void drawFooter(IGraphicsContext graphics) throws IOException {
        graphics.setLineWidth(0.5f);
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        // The footer line spans the same range, 12 to 284, as the header box.
        graphics.moveTo(INSETS_IN_MM, 16);
        graphics.lineTo(INSETS_IN_MM + CONTENT_WIDTH_IN_MM, 16);
        graphics.stroke();
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        graphics.setTextMatrix(INSETS_IN_MM, 12);
        graphics.showText(getFooterTextLeft(), EReportAlign.LEFT);
        graphics.setTextMatrix(148, 12);
        graphics.showText(getFooterTextCenter(), EReportAlign.CENTER);
        graphics.setTextMatrix(INSETS_IN_MM + CONTENT_WIDTH_IN_MM, 12);
        graphics.showText(getFooterTextRight(), EReportAlign.RIGHT);
        graphics.endText();
    }
    
    /**
     * @return The footer text on the lower left side of each page.
     */
    protected abstract String getFooterTextLeft();
    
    /**
     * @return The footer text on the lower center side of each page.
     */
    protected abstract String getFooterTextCenter();
    
    /**
     * @return The footer text on the lower right side of each page.
     */
    protected abstract String getFooterTextRight();
    
    /**
     * Draw a title.
     *
     * @param graphics Graphics context to draw on.
     * @param text     Text to be drawn.
     * @param x        Left position.
     * @param y        Top position.
     * @param width    Drawing width.
     * @throws IOException if drawing fails.
     */
    public static void drawTitle(IGraphicsContext graphics, String text, float x, float y, float width) throws IOException {
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineWidth(0.5f);
        // The rule lies 6 below the given top and the text baseline 4.5 below it, so the title
        // stands just above the line.
        graphics.moveTo(x, y - 6);
        graphics.lineTo(x + width, y - 6);
        graphics.stroke();
        
        graphics.beginText();
        graphics.setFont(IGraphicsContext.EFontType.BOLD, 12);
        graphics.setNonstrokingColor(Color.BLACK);
        graphics.setTextMatrix(x, y - 4.5f);
        graphics.showText(text);
        graphics.endText();
    }
}

/*
 * Draws the header box at the top of a report page. The box is a bordered rectangle 17 units tall.
 * On the left it holds the logo above the document name, in the centre the title above the
 * subtitle, and on the right a cell with the page numbering. The logo is read once, when the class
 * is initialised, and all instances share it. draw first queues all border and divider lines and
 * strokes them together. It then writes every text item inside one beginText/endText block,
 * changing the font and text position before each item.
 */
package ch.schiller.recording.iectest.common.report;

import ch.schiller.commons.I18N;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class HeaderFragment extends AbstractReportComponent {

    /**
     * Shared by every header; set once in the static initializer below.
     */
    private static final BufferedImage COMPANY_LOGO;

    static {
        // ClassLoader.getResourceAsStream takes a path from the classpath root with no leading
        // slash, so the package path is spelled out in full.
        try(final InputStream inputStream = AbstractReportPage.class.getClassLoader().
                getResourceAsStream("ch/schiller/recording/iectest/cts/report/schiller_logo.png")) {
            COMPANY_LOGO = ImageIO.read(inputStream);
        } catch(final IOException ex) {
            // Turns the checked IOException into an unchecked one, so class initialisation fails
            // and no header can be built without the logo.
            throw new UnsupportedOperationException("Error while loading company logo", ex);
        }
    }

    private final String documentName;
    private final String title;
    private final String subTitle;
    private final int pageIdx;
    private final int pageCount;

    public HeaderFragment(final ReportConfig config, final String documentName, final String title, final String subTitle, final int pageIdx, final int pageCount) {
        // Fixed place and size: x 0, y 195, the full content width and 17 high. draw treats
        // getAbsY() as the top edge and subtracts from it to move down.
        super(config, 0.0f, 195.f, AbstractReportPage.CONTENT_WIDTH_IN_MM, 17.0f);
        this.documentName = documentName;
        this.title = title;
        this.subTitle = subTitle;
        this.pageIdx = pageIdx;
        this.pageCount = pageCount;
    }

    @Override
    public void draw(final IGraphicsContext graphics, final ReportData reportData) throws IOException {
        graphics.setLineWidth(0.5f);
        graphics.setStrokingColor(Color.BLACK);
        graphics.setLineCapStyle(0);
        graphics.setLineJoinStyle(0);
        graphics.addRect(getAbsX(), getAbsY() - getHeight(), getWidth(), getHeight());

        // Vertical divider 34 units from the left, closing the logo and document-name cell.
        graphics.moveTo(getAbsX() + 34.0f, getAbsY() - 17.0f);
        graphics.lineTo(getAbsX() + 34.0f, getAbsY());

        // Splits the left cell 12 below the top: logo above, document name in the 5-unit strip
        // below.
        graphics.moveTo(getAbsX(), getAbsY() - 12.0f);
        graphics.lineTo(getAbsX() + 34.0f, getAbsY() - 12.0f);

        // Vertical divider at 239, opening the right cell for the page numbering.
        graphics.moveTo(getAbsX() + 239.0f, getAbsY() - 17.0f);
        graphics.lineTo(getAbsX() + 239.0f, getAbsY());

        graphics.moveTo(getAbsX() + 239.0f, getAbsY() - 12.0f);
        graphics.lineTo(getAbsX() + AbstractReportPage.CONTENT_WIDTH_IN_MM, getAbsY() - 12.0f);

        // One stroke draws the rectangle and all four dividers queued above.
        graphics.stroke();

        graphics.drawImageScaleWidth(COMPANY_LOGO, getAbsX() + 2.0f, getAbsY() - 10.0f,
                30.0f, EReportAlign.LEFT);

        graphics.beginText();

        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 10);
        // x 17 is the centre of the 0–34 left cell, and y 16 below the top falls in the strip
        // under the divider at 12.
        graphics.setTextMatrix(getAbsX() + 17.0f, getAbsY() - 16.0f);
        graphics.showText(documentName, EReportAlign.CENTER);

        graphics.setTextMatrix(getAbsX() + 256.0f, getAbsY() - 16.0f);
        // The localised pattern gets pageIdx and pageCount exactly as the caller passed them; no
        // offset is added here.
        graphics.showText(
                I18N.translate(HeaderFragment.class, "HeaderComponent.PageNumbering", pageIdx, pageCount),
                EReportAlign.CENTER);

        graphics.setFont(IGraphicsContext.EFontType.BOLD, 20);
        // x 136 is about the middle of the 34–239 centre area; the 20-point bold title sits above
        // the subtitle at 16 below the top.
        graphics.setTextMatrix(getAbsX() + 136.0f, getAbsY() - 10.0f);
        graphics.showText(title, EReportAlign.CENTER);

        graphics.setFont(IGraphicsContext.EFontType.PLAIN, 8);
        graphics.setTextMatrix(getAbsX() + 136.0f, getAbsY() - 16.0f);
        graphics.showText(subTitle, EReportAlign.CENTER);

        graphics.endText();
    }
}

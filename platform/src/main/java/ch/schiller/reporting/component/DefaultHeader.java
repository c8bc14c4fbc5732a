/*
 * Draws the page header band in one text block: the translated recording type and start time on
 * the left, and the page number centred. It then has its own CompanyHeader draw the right side
 * and, unless the printout is thermal, strokes a rule along the band's bottom edge. The
 * CompanyHeader is built once with the same config, so callers draw only this header to get the
 * whole band.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/**
 * The header band at the top of a page: the kind of recording and its start on the left, the page number
 * in the middle, the {@link CompanyHeader} on the right and a rule below.
 */
public class DefaultHeader extends AbstractReportComponent {

    private final CompanyHeader companyHeader;

    public DefaultHeader(ReportConfig config) {
        super(config, 0f, 184f, 270f, 10f);
        this.companyHeader = new CompanyHeader(config);
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        Recording recording = reportData == null ? null : reportData.getRecording();
        graphics.beginText();
        graphics.setNonstrokingColor(Color.BLACK);
        // Without report data, recording or recording type, the left side stays empty, but the
        // page line, company header and rule are still drawn.
        if (recording != null && recording.getRecordingType() != null) {
            graphics.setFont(EFontType.BOLD, 11);
            graphics.setTextMatrix(getAbsX(), getAbsY() + 5f);
            // The translation key is built from the type's constant name, so every constant needs
            // a "DefaultHeader." entry of its own.
            graphics.showText(I18N.translate(DefaultHeader.class, "DefaultHeader." + recording.getRecordingType().name(), getLocale()));
            graphics.setFont(EFontType.PLAIN, 8);
            graphics.setTextMatrix(getAbsX(), getAbsY() + 1.5f);
            graphics.showText(getConfig().formatDateTime(recording.getStartTime()));
        }
        graphics.setFont(EFontType.PLAIN, 8);
        // The anchor is the band's horizontal middle, 135 for the 270-wide band, and CENTER
        // alignment centres the text on it. The page number and count come from the graphics
        // context to fill the translated pattern.
        graphics.setTextMatrix(getAbsX() + getWidth() / 2f, getAbsY() + 1.5f);
        graphics.showText(I18N.translate(DefaultHeader.class, "DefaultHeader.Page", getLocale(), graphics.getPageNumber(),
                graphics.getPageCount()), EReportAlign.CENTER);
        graphics.endText();
        // Called only after endText because CompanyHeader opens and closes a text block of its
        // own.
        companyHeader.draw(graphics, reportData);
        if (!getConfig().isThermalPrintout()) {
            graphics.setLineWidth(0.5f);
            graphics.setStrokingColor(Color.BLACK);
            graphics.setLineCapStyle(0);
            // The rule lies on the band's bottom edge, the y from which all text baselines above
            // are offset.
            graphics.moveTo(getAbsX(), getAbsY());
            graphics.lineTo(getAbsX() + getWidth(), getAbsY());
            graphics.stroke();
        }
    }
}

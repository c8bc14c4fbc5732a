/*
 * Draws a grey, bold text tilted along the diagonal of the component area, but only when the
 * recording data is in simulation mode. The text is localised, and the angle comes from the width
 * and height of the area. The text is centred on the area and drawn in one text block. The fill
 * colour is reset to black at the end.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.I18N;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;

/** Marks a report of simulated data with a large slanted text across its area. */
public class WatermarkLayer extends AbstractReportComponent {

    private static final Color COLOR = new Color(190, 190, 190);
    private static final float FONT_SIZE = 72f;

    /** Over the body below the header band. */
    public WatermarkLayer(ReportConfig config) {
        this(config, 270f, 150f);
    }

    public WatermarkLayer(ReportConfig config, float width, float height) {
        super(config, 0f, 0f, width, height);
    }

    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Missing report or recording data counts as not simulated, so nothing is drawn.
        if (reportData == null || reportData.getRecordingData() == null || !reportData.getRecordingData().isSimulationMode()) {
            return;
        }
        // The slope of the area's diagonal: for the default 270 by 150 area, atan2(150, 270) is
        // about 0.51 rad, roughly 29 degrees.
        double angle = Math.atan2(getHeight(), getWidth());
        String text = I18N.translate(WatermarkLayer.class, "WatermarkLayer.Simulation", getLocale());
        float textHeight = FONT_SIZE * 0.7f / ch.schiller.reporting.PdfGraphicsContext.MM;
        // The centre moves half a text height along the direction (sin, -cos), at right angles to
        // the baseline, so the middle of the text rather than its baseline sits on the centre of
        // the area.
        float centreX = getAbsX() + getWidth() / 2f + (float) Math.sin(angle) * textHeight / 2f;
        float centreY = getAbsY() + getHeight() / 2f - (float) Math.cos(angle) * textHeight / 2f;
        graphics.beginText();
        graphics.setNonstrokingColor(COLOR);
        graphics.setFont(EFontType.BOLD, FONT_SIZE);
        graphics.setTextMatrix(centreX, centreY, angle);
        graphics.showText(text, EReportAlign.CENTER);
        graphics.endText();
        // Components drawn later expect black fill.
        graphics.setNonstrokingColor(Color.BLACK);
    }
}

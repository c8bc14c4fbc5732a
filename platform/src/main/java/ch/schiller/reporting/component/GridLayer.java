/*
 * Strokes a millimetre grid over the component's rectangle in two passes, minor lines first and
 * major lines second, so the darker, wider major lines cover the minor ones where they meet. Each
 * pass adds all of its vertical, then horizontal, lines to one path and strokes it once with its
 * own colour and width.
 */
package ch.schiller.reporting.component;

import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;

import java.awt.Color;
import java.io.IOException;

/**
 * The millimetre paper under the waves: thin lines every millimetre, thicker ones every five. A thermal
 * printout has paper of its own and gets no grid.
 */
public class GridLayer extends AbstractReportComponent {

    private static final Color MINOR = new Color(255, 205, 205);
    private static final Color MAJOR = new Color(240, 150, 150);

    /** The grid of the wave area below the header band. */
    public GridLayer(ReportConfig config) {
        // Takes its rectangle from the wave-area constants of AbstractRhythm, at relative x 0.
        this(config, 0f, AbstractRhythm.AREA_Y, AbstractRhythm.AREA_WIDTH, AbstractRhythm.AREA_HEIGHT);
    }

    /** A grid from the lower left corner of the printable area. */
    public GridLayer(ReportConfig config, float width, float height) {
        this(config, 0f, 0f, width, height);
    }

    public GridLayer(ReportConfig config, float relX, float relY, float width, float height) {
        super(config, relX, relY, width, height);
    }

    /** Draws the grid; the report data may be null. */
    @Override
    public void draw(IGraphicsContext graphics, ReportData reportData) throws IOException {
        // Returns before touching any graphics state, so a thermal printout leaves the context
        // exactly as it was.
        if (getConfig().isThermalPrintout()) {
            return;
        }
        graphics.setLineCapStyle(0);
        drawLines(graphics, false);
        drawLines(graphics, true);
    }

    private void drawLines(IGraphicsContext graphics, boolean major) throws IOException {
        graphics.setStrokingColor(major ? MAJOR : MINOR);
        graphics.setLineWidth(major ? 0.4f : 0.15f);
        float x = getAbsX();
        float y = getAbsY();
        // The cast truncates the size. For a width of 12.7 the last vertical line is at 12, and
        // the strip beyond it gets none, while <= still draws the far edge of a whole-number size.
        for (int i = 0; i <= (int) getWidth(); i++) {
            // An index belongs to the major pass exactly when it is a multiple of five. For a
            // width of 12, indices 0, 5 and 10 are major and the rest are minor, so each line is
            // drawn once.
            if ((i % 5 == 0) == major) {
                graphics.moveTo(x + i, y);
                graphics.lineTo(x + i, y + getHeight());
            }
        }
        for (int i = 0; i <= (int) getHeight(); i++) {
            if ((i % 5 == 0) == major) {
                graphics.moveTo(x, y + i);
                graphics.lineTo(x + getWidth(), y + i);
            }
        }
        graphics.stroke();
    }
}

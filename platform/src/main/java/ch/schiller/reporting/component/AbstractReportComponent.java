/*
 * Base class for the drawable parts of a page. It stores the report configuration and a box in
 * millimetres relative to the printable area, and turns the box into page coordinates by adding
 * the fixed margins. Subclasses implement draw and place their output with getAbsX, getAbsY,
 * getWidth and getHeight; drawCategoryLabel is a shared helper for the interpretation category.
 */
package ch.schiller.reporting.component;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;

/**
 * A part of a report page in a box given in millimetres. The box is placed relative to the printable
 * area of the page, which starts {@link #PAGE_MARGIN_X} and {@link #PAGE_MARGIN_Y} from its lower left
 * corner; draw uses the absolute position of the box.
 */
public abstract class AbstractReportComponent {

    /** Left margin of the printable area: it is 270 mm wide on a landscape page. */
    public static final float PAGE_MARGIN_X = 13.5f;
    /** Bottom margin of the printable area: it is 195 mm high on a landscape page. */
    public static final float PAGE_MARGIN_Y = 7.5f;

    private final ReportConfig config;
    /**
     * relX is measured from the left edge of the printable area and relY from its lower edge, so y
     * grows upwards.
     */
    private final float relX;
    private final float relY;
    private final float width;
    private final float height;

    protected AbstractReportComponent(ReportConfig config, float relX, float relY, float width, float height) {
        this.config = config;
        this.relX = relX;
        this.relY = relY;
        this.width = width;
        this.height = height;
    }

    public abstract void draw(IGraphicsContext graphics, ReportData reportData) throws IOException;

    public ReportConfig getConfig() {
        return config;
    }

    public Locale getLocale() {
        return config.getLocale();
    }

    /** Left edge on the page. */
    public float getAbsX() {
        // For example relX 20 gives 33.5 mm from the left edge of the page.
        return PAGE_MARGIN_X + relX;
    }

    /** Lower edge on the page. */
    public float getAbsY() {
        return PAGE_MARGIN_Y + relY;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The interpretation category in bold, centred, standing on the height y; none when it is undefined. */
    protected void drawCategoryLabel(IGraphicsContext graphics, EInterpretationCategory category, float y) throws IOException {
        // A null or Undefined category draws nothing and opens no text block.
        if (category != null && category != EInterpretationCategory.Undefined) {
            graphics.beginText();
            graphics.setNonstrokingColor(Color.BLACK);
            graphics.setFont(EFontType.BOLD, 9);
            // x is the middle of the box and the text is centred on it; the baseline sits 1 mm
            // above y, which is measured from the lower edge of the box.
            graphics.setTextMatrix(getAbsX() + getWidth() / 2f, getAbsY() + y + 1f);
            // The translation key is built from the enum constant's name, so a renamed constant
            // needs a matching key.
            graphics.showText(I18N.translate(AbstractReportComponent.class, "AbstractReportComponent.Category." + category.name(), getLocale()),
                    EReportAlign.CENTER);
            graphics.endText();
        }
    }
}

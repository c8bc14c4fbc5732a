/*
 * Canvas that subclasses draw spirometry curves on, mapping values through the chart axes passed
 * to the constructor. postMode chooses the stroke colour, POST_COLOR when true and PRE_COLOR
 * otherwise, and updateStroke applies that colour with a 1.25 line width. The stroke is set only
 * when updateStroke runs, so subclasses call it before drawing for a mode change to take effect.
 * clear erases the whole canvas before a redraw.
 */
package ch.schiller.recording.spiro.chart;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.chart.NumberAxis;
import javafx.scene.paint.Color;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public abstract class AbstractSpirometryLayer
        extends
            Canvas {

    protected static final Color PRE_COLOR  = Color.web("#0058fd");
    protected static final Color POST_COLOR = Color.web("#be2323");

    private final BooleanProperty postMode = new SimpleBooleanProperty();
    protected final NumberAxis    xAxis;
    protected final NumberAxis    yAxis;

    public AbstractSpirometryLayer(final NumberAxis xAxis, final NumberAxis yAxis) {
        super();

        this.xAxis = xAxis;
        this.yAxis = yAxis;
    }

    public final BooleanProperty postModeProperty() {
        return postMode;
    }

    public final void clear() {
        final GraphicsContext gfx = getGraphicsContext2D();
        gfx.clearRect(0, 0, getWidth(), getHeight());
    }

    protected final void updateStroke() {
        final GraphicsContext gfx = getGraphicsContext2D();
        gfx.setLineWidth(1.25);

        if (postMode.get()) {
            gfx.setStroke(POST_COLOR);
        } else {
            gfx.setStroke(PRE_COLOR);
        }
    }
}

/*
 * Draws RR interval calipers on a layer of the widget's canvas: two vertical lines, an arrow
 * between them, and the interval with its heart rate. The interval starts from the
 * HeartrateIntervalSupplier and is refreshed when the measurements change, unless the user is
 * setting one. startX, intervalInMs and changed are the state that the mouse handling and the
 * drawing share. Conversions between pixels and milliseconds use the curve group's pixels per
 * second.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.AbstractAbsoluteDrawingLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * RR interval calipers: a press places two lines one RR interval (from the measured heart rate)
 * apart. Dragging moves them; when editable, dragging sets the second line instead, and on release
 * the heart rate of the new interval is handed to the consumer.
 */
public class IntervalTool extends AbstractToggleTool {

    private static final String GLYPH = "M2 2 H4 V14 H2 Z M12 2 H14 V14 H12 Z M4 7 H12 V9 H4 Z";
    public static final Color INTERVAL_COLOR = Color.web("#399439");

    private final HeartrateIntervalSupplier intervalSupplier;
    private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>(this, "measurements");
    private final BooleanProperty editable = new SimpleBooleanProperty(this, "editable");
    private final IntervalLayer layer = new IntervalLayer();
    private Consumer<Integer> onHrChange;
    /**
     * Canvas x of the first line; null while no calipers are shown.
     */
    private Double startX;
    private double intervalInMs;
    /**
     * True from the first editable drag until release, which keeps the user's interval from being
     * replaced by the supplied one.
     */
    private boolean changed;

    public IntervalTool(HeartrateIntervalSupplier intervalSupplier) {
        super("interval-tool", GLYPH);
        this.intervalSupplier = intervalSupplier;
        measurements.addListener(o -> {
            if (!changed) {
                intervalInMs = suppliedInterval();
            }
            layer.repaintAll();
        });
    }

    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }

    public BooleanProperty editableProperty() {
        return editable;
    }

    /** Receives the heart rate (bpm) of an interval the user has set. */
    public void setOnHrChange(Consumer<Integer> onHrChange) {
        this.onHrChange = onHrChange;
    }

    @Override
    protected void installed(WaveDataWidget widget) {
        widget.getLayeredCanvas().addLayer(EDepthOrder.MEASURE.getLayerZ(), layer);
    }

    private double suppliedInterval() {
        Integer supplied = intervalSupplier.get();
        // No heart rate gives 0, which hides the calipers in drawLayer.
        return supplied == null ? 0 : supplied;
    }

    private double pixelPerSecond() {
        return getWidget().getCurveGroup().getPixelPerSecond();
    }

    @Override
    public void handleMouse(WaveDataWidget widget, MouseEvent event) {
        Point2D point = toCanvas(event);
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseButton.PRIMARY) {
            // Every press places new calipers, except when editable calipers already exist: their
            // first line stays so that a drag can set the second one.
            if (startX == null || !editable.get()) {
                intervalInMs = changed ? intervalInMs : suppliedInterval();
                startX = point.getX();
            }
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && startX != null) {
            if (editable.get()) {
                // Distance from the first line in ms: 200 px at 250 px/s gives 800 ms.
                intervalInMs = Math.abs(point.getX() - startX) * 1000d / pixelPerSecond();
                changed = true;
            } else {
                // When not editable, the first line follows the pointer and the second keeps its
                // distance.
                startX = point.getX();
            }
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && changed && intervalInMs > 0) {
            // Reports the rate only once per editable drag: 800 ms gives round(60000 / 800) = 75
            // bpm. Clearing changed lets later measurement updates replace the interval again.
            changed = false;
            if (onHrChange != null) {
                onHrChange.accept((int) Math.round(60_000d / intervalInMs));
            }
        }
        layer.repaintAll();
    }

    @Override
    public void reset() {
        // Hides the calipers and ends any editable drag without reporting a rate.
        startX = null;
        changed = false;
        layer.repaintAll();
    }

    private final class IntervalLayer extends AbstractAbsoluteDrawingLayer {

        @Override
        protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
            // Nothing to draw before a press, or while no heart rate is known.
            if (startX == null || intervalInMs <= 0) {
                return;
            }
            float x1 = startX.floatValue();
            // Places the second line one interval further right, converted back to pixels with the
            // current pixels per second.
            float x2 = (float) (startX + intervalInMs * pixelPerSecond() / 1000d);
            float height = (float) getBounds().getHeight();
            graphics.setColor(INTERVAL_COLOR);
            graphics.setStroke(2f);
            graphics.drawLine(x1, 0, x1, height);
            graphics.drawLine(x2, 0, x2, height);
            graphics.clearStroke();
            graphics.drawArrow(x1, height / 2, x2, height / 2, 6, 6, true);
            // Gives, for example, "800 ms, 75 bpm"; intervalInMs is above 0 here, so the division
            // is defined.
            String text = Math.round(intervalInMs) + " ms, " + Math.round(60_000d / intervalInMs) + " bpm";
            Font font = getFont(graphics, 3);
            graphics.drawString(text, font, x1 + 4, height / 2 - 4);
        }
    }
}

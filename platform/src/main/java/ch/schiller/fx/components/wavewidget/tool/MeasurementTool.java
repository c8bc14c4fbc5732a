/*
 * Draws a dashed box between the press point and the drag point on a curve, labelled with the time
 * across and the amplitude up. Both values are converted through that curve layer's own scale. The
 * curve under the press is kept in curve and used by the getters and the unit, so nothing is
 * measured when the press misses every curve. handleMouse updates the points, and the layer
 * redraws the box and label from them.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.fx.components.canvas.EDepthOrder;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;
import ch.schiller.fx.components.wavewidget.layer.AbstractAbsoluteDrawingLayer;
import ch.schiller.fx.components.wavewidget.layer.CurveGroupLayer;
import ch.schiller.fx.components.wavewidget.layer.ECGCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.IEcgCurveLayer;
import ch.schiller.fx.components.wavewidget.layer.WaveDataWidget;

import java.text.DecimalFormat;

import javafx.geometry.Point2D;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Calipers: dragging on a curve spans a box whose width gives the time (with the heart rate of that
 * interval) and whose height the amplitude, at the curve's speed and scale. A click without drag
 * removes the box.
 */
public class MeasurementTool extends AbstractToggleTool {

    private static final String GLYPH = "M1 5 H15 V11 H1 Z M3 7 V9 H4 V7 Z M6 7 V9 H7 V7 Z M9 7 V9 H10 V7 Z M12 7 V9 H13 V7 Z";
    public static final Color MEASURE_COLOR = Color.web("#e03c31");

    private final double fontSize;
    private final MeasureLayer layer = new MeasureLayer();
    private IEcgCurveLayer curve;
    private Point2D start;
    private Point2D end;

    /** @param fontSize font size of the values in millimetres */
    public MeasurementTool(double fontSize) {
        super("measurement-tool", GLYPH);
        this.fontSize = fontSize;
    }

    @Override
    protected void installed(WaveDataWidget widget) {
        widget.getLayeredCanvas().addLayer(EDepthOrder.MEASURE.getLayerZ(), layer);
    }

    @Override
    public void handleMouse(WaveDataWidget widget, MouseEvent event) {
        // Only primary-button presses and releases are handled; drags pass whatever button is
        // reported.
        if (event.getButton() != MouseButton.PRIMARY && event.getEventType() != MouseEvent.MOUSE_DRAGGED) {
            return;
        }
        Point2D point = toCanvas(event);
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            curve = widget.getCurveLayerAt(point.getX(), point.getY());
            // A press off every curve leaves start null, so drags are ignored and nothing is
            // drawn.
            start = curve == null ? null : point;
            end = start;
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED && start != null) {
            end = point;
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED && start != null && start.equals(point)) {
            reset();
        }
        layer.repaintAll();
    }

    @Override
    public void reset() {
        curve = null;
        start = null;
        end = null;
        layer.repaintAll();
    }

    /** The measured time in milliseconds, or 0. */
    public double getMeasuredTime() {
        // curve is set whenever start is, so the null check on start covers it.
        return start == null ? 0 : curve.getPixelInMilliseconds(Math.abs(end.getX() - start.getX()));
    }

    /** The measured amplitude in units of the curve's scale (e.g. millivolts), or 0. */
    public double getMeasuredAmplitude() {
        // Pixel height divided by the curve's pixels per unit: 50 px at 50 px per mV gives 1 mV.
        return start == null ? 0 : Math.abs(end.getY() - start.getY()) / curve.getPixelPerY();
    }

    private final class MeasureLayer extends AbstractAbsoluteDrawingLayer {

        @Override
        protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
            // A click without movement leaves start equal to end and draws nothing.
            if (start == null || start.equals(end)) {
                return;
            }
            // The box is anchored at its top left corner whichever way the drag went.
            float x = (float) Math.min(start.getX(), end.getX());
            float y = (float) Math.min(start.getY(), end.getY());
            float width = (float) Math.abs(end.getX() - start.getX());
            float height = (float) Math.abs(end.getY() - start.getY());
            graphics.setColor(MEASURE_COLOR);
            graphics.setLineDashes(4, 3);
            graphics.drawRect(x, y, width, height);
            graphics.clearStroke();

            DecimalFormat format = new DecimalFormat("0.00");
            double time = getMeasuredTime();
            String text = Math.round(time) + " ms";
            if (time > 0) {
                // Heart rate for one interval of the measured length: 800 ms adds "(75 bpm)". It
                // is skipped at 0 to avoid dividing by zero.
                text += " (" + Math.round(60_000d / time) + " bpm)";
            }
            text += ", " + format.format(getMeasuredAmplitude()) + " " + unit();
            Font font = getFont(graphics, fontSize);
            FontMetrics metrics = getFontMetrics();
            // The text sits 4 px right of the box but is pulled left so it ends at the layer's
            // right edge, and never starts left of 0.
            float textX = Math.min(x + width + 4, (float) getBounds().getWidth() - metrics.computeStringWidth(text));
            // 4 px above the box, but no higher than the ascent allows, so the text stays inside
            // the top of the layer.
            graphics.drawString(text, font, Math.max(0, textX), Math.max(metrics.getAscent(), y - 4));
        }

        /** The unit of the curve's scale, e.g. mV. */
        private String unit() {
            // Curves other than ECGCurveLayer count as milli. With the curve group's unit acronym,
            // or V without a group, MILLI gives for example mV.
            EResolution resolution = curve instanceof ECGCurveLayer ecg ? ecg.getYResolution() : EResolution.MILLI;
            String prefix = switch (resolution) {
                case MILLI -> "m";
                case MICRO -> "µ";
                default -> "";
            };
            return prefix + (curve.getParent() instanceof CurveGroupLayer group
                    ? group.getYAxisScaleUnit().getUnit().getAcronym() : "V");
        }
    }
}

/*
 * Draws, on each curve layer of a curve group, the ST amplitude and slope found in a measurement
 * set for the selected J point and that curve's lead. The values are written right-aligned at the
 * curve's top right, amplitude above slope. On ECG curve layers that have an amplitude, a vertical
 * line and a slope segment mark the first QRS offset marker, shifted by the J point's value.
 * Changing the J point, the measurements or the font size repaints.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.fx.components.canvas.FontMetrics;
import ch.schiller.fx.components.canvas.IGraphicsContext;
import ch.schiller.fx.components.canvas.Rect2D;

import java.text.DecimalFormat;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

/**
 * Shows, on each curve of a curve group, the ST amplitude and slope measured at the J point: a
 * vertical line from the base line to the amplitude, the slope as a short line through that point,
 * and both values (mV, mV/s) at the curve's top right. Drawn on the canvas above the curve group.
 */
public class AmplitudeSlopeLayer extends AbstractAbsoluteDrawingLayer {

    public static final Color AMPLITUDE_COLOR = Color.web("#d4237a");
    public static final Color SLOPE_COLOR = Color.web("#0a8f8f");
    public static final Color AMPLITUDE_DISABLED_COLOR = Color.web("#a4b0bb");
    public static final Color SLOPE_DISABLED_COLOR = Color.web("#c2cad2");

    /** Half the time the slope line spans. */
    private static final double SLOPE_HALF_MS = 40d;

    private final CurveGroupLayer curveGroup;
    private final ObjectProperty<EJPoint> jPoint = new SimpleObjectProperty<>(this, "jPoint");
    private final ObjectProperty<IMeasurementSet> measurements = new SimpleObjectProperty<>(this, "measurements");
    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);

    public AmplitudeSlopeLayer(CurveGroupLayer curveGroup) {
        this.curveGroup = curveGroup;
        InvalidationListener repaint = o -> repaintAll();
        jPoint.addListener(repaint);
        measurements.addListener(repaint);
        fontSize.addListener(repaint);
    }

    public ObjectProperty<EJPoint> jPointProperty() {
        return jPoint;
    }

    public ObjectProperty<IMeasurementSet> measurementsProperty() {
        return measurements;
    }

    /** Font size of the values in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }

    @Override
    protected void drawLayer(IGraphicsContext graphics, Rect2D drawingRect) {
        EJPoint point = jPoint.get();
        IMeasurementSet set = measurements.get();
        // Nothing is drawn without a valid J point and a measurement set.
        if (point == null || point == EJPoint.InvalidJPoint || set == null) {
            return;
        }
        // getFont comes first so that getFontMetrics returns the metrics of this font.
        Font font = getFont(graphics, fontSize.get());
        FontMetrics metrics = getFontMetrics();
        // Two decimal places: 0.1 prints as "0.10".
        DecimalFormat format = new DecimalFormat("0.00");
        for (IEcgCurveLayer curve : curveGroup.getEcgCurveLayers()) {
            // The J point chooses the measurement kind and the curve's lead chooses the signal; a
            // missing measurement yields null and skips that text.
            Double amplitude = value(set.get(point.getAmplitudeMeasurement().getSignalForLead(curve.getLead())));
            Double slope = value(set.get(point.getSlopeMeasurement().getSignalForLead(curve.getLead())));
            Rect2D bounds = curve.getBoundsInCanvas();
            // 4 px right margin; the first baseline sits one ascent plus 2 px below the curve's
            // top.
            float right = (float) bounds.getMaxX() - 4;
            float y = (float) bounds.getY() + metrics.getAscent() + 2;
            if (amplitude != null) {
                String text = format.format(amplitude) + " mV";
                graphics.setColor(AMPLITUDE_COLOR);
                // Right-aligned: the text's width is taken off the right edge.
                graphics.drawString(text, font, right - metrics.computeStringWidth(text), y);
            }
            if (slope != null) {
                String text = format.format(slope) + " mV/s";
                graphics.setColor(SLOPE_COLOR);
                // The slope is written one line below the amplitude.
                graphics.drawString(text, font, right - metrics.computeStringWidth(text), y + metrics.getLineHeight());
            }
            // Marks need an amplitude and sample data, so they are drawn only on ECG curve layers;
            // the slope is optional.
            if (amplitude != null && curve instanceof ECGCurveLayer ecg) {
                drawMarks(graphics, ecg, bounds, point, amplitude, slope);
            }
        }
    }

    /** The measurement in milli units of its base unit (mV, mV/s), or null. */
    private static Double value(Measurement measurement) {
        // Converts the raw value to milli resolution by the measurement's own factor.
        return measurement == null ? null
                : measurement.getFactor().convertToResolution(EResolution.MILLI, (double) measurement.getValue());
    }

    private void drawMarks(IGraphicsContext graphics, ECGCurveLayer curve, Rect2D bounds, EJPoint point, double amplitude,
            Double slope) {
        ISampleList2D data = curve.getSampleData();
        double hz = CurveMath.hertz(curve.getSamplingFrequency());
        // Without data or with a non-positive frequency, no marks are drawn.
        if (data == null || hz <= 0) {
            return;
        }
        // Scans from the first sample; the return below means only the first QRS offset marker
        // gets marks.
        for (int idx = 0; idx < data.getSampleCount(); idx++) {
            if (data.isMarkerSet(idx, EMarker.QRS_OFFSET)) {
                // The marker's time plus the J point's value gives where the measurement was
                // taken.
                double time = CurveMath.timeOfSample(idx, hz) + point.getValue();
                float x = (float) (bounds.getX() + curve.getXForTime(time));
                float base = (float) bounds.getY() + curve.getBaseLine();
                // Canvas y grows downward, so a positive amplitude draws the line upward from the
                // base line.
                float y = (float) (base - amplitude * curve.getPixelPerY());
                graphics.setColor(AMPLITUDE_COLOR);
                graphics.setStroke(2f);
                graphics.drawLine(x, base, x, y);
                if (slope != null) {
                    float dx = (float) curve.getMillisecondsInPixel(SLOPE_HALF_MS);
                    // Rise over the half span: a slope of 2 mV/s at 100 px per mV gives 2 × 40 /
                    // 1000 × 100 = 8 px, so a positive slope draws a line rising to the right.
                    float dy = (float) (slope * SLOPE_HALF_MS / 1000d * curve.getPixelPerY());
                    graphics.setColor(SLOPE_COLOR);
                    graphics.drawLine(x - dx, y + dy, x + dx, y - dy);
                }
                // Resets the stroke before the early return, so later drawing keeps the default
                // width.
                graphics.clearStroke();
                return;
            }
        }
    }
}

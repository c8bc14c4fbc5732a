/*
 * Holds the drawing settings of one lead: its wave scale, line colour, marker tick length and an
 * optional ST point time. The scale is fixed at construction and must not be null. The colour and
 * the ST point can be changed afterwards.
 */
package ch.schiller.reporting.component;

import ch.schiller.reporting.WaveScale;

import java.awt.Color;
import java.util.Objects;

/** How a lead is drawn: its scale, colour, the length of its marker ticks and an optional ST point. */
public class RhythmConfig {

    private final WaveScale scale;
    private final float markerLength;
    /**
     * Null means no ST point is marked; the setter stores null for any negative value.
     */
    private Integer jPointTimeInMs;
    private Color lineColor = Color.BLACK;

    public RhythmConfig(WaveScale scale) {
        // Without an explicit length the marker ticks are 2 mm long.
        this(scale, 2);
    }

    /** @param markerLength length of the marker ticks in millimetres */
    public RhythmConfig(WaveScale scale, int markerLength) {
        this.scale = Objects.requireNonNull(scale);
        this.markerLength = markerLength;
    }

    public WaveScale getScale() {
        return scale;
    }

    public float getMarkerLength() {
        return markerLength;
    }

    /** Milliseconds after the end of QRS at which the ST point is marked, or null for none. */
    public Integer getJPointTimeInMs() {
        return jPointTimeInMs;
    }

    public void setJPointTimeInMs(int jPointTimeInMs) {
        // A negative time clears the ST point, so for example -1 turns the mark off again.
        this.jPointTimeInMs = jPointTimeInMs < 0 ? null : jPointTimeInMs;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public void setLineColor(Color lineColor) {
        this.lineColor = Objects.requireNonNull(lineColor);
    }
}

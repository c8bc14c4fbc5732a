/*
 * Contract for curve layers that layouts position by base line, curve start and time offset.
 * getStartTime, the two scales and the pixel–millisecond conversions let other layers map samples
 * to x and y; e.g. at 25 px/s, 40 ms is 1 pixel.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.ecg.data.ISignal;

/**
 * A layer that draws one lead's curve along a base line. Curve layouts place it and set the time
 * of its left edge relative to the curve group's start time.
 */
public interface IEcgCurveLayer extends ILayerWithBaseLine {

    ISignal getLead();

    /**
     * The y of value zero in the layer's space, as last passed through setBounds with a base line.
     */
    int getBaseLine();

    void setTitleVAlign(EVerticalAlign align);

    /** Milliseconds after the curve group's start time at which this layer's curve begins. */
    void setTimeOffset(int timeOffset);

    int getTimeOffset();

    /** Pixels left free at the left edge before the curve begins. */
    void setCurveStart(double curveStart);

    double getCurveStart();

    /** Width in pixels the curve may take. */
    double getCurveWidth();

    /** Time in milliseconds, from the recording's start, at the curve's left end. */
    int getStartTime();

    double getPixelPerSecond();

    double getPixelPerY();

    /** The time in milliseconds of a width in pixels at the layer's speed. */
    double getPixelInMilliseconds(double pixel);

    /** The width in pixels of a time in milliseconds at the layer's speed. */
    double getMillisecondsInPixel(double milliseconds);
}

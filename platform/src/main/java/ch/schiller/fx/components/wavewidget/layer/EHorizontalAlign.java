/*
 * Title placement read by ECGCurveLayer, where null means LEFT.
 */
package ch.schiller.fx.components.wavewidget.layer;

/** Horizontal placement of a text within its layer. */
public enum EHorizontalAlign {
    LEFT,
    RIGHT
}

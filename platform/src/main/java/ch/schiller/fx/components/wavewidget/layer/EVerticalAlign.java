/*
 * Title placement read by ECGCurveLayer, where CENTER means just above the base line and null
 * means TOP.
 */
package ch.schiller.fx.components.wavewidget.layer;

/** Vertical placement of a text or a base line within its layer. */
public enum EVerticalAlign {
    TOP,
    CENTER,
    BOTTOM
}

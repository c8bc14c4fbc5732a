/*
 * Lets a parent pass its base line along with the bounds, so children line up their zero with the
 * parent's curve.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.fx.components.canvas.IDrawingLayer;
import ch.schiller.fx.components.canvas.Rect2D;

/** A layer drawn against a base line: the y (in the layer's space) of the value zero. */
public interface ILayerWithBaseLine extends IDrawingLayer {

    void setBounds(Rect2D bounds, int baseLine);
}

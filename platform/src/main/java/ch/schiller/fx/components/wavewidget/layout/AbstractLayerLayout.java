/*
 * Base class of the layouts: subclasses place a layer's children in layout, and all of them share
 * a measurement set property, which is null until set.
 */
package ch.schiller.fx.components.wavewidget.layout;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.fx.components.canvas.IDrawingLayer;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/** Places the children of a layer whenever the layer's bounds change. */
public abstract class AbstractLayerLayout {

    private final ObjectProperty<IImmutableMeasurementSet> measurements = new SimpleObjectProperty<>(this, "measurements");

    /** Sets the bounds of the layer's children from the layer's bounds. */
    public abstract void layout(IDrawingLayer drawingLayer);

    /** The measurements of the shown recording, for layouts that draw from them. */
    public ObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements;
    }
}

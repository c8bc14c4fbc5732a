/*
 * Builds one StreamingEcgLayer per lead and binds its colour, line width and font size to the
 * factory's own properties. A single change on the factory therefore reaches every layer it has
 * made. While a layer's properties stay bound, setting them directly throws until they are
 * unbound.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.ISignal;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;

/**
 * Creates streaming curve layers for a live display. Colour, line width and font size follow the
 * factory; a layer's colour may be bound elsewhere instead, e.g. to show the lead's quality.
 */
public class StreamingCurveLayerFactory implements ICurveLayerFactory<StreamingEcgLayer> {

    /**
     * Defaults: black lines of normal width, and lead names 3 mm high.
     */
    private final ObjectProperty<Color> leadColor = new SimpleObjectProperty<>(this, "leadColor", Color.BLACK);
    private final ObjectProperty<ELineWidth> lineWidth = new SimpleObjectProperty<>(this, "lineWidth", ELineWidth.Normal);
    private final DoubleProperty fontSize = new SimpleDoubleProperty(this, "fontSize", 3d);

    @Override
    public StreamingEcgLayer createLayer(ISignal lead) {
        StreamingEcgLayer layer = new StreamingEcgLayer(lead);
        layer.leadColorProperty().bind(leadColor);
        layer.lineWidthProperty().bind(lineWidth);
        layer.fontSizeProperty().bind(fontSize);
        return layer;
    }

    public ObjectProperty<Color> leadColorProperty() {
        return leadColor;
    }

    public ObjectProperty<ELineWidth> lineWidthProperty() {
        return lineWidth;
    }

    /** Font size of the lead names in millimetres. */
    public DoubleProperty fontSizeProperty() {
        return fontSize;
    }
}

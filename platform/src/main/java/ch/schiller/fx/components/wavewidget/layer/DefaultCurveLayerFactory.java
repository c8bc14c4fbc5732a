/*
 * Builds one curve layer per lead through a supplied constructor and binds the layer's colour,
 * line width, font size and iso-electric flag to the factory's properties, so later changes reach
 * every layer. It copies the title alignments and the lead-name flag once, and hangs on each layer
 * a marker layer that reads the factory's shared marker set. Because the title settings are copied
 * only in createLayer, their setters affect only layers created after the call.
 */
package ch.schiller.fx.components.wavewidget.layer;

import ch.schiller.commons.wave.ELineWidth;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.fx.components.canvas.EDepthOrder;

import java.util.Arrays;
import java.util.function.Function;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableSet;
import javafx.scene.paint.Color;

/**
 * Creates curve layers for recorded data, each with a marker layer. Colour, line width, font size,
 * iso-electric line and the displayed markers follow the factory also on layers already made; the
 * title alignments and the lead name apply to layers made afterwards.
 */
public class DefaultCurveLayerFactory<T extends ECGCurveLayer> implements ICurveLayerFactory<T> {

    /**
     * Makes the bare layer for a lead; createLayer then configures it, so the function need not
     * set any bindings.
     */
    private final Function<ISignal, T> creator;
    private final ObjectProperty<Color> leadColor = new SimpleObjectProperty<>(this, "leadColor", Color.BLACK);
    private final ObjectProperty<ELineWidth> leadLineWidth = new SimpleObjectProperty<>(this, "leadLineWidth", ELineWidth.Normal);
    private final DoubleProperty leadFontSize = new SimpleDoubleProperty(this, "leadFontSize", 3d);
    private final BooleanProperty showIsoelectricLine = new SimpleBooleanProperty(this, "showIsoelectricLine");
    /**
     * One set shared by every marker layer made here, so a change to it repaints all of them
     * through their listeners.
     */
    private final ObservableSet<EMarker> markers = FXCollections.observableSet();
    private EVerticalAlign titleVAlign = EVerticalAlign.TOP;
    private EHorizontalAlign titleHAlign = EHorizontalAlign.LEFT;
    private boolean showLeadName = true;

    public DefaultCurveLayerFactory(Function<ISignal, T> creator) {
        this.creator = creator;
    }

    /** A factory of plain curve layers for recorded (offline) data. */
    public static DefaultCurveLayerFactory<ECGCurveLayer> offlineFactory() {
        return new DefaultCurveLayerFactory<>(ECGCurveLayer::new);
    }

    @Override
    public T createLayer(ISignal lead) {
        T layer = creator.apply(lead);
        // These are one-way JavaFX binds: the layer's properties follow the factory's, and setting
        // them directly on the layer fails while they are bound.
        layer.leadColorProperty().bind(leadColor);
        layer.lineWidthProperty().bind(leadLineWidth);
        layer.fontSizeProperty().bind(leadFontSize);
        layer.showIsoelectricLineProperty().bind(showIsoelectricLine);
        // Plain copies, so later changes to these factory settings leave this layer as it is.
        layer.setTitleVAlign(titleVAlign);
        layer.setTitleHAlign(titleHAlign);
        layer.setShowLeadName(showLeadName);
        // The marker layer gets the set itself rather than a copy, which is how marker changes
        // reach layers already made; it sits at the markers depth.
        layer.addLayer(EDepthOrder.MARKERS.getLayerZ(), new MarkerLayer(markers));
        return layer;
    }

    /** Shows exactly these markers on the curves; earlier ones are dropped. */
    public void addMarkersToDisplay(EMarker... markersToDisplay) {
        // retainAll drops the markers not passed, then addAll adds the new ones. E.g. {A, B} with
        // (B, C) becomes {B, C}, and B stays without firing a change. With no arguments the set is
        // emptied.
        markers.retainAll(Arrays.asList(markersToDisplay));
        markers.addAll(Arrays.asList(markersToDisplay));
    }

    public ObjectProperty<Color> leadColorProperty() {
        return leadColor;
    }

    public ObjectProperty<ELineWidth> leadLineWidthProperty() {
        return leadLineWidth;
    }

    /** Font size of the lead names in millimetres. */
    public DoubleProperty leadFontSizeProperty() {
        return leadFontSize;
    }

    public void setShowIsoelectricLine(boolean show) {
        showIsoelectricLine.set(show);
    }

    public void setTitleVAlign(EVerticalAlign align) {
        this.titleVAlign = align;
    }

    public void setTitleHAlign(EHorizontalAlign align) {
        this.titleHAlign = align;
    }

    public void setShowLeadName(boolean showLeadName) {
        this.showLeadName = showLeadName;
    }
}

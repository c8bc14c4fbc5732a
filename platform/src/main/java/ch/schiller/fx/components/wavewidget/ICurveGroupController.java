/*
 * Feeds a curve group through one observable data property.
 */
package ch.schiller.fx.components.wavewidget;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import javafx.beans.property.ObjectProperty;

/** Feeds a curve group with data and decides which time of it is shown. */
public interface ICurveGroupController {

    /** The data shown; null shows none. */
    ObjectProperty<IImmutableSampleList2D> sampleDataProperty();

    /**
     * Reads the property's current value.
     */
    default IImmutableSampleList2D getSampleData() {
        return sampleDataProperty().get();
    }
}

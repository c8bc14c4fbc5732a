/*
 * Holds the latest SA-ECG result as six JavaFX read-only properties that screens can bind to.
 * update packs all six assignments into one runnable and queues it with Platform.runLater. The
 * runnables run in the order they were posted, so results never overtake one another. If the
 * toolkit is not running, runLater throws IllegalStateException and the assignments run at once on
 * the calling thread. A listener on one property fires while the later properties still hold the
 * previous result.
 */
package ch.schiller.ecg.dataprocessor.saecg;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MeasurementUtils;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;

/**
 * The running result of an SA-ECG acquisition: the SA-ECG library publishes it after each beat, the
 * screens observe it. The properties change on the JavaFX thread, in the order the results were
 * published (or at once while the JavaFX toolkit is not running).
 */
public final class SaEcgAcquireModel {

    /**
     * These initial values match what clear publishes.
     */
    private final ReadOnlyObjectWrapper<ESaMasterlead> masterlead = new ReadOnlyObjectWrapper<>(ESaMasterlead.Saecg_Lead_Undef);
    private final ReadOnlyObjectWrapper<ESaPolarity> polarity = new ReadOnlyObjectWrapper<>(ESaPolarity.Saecg_Polarity_Undef);
    private final ReadOnlyObjectWrapper<IImmutableSampleList2D> reference = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<IImmutableSampleList2D> average = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<IImmutableSampleList2D> filtered = new ReadOnlyObjectWrapper<>();
    private final ReadOnlyObjectWrapper<IImmutableMeasurementSet> measurements = new ReadOnlyObjectWrapper<>(MeasurementUtils.EMPTY_SET);

    /** The lead (X, Y or Z) the beats are aligned to. */
    public ReadOnlyObjectProperty<ESaMasterlead> masterleadProperty() {
        // Callers only get the read-only view; writes go through update.
        return masterlead.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<ESaPolarity> polarityProperty() {
        return polarity.getReadOnlyProperty();
    }

    /** The template beat (X, Y, Z) the other beats are compared with. */
    public ReadOnlyObjectProperty<IImmutableSampleList2D> referenceProperty() {
        return reference.getReadOnlyProperty();
    }

    /** The average of the accepted beats (X, Y, Z) with its QRS onset and offset. */
    public ReadOnlyObjectProperty<IImmutableSampleList2D> averageProperty() {
        return average.getReadOnlyProperty();
    }

    /** The filtered average (X, Y, Z) and its vector magnitude with the filtered QRS onset and offset. */
    public ReadOnlyObjectProperty<IImmutableSampleList2D> filteredProperty() {
        return filtered.getReadOnlyProperty();
    }

    public ReadOnlyObjectProperty<IImmutableMeasurementSet> measurementsProperty() {
        return measurements.getReadOnlyProperty();
    }

    /** Publishes a result; from any thread. */
    public void update(ESaMasterlead masterlead, ESaPolarity polarity, IImmutableSampleList2D reference,
                       IImmutableSampleList2D average, IImmutableSampleList2D filtered, IImmutableMeasurementSet measurements) {
        // All six values are captured at call time and set in this fixed order, masterlead first
        // and measurements last.
        Runnable set = () -> {
            this.masterlead.set(masterlead);
            this.polarity.set(polarity);
            this.reference.set(reference);
            this.average.set(average);
            this.filtered.set(filtered);
            this.measurements.set(measurements);
        };
        try {
            // Values posted from several threads reach the properties on the JavaFX thread, one
            // result at a time.
            Platform.runLater(set);
        } catch (IllegalStateException toolkitNotRunning) {
            // Without the toolkit, the properties change on the caller's thread, with no hand-off.
            set.run();
        }
    }

    /** Publishes the empty result of a recording that has no beat yet. */
    public void clear() {
        // The three wave lists become null, so observers must handle a missing reference, average
        // and filtered beat.
        update(ESaMasterlead.Saecg_Lead_Undef, ESaPolarity.Saecg_Polarity_Undef, null, null, null, MeasurementUtils.EMPTY_SET);
    }
}

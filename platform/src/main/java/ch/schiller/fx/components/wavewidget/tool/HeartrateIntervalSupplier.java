/*
 * Reads the HR measurement from the current set, converts it to plain beats per minute, and turns
 * that into the length of one beat in milliseconds.
 */
package ch.schiller.fx.components.wavewidget.tool;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.function.Supplier;

import javafx.beans.value.ObservableValue;

/** Supplies the RR interval in milliseconds from the heart rate of the measurements, or null. */
public class HeartrateIntervalSupplier implements Supplier<Integer> {

    private final ObservableValue<IImmutableMeasurementSet> measurements;

    public HeartrateIntervalSupplier(ObservableValue<IImmutableMeasurementSet> measurements) {
        this.measurements = measurements;
    }

    @Override
    public Integer get() {
        IImmutableMeasurementSet set = measurements.getValue();
        Measurement hr = set == null ? null : set.get(ENumericSignal.HR);
        if (hr == null) {
            return null;
        }
        double bpm = hr.getFactor().convertToResolution(EResolution.NONE, (double) hr.getValue());
        // Divides 60000 ms by the rate: 75 bpm gives 800 ms. A rate of zero or below yields null
        // instead of being divided by.
        return bpm > 0 ? (int) Math.round(60_000d / bpm) : null;
    }
}

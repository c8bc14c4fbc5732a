/*
 * Immutable pair of a starting load value and its rate of change per second, held as plain data
 * and not checked.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;

public final class LoadValueInfo {
    private final LoadValue initialValue;
    private final double deltaPerSecond;

    public LoadValueInfo(LoadValue initialValue, double deltaPerSecond) {
        this.initialValue = initialValue;
        this.deltaPerSecond = deltaPerSecond;
    }

    public LoadValue getInitialValue() {
        return initialValue;
    }

    public double getDeltaPerSecond() {
        return deltaPerSecond;
    }
}

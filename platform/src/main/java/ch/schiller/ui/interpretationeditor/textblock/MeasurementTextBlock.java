/*
 * Turns one measured value into inserted text made of the signal's display name and the integer
 * value. Equality and hashing use the signal and the value together.
 */
package ch.schiller.ui.interpretationeditor.textblock;

import ch.schiller.ecg.data.ISignal;

import java.util.Objects;

/** A measured value as text: the signal's name and the value, for example {@code QRS 98}. */
public class MeasurementTextBlock implements ITextBlock {

    private final ISignal signal;
    private final int value;

    public MeasurementTextBlock(ISignal signal, int value) {
        this.signal = signal;
        this.value = value;
    }

    @Override
    public String getText() {
        // The text is built again on each call from the signal's current display name. A signal
        // shown as "QRS" with value 98 gives "QRS 98".
        return signal.getDisplayName() + " " + value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MeasurementTextBlock other && value == other.value && Objects.equals(signal, other.signal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signal, value);
    }

    @Override
    public String toString() {
        return getText();
    }
}

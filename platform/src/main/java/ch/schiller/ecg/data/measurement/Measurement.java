/*
 * Holds one measured value of a signal as an integer at a resolution, and converts it to other
 * resolutions through BigDecimal so that no binary rounding error comes in before the final
 * rounding. Equality needs the same signal, resolution and value.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Objects;

/**
 * One measured value of a signal: an integer at a decimal resolution of the signal's base unit,
 * for example QT 412 at {@link EResolution#MILLI} is 0.412 s. Immutable.
 */
public final class Measurement implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ISignal signal;
    private final EResolution factor;
    private final int value;

    public Measurement(ISignal signal, EResolution factor, int value) {
        this.signal = Objects.requireNonNull(signal, "signal");
        this.factor = Objects.requireNonNull(factor, "factor");
        this.value = value;
    }

    public ISignal getSignal() {
        return signal;
    }

    /**
     * The lead of a lead measurement (R amplitude in V2 gives V2), otherwise
     * {@link ISignal#UNDEFINED}.
     */
    public ISignal getSignalGroup() {
        return signal instanceof ELeadMeasurement.LeadSignal ? ((ELeadMeasurement.LeadSignal) signal).getLead() : ISignal.UNDEFINED;
    }

    /** The resolution of {@link #getValue()}. */
    public EResolution getFactor() {
        return factor;
    }

    public int getValue() {
        return value;
    }

    /** The same measurement at another resolution, rounded half up (away from zero). */
    public Measurement convert(EResolution resolution) {
        if (resolution == factor) {
            // The same resolution returns this instance; as a measurement is immutable, no copy is
            // needed.
            return this;
        }
        // Rounded to a whole number half up, away from zero: 1500 at MILLI becomes 2 at NONE and
        // -1500 becomes -2. intValueExact throws ArithmeticException if the result leaves the int
        // range.
        int converted = factor.convertToResolution(resolution, BigDecimal.valueOf(value))
                .setScale(0, RoundingMode.HALF_UP).intValueExact();
        return new Measurement(signal, resolution, converted);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Measurement)) {
            return false;
        }
        Measurement other = (Measurement) o;
        // The factor must match, so 1000 at MILLI and 1 at NONE are not equal, although they are
        // the same amount.
        return value == other.value && factor == other.factor && signal.equals(other.signal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signal, factor, value);
    }

    @Override
    public String toString() {
        // Shows the value in base units as a double after the signal name, for example 412 at
        // MILLI as 0.412.
        return signal.getName() + "=" + factor.convertToResolution(EResolution.NONE, (double) value);
    }
}

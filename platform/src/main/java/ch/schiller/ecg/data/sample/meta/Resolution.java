/*
 * Interns resolutions in a static cache keyed by mantissa and exponent name, so create, the
 * constants and deserialization all hand out one instance per pair. Conversion scales a step count
 * by this mantissa and passes it to the exponent's convertToResolution for the target exponent.
 * The result is then divided by the target mantissa.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.EResolution;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The value of one sample step: mantissa times the exponent's power of ten of the base unit, for
 * example mantissa 5 at {@link EResolution#MICRO} is 5 µV per step. Instances are shared, so equal
 * resolutions are the same object and may be compared with ==.
 */
public final class Resolution implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This must stay declared above the constants below, because their initializers call create.
     * Static fields initialize in source order, so CACHE would otherwise still be null.
     */
    private static final Map<String, Resolution> CACHE = new ConcurrentHashMap<>();

    public static final Resolution ONE = create(1, EResolution.NONE);
    public static final Resolution ONE_MILLI = create(1, EResolution.MILLI);
    public static final Resolution ONE_MICRO = create(1, EResolution.MICRO);

    private final int mantissa;
    private final EResolution exponent;

    private Resolution(int mantissa, EResolution exponent) {
        this.mantissa = mantissa;
        this.exponent = exponent;
    }

    /** The shared resolution of mantissa times the exponent's power of ten. */
    public static Resolution create(int mantissa, EResolution exponent) {
        // Zero and negative mantissas are rejected, so the division in the conversion never
        // divides by zero.
        if (mantissa <= 0) {
            throw new IllegalArgumentException("Mantissa must be positive: " + mantissa);
        }
        // computeIfAbsent makes concurrent calls with equal arguments return the same instance,
        // which is what keeps == comparisons valid.
        return CACHE.computeIfAbsent(mantissa + "e" + exponent.name(), key -> new Resolution(mantissa, exponent));
    }

    public int getMantissa() {
        return mantissa;
    }

    public EResolution getExponent() {
        return exponent;
    }

    /** Converts a value counted in steps of this resolution into steps of the target. */
    public double convertDoubleToResolution(double value, Resolution target) {
        // The shortcut relies on interning: equal resolutions are the same object.
        if (target == this) {
            return value;
        }
        return exponent.convertToResolution(target.exponent, value * mantissa) / target.mantissa;
    }

    /** As {@link #convertDoubleToResolution}, rounded half away from zero. */
    public int convertIntToResolution(int value, Resolution target) {
        double converted = convertDoubleToResolution(value, target);
        // Rounding the magnitude and restoring the sign rounds halves away from zero.
        // Math.round(2.5) is 3, so -2.5 becomes -3 rather than the -2 that Math.round(-2.5) would
        // give.
        return (int) (Math.signum(converted) * Math.round(Math.abs(converted)));
    }

    /**
     * Returns the interned instance in place of the freshly deserialized copy, so == still holds
     * after serialization.
     */
    private Object readResolve() {
        return create(mantissa, exponent);
    }

    @Override
    public String toString() {
        return mantissa + "e" + exponent.orderOfMagnitudeAsInt();
    }
}

/*
 * Lists decimal resolutions by exponent and converts values between them.
 */
package ch.schiller.ecg.data;

import java.math.BigDecimal;

/**
 * Decimal resolution of an integer value: the value times 10 to the power of the exponent gives the
 * value in the base unit (for example 1234 at {@link #MILLI} is 1.234).
 */
public enum EResolution {
    HECTO(2),
    NONE(0),
    DECI(-1),
    CENTI(-2),
    MILLI(-3),
    HUNDRED_MICRO(-4),
    MICRO(-6);

    private final int exponent;

    EResolution(int exponent) {
        this.exponent = exponent;
    }

    /** The power of ten of this resolution, for example -3 for {@link #MILLI}. */
    public int orderOfMagnitudeAsInt() {
        return exponent;
    }

    /** Converts a value given at this resolution to the target resolution. */
    public double convertToResolution(EResolution target, double value) {
        // MILLI to NONE gives a shift of -3, so 1234 becomes 1234 / 1000 = 1.234, while HECTO to
        // NONE multiplies by 100. Dividing by an exact power of ten rounds only once, whereas
        // multiplying by an inexact 0.001 could add error.
        int shift = exponent - target.exponent;
        return shift >= 0 ? value * Math.pow(10, shift) : value / Math.pow(10, -shift);
    }

    /** Converts a value given at this resolution to the target resolution, without loss. */
    public BigDecimal convertToResolution(EResolution target, BigDecimal value) {
        // scaleByPowerOfTen only moves the decimal point, so 1234 from MILLI to MICRO equals
        // 1234000 exactly.
        return value.scaleByPowerOfTen(exponent - target.exponent);
    }
}

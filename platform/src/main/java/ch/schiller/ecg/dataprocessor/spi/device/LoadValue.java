/*
 * Immutable value paired with a unit, passed between protocols and ergometers. The unit is
 * required; the value may be any double.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.util.Objects;

/** An immutable ergometer value with its unit, e.g. 4.5 km/h or 100 W. */
public final class LoadValue {

    private final double value;
    private final ELoadUnit unit;

    public LoadValue(double value, ELoadUnit unit) {
        this.value = value;
        this.unit = Objects.requireNonNull(unit, "unit");
    }

    public double getValue() {
        return value;
    }

    public ELoadUnit getUnit() {
        return unit;
    }

    /**
     * Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, which matches the boxed
     * Double hash that Objects.hash uses. Values in different units, such as 100 WATT and 100
     * PERCENT, never compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LoadValue && Double.compare(value, ((LoadValue) o).value) == 0
                && unit == ((LoadValue) o).unit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, unit);
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}

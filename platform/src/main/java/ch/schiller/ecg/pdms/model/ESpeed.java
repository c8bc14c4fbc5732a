/*
 * Converts treadmill speeds between units by way of km/h, with each unit's size in km/h held as an
 * exact decimal.
 */
package ch.schiller.ecg.pdms.model;

import java.math.BigDecimal;
import java.math.MathContext;

/** Display units of a treadmill speed. */
public enum ESpeed {
    kmh(BigDecimal.ONE),
    mph(new BigDecimal("1.609344"));

    private final BigDecimal kmhPerUnit;

    ESpeed(BigDecimal kmhPerUnit) {
        this.kmhPerUnit = kmhPerUnit;
    }

    /** Converts a speed given in this unit to the target unit. */
    public BigDecimal convertToSpeedUnit(ESpeed target, BigDecimal speed) {
        // When the unit is the same, the argument itself comes back, unrounded.
        if (target == this) {
            return speed;
        }
        // 10 mph gives 10 x 1.609344 / 1 = 16.09344 km/h; DECIMAL64 rounds to 16 digits, which
        // matters because 10 km/h in mph never ends.
        return speed.multiply(kmhPerUnit).divide(target.kmhPerUnit, MathContext.DECIMAL64);
    }
}

/*
 * Builds the per-step load description used for bike exercise steps: a map with one entry keyed by
 * load value type, holding the load value and its gradient. The constant-load variant delegates to
 * the gradient variant with a zero gradient, which checks the unit and picks the key from it.
 */
package ch.schiller.recording.exercise.acquire.protocols.bike;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.recording.exercise.acquire.LoadValueInfo;

import java.util.EnumMap;
import java.util.Map;

/** Utility class for Bike specific exercise step information creation. */
public final class BikeStepInfo {

  private BikeStepInfo() {
  }

  /** Create step information with constant load for a step. */
  public static Map<ELoadValueType, LoadValueInfo> create(final double watt,
      final ELoadUnit loadUnit) {
    // A gradient of 0 marks the load as constant over the step.
    return create(watt, 0, loadUnit);
  }

  /** Create load exercise step information for bike with gradient. */
  public static Map<ELoadValueType, LoadValueInfo> create(final double watt,
      final double dWatt,
      final ELoadUnit loadUnit) {
    // Any unit other than watt or watt per kilogram is rejected before a map is built, so a
    // returned map always holds exactly one entry.
    if (loadUnit != ELoadUnit.WATT && loadUnit != ELoadUnit.WATT_PER_KILOGRAMM) {
      throw new IllegalStateException("Bike steps only support watt or watt per kilogramm");
    }

    Map<ELoadValueType, LoadValueInfo> info = new EnumMap<>(ELoadValueType.class);
    info.put(getLoadValueType(loadUnit),
            new LoadValueInfo(new LoadValue(watt, loadUnit), dWatt));

    return info;
  }

  /**
   * Watt per kilogram maps to its own key; because of the unit check above, WATT is the only other
   * unit that reaches here, so the else branch yields WATT.
   */
  private static ELoadValueType getLoadValueType(final ELoadUnit gradientUnit) {
    if (gradientUnit == ELoadUnit.WATT_PER_KILOGRAMM) {
      return ELoadValueType.WATT_PER_KILOGRAMM;
    } else {
      return ELoadValueType.WATT;
    }
  }
}

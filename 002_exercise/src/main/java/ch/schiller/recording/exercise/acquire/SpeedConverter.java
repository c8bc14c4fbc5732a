/*
 * Formats a speed reading for display in the unit currently held by the given setting property,
 * one decimal place, or "--" when there is no reading.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.util.StringConverter;

/**
 * A simple String Converter for the speed display.
 */
public class SpeedConverter extends StringConverter<LoadValue> {

	/**
	 * At least one integer digit and one decimal, so 0.45 prints as "0.4" or "0.5" depending on
	 * DecimalFormat's default half-even rounding.
	 */
	private final DecimalFormat decimalFormat = new DecimalFormat("#0.0");

	private final ReadOnlyObjectProperty<ESpeed> speedSetting;

	public SpeedConverter(ReadOnlyObjectProperty<ESpeed> speedSetting) {
		this.speedSetting = speedSetting;
	}

	@Override
	public LoadValue fromString(String string) {
		// Display only; parsing user text back into a speed is not offered.
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString(LoadValue speed) {
		if (speed != null) {
			// The unit setting is read on each call, so a unit change shows on the next
			// formatting.
			return decimalFormat.format(convertToUnit(speed, speedSetting.get()));
		} else {
			return "--";
		}
	}

	/**
	 * The source unit selects which ESpeed does the conversion. Sources other than KMH and MPH
	 * throw IllegalStateException.
	 */
	public double convertToUnit(LoadValue speedInput, ESpeed targetUnit) {
		switch (speedInput.getUnit()) {
			case KMH:
				return ESpeed.kmh.convertToSpeedUnit(targetUnit, BigDecimal.valueOf(speedInput.getValue())).doubleValue();
			case MPH:
				return ESpeed.mph.convertToSpeedUnit(targetUnit, BigDecimal.valueOf(speedInput.getValue())).doubleValue();
			default:
				throw new IllegalStateException(String.format("Converting %s to %s is not allowed", speedInput.getUnit(), targetUnit));
		}
	}
}

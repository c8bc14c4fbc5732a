package ch.schiller.recording.exercise.ui;

import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;

import java.text.DecimalFormat;

import javafx.util.StringConverter;

/**
 * This is the converter for an elevation load value, formatted with one decimal.
 */
public class ElevationConverter  extends StringConverter<LoadValue> {

    /**
     * The pattern always gives exactly one decimal and at least one integer digit, e.g. 3.456
     * gives "3.5" and 0.04 gives "0.0".
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("#0.0"); //$NON-NLS-1$

    @Override
    public LoadValue fromString(String string) {
        // Display-only converter; text is never parsed back.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString(LoadValue elevation) {
        if (elevation != null) {
            return decimalFormat.format(elevation.getValue());
        }
        // A null load value is shown as "--".
        return "--"; //$NON-NLS-1$
    }

}

/*
 * Collects one required whole-number saturation between 0 and 100; OK stays disabled while the
 * field is empty or invalid.
 */
package ch.schiller.fx.components.dialog;

import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;

import java.math.BigDecimal;

/** Asks for an oxygen saturation (SpO2) in percent. */
public class SpO2Dialog extends AbstractValueDialog {

    private final NumberTextField spo2 = numberField(0, 100, 0, true);

    public SpO2Dialog() {
        super("SpO2Dialog", ESchillerIcon.HEART, "SpO2Dialog");
        addRow("SpO2Dialog.SpO2", spo2);
        addButtons(spo2.validatedTextProperty().isNull());
    }

    /** The saturation in percent, or null while none is entered. */
    public Integer getSpO2() {
        BigDecimal value = value(spo2);
        return value == null ? null : value.intValue();
    }
}

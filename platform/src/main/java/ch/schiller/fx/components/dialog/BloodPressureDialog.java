/*
 * Collects a systolic and a diastolic pressure as two required whole-number fields, pre-filled
 * from a given measurement, and enables OK only for a complete pair in the right order.
 */
package ch.schiller.fx.components.dialog;

import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;

import java.math.BigDecimal;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Asks for a blood pressure, systolic above diastolic, both in mmHg. Given an existing measurement it starts with
 * its values; when it may be deleted, a Delete button (button data {@code OTHER}) is offered.
 */
public class BloodPressureDialog extends AbstractValueDialog {

    private final NumberTextField systolic = numberField(20, 300, 0, true);
    private final NumberTextField diastolic = numberField(10, 250, 0, true);

    public BloodPressureDialog(NIBPEvent event, boolean deletable) {
        super("BloodPressureDialog", ESchillerIcon.BLOOD_PRESSURE, "BloodPressureDialog");
        // Each value is pre-filled separately, so a measurement with only one value set fills only
        // that field.
        if (event != null && event.getSystolic() != NIBPEvent.NO_VALUE) {
            systolic.setText(String.valueOf(event.getSystolic()));
        }
        if (event != null && event.getDiastolic() != NIBPEvent.NO_VALUE) {
            diastolic.setText(String.valueOf(event.getDiastolic()));
        }
        addRow("BloodPressureDialog.Systolic", systolic);
        addRow("BloodPressureDialog.Diastolic", diastolic);
        // Callers tell the Delete button apart by its button data OTHER, which also gives it the
        // id OTHERButton.
        ButtonType[] delete = deletable
                ? new ButtonType[] {new ButtonType(translate("Dialog.Delete"), ButtonBar.ButtonData.OTHER)}
                : new ButtonType[0];
        // Recomputed whenever either validated text changes; 120 over 80 enables OK, while 80 over
        // 80 or a missing value keeps it disabled.
        addButtons(Bindings.createBooleanBinding(() -> {
            BigDecimal sys = value(systolic);
            BigDecimal dia = value(diastolic);
            return sys == null || dia == null || sys.compareTo(dia) <= 0;
        }, systolic.validatedTextProperty(), diastolic.validatedTextProperty()), delete);
    }

    /** The systolic pressure in mmHg, or -1 while none is entered. */
    public int getSystolicBP() {
        BigDecimal value = value(systolic);
        // intValue truncates, but the fields allow no fractions, so the entered whole number comes
        // back unchanged.
        return value == null ? NIBPEvent.NO_VALUE : value.intValue();
    }

    /** The diastolic pressure in mmHg, or -1 while none is entered. */
    public int getDiastolicBP() {
        BigDecimal value = value(diastolic);
        return value == null ? NIBPEvent.NO_VALUE : value.intValue();
    }
}

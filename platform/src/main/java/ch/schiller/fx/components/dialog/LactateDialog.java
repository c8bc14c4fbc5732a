/*
 * Collects an optional lactate value with one decimal and a remark in a length-limited field,
 * pre-filled from a given sample. The caller reads the value in tenths through getLactate and the
 * trimmed remark through getDescription.
 */
package ch.schiller.fx.components.dialog;

import ch.schiller.ecg.pdms.model.event.LactateEvent;
import ch.schiller.fx.components.LengthLimitedTextField;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.icon.ESchillerIcon;

import java.math.BigDecimal;
import java.text.NumberFormat;

import javafx.beans.binding.Bindings;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

/**
 * Asks for a blood lactate value (mmol/l, one decimal) and a remark. In edit mode it also offers Next (button
 * data {@code NEXT_FORWARD}: keep the values and go to the next sample) and Delete ({@code OTHER}). A blank value
 * means the sample's value is not known yet.
 */
public class LactateDialog extends AbstractValueDialog {

    private final NumberTextField lactate = numberField(0, 30, 1, false);
    private final LengthLimitedTextField description = new LengthLimitedTextField(80);

    public LactateDialog(boolean editMode, LactateEvent event) {
        super("LactateDialog", ESchillerIcon.BLOOD_DROP, "LactateDialog");
        // A negative stored measurement means no value, so the field stays empty.
        if (event != null && event.getLactateMeasurement() >= 0) {
            NumberFormat format = NumberFormat.getNumberInstance();
            // Grouping is off so the text carries no thousands separators; the decimal separator
            // follows the default locale.
            format.setGroupingUsed(false);
            lactate.setText(format.format(event.getConvertedLactateMeasurement()));
        }
        if (event != null) {
            description.setText(event.getDescription());
        }
        description.setId("LactateDescriptionField");
        addRow("LactateDialog.Lactate", lactate);
        addRow("LactateDialog.Description", description);
        ButtonType[] more = editMode ? new ButtonType[] {
            new ButtonType(translate("Dialog.Next"), ButtonBar.ButtonData.NEXT_FORWARD),
            new ButtonType(translate("Dialog.Delete"), ButtonBar.ButtonData.OTHER)} : new ButtonType[0];
        // The field is optional, so a blank text leaves OK enabled, and only a non-blank text
        // without a validated value disables it. The raw text is a dependency as well, because the
        // blank check reads it.
        addButtons(Bindings.createBooleanBinding(() -> lactate.getText() != null && !lactate.getText().isBlank()
                && lactate.validatedTextProperty().get() == null, lactate.textProperty(),
                lactate.validatedTextProperty()), more);
    }

    /** The value in tenths of mmol/l, or -1 while none is entered. */
    public short getLactate() {
        BigDecimal value = value(lactate);
        // Moving the point one place to the right turns 2.5 into 25 tenths; with one fraction
        // digit and an upper limit of 30, the result fits in a short.
        return value == null ? -1 : value.movePointRight(1).shortValue();
    }

    /** The remark, or null when there is none. */
    public String getDescription() {
        String text = description.getText();
        return text == null || text.isBlank() ? null : text.trim();
    }
}

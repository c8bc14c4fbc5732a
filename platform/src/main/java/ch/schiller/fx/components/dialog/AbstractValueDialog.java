/*
 * Base for small input dialogs. A subclass builds its fields with numberField, usually as field
 * initializers, adds them with addRow in display order, and ends with addButtons, which binds OK
 * to the subclass's invalid condition. All number fields register with one shared validation
 * support, and value turns a field's validated text into a number for the subclass's getters.
 */
package ch.schiller.fx.components.dialog;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.NumberTextField;
import ch.schiller.fx.components.NumberValidator;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.ui.FTDialog;

import java.math.BigDecimal;

import javafx.application.Platform;
import javafx.beans.binding.BooleanExpression;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import org.controlsfx.validation.ValidationSupport;
import org.controlsfx.validation.decoration.StyleClassValidationDecoration;

/** A dialog that asks for a few values, one row each; OK stays disabled until the values are valid. */
abstract class AbstractValueDialog extends FTDialog {

    /**
     * This field is set before any subclass field initializer runs, so fields that a subclass
     * creates with numberField can register with it.
     */
    protected final ValidationSupport validationSupport = new ValidationSupport();
    private final GridPane grid = new GridPane();

    AbstractValueDialog(String key, ESchillerIcon icon, String id) {
        super(translate(key + ".Title"), SchillerIconViewFactory.createGlyph(icon), id);
        grid.getStyleClass().add("gridpane");
        // invalid fields get a style class rather than the default graphic decoration's icons
        validationSupport.setValidationDecorator(new StyleClassValidationDecoration());
        getDialogPane().setContent(grid);
    }

    /** A whole-number field for a value within the limits, focused when it is the first row. */
    protected NumberTextField numberField(int lower, int upper, int fractions, boolean required) {
        // The length passed is the digit count of the upper limit, plus one, plus the fraction
        // digits; for 0 to 30 with one fraction that is 2 + 1 + 1 = 4.
        NumberTextField field = new NumberTextField(validationSupport, String.valueOf(upper).length() + 1 + fractions,
                new NumberValidator(required));
        field.setLowerLimit(BigDecimal.valueOf(lower));
        field.setUpperLimit(BigDecimal.valueOf(upper));
        field.setMaxFractionsAllowed(fractions);
        field.getStyleClass().add("input-field");
        return field;
    }

    protected void addRow(String key, Node field) {
        Label label = new Label(translate(key));
        label.getStyleClass().add("input-label");
        label.setLabelFor(field);
        // Only the first row registers the focus handler, and runLater defers the focus request
        // until the shown event has been handled.
        if (grid.getChildren().isEmpty()) {
            setOnShown(e -> Platform.runLater(field::requestFocus));
        }
        // Each row adds two children, so half the child count is the next row index; the third row
        // finds four children and goes to row 2.
        grid.addRow(grid.getChildren().size() / 2, label, field);
    }

    /** Adds OK (disabled while {@code invalid} holds) and Cancel, and the given further buttons. */
    protected void addButtons(BooleanExpression invalid, ButtonType... more) {
        addButton(new ButtonType(translate("Dialog.Ok"), ButtonBar.ButtonData.OK_DONE), "OkButton")
                .disableProperty().bind(invalid);
        for (ButtonType type : more) {
            // The id comes from the button data name, for example OTHERButton or
            // NEXT_FORWARDButton.
            addButton(type, type.getButtonData().name() + "Button");
        }
        addButton(new ButtonType(translate("Dialog.Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE), "CancelButton");
    }

    /** The value of a field's valid text, or null. */
    protected static BigDecimal value(NumberTextField field) {
        String text = field.validatedTextProperty().get();
        return text == null ? null : NumberValidator.parse(text);
    }

    protected static String translate(String key) {
        return I18N.translate(AbstractValueDialog.class, key);
    }
}

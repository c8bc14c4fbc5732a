/*
 * Limits a text field's length with a formatter that trims the inserted text of each edit instead
 * of refusing it.
 */
package ch.schiller.fx.components;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/** A text field that takes no more than the given number of characters; longer pasted text is cut. */
public class LengthLimitedTextField extends TextField {

    public LengthLimitedTextField(int maxLength) {
        setTextFormatter(new TextFormatter<String>(change -> {
            // With maxLength 5, pasting defg into abc gives 7 characters and an overflow of 2, so
            // only de is inserted; a change whose excess is longer than its inserted text is
            // rejected whole.
            int overflow = change.getControlNewText().length() - maxLength;
            if (overflow > 0) {
                String added = change.getText();
                if (overflow > added.length()) {
                    return null;
                }
                change.setText(added.substring(0, added.length() - overflow));
            }
            return change;
        }));
    }
}

/*
 * Edits text through a formatter that rebuilds the whole text from the mask on every content
 * change. Each change is replayed onto a char array: the replaced range loses its typed
 * characters, then the inserted characters are placed slot by slot, and the result replaces the
 * full text with the caret after the last placed character.
 */
package ch.schiller.fx.components;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that follows an input mask: {@code 9} takes a digit, {@code A} a letter, {@code *} any
 * character; every other mask character is fixed text. Once typed into, the text has the length of the mask,
 * with the place-holder at the positions not filled yet. Deleting puts the place-holder back; an empty text
 * stays allowed.
 */
public class MaskTextField extends TextField {

    private final StringProperty inputMask = new SimpleStringProperty(this, "inputMask");
    private char placeHolder = '_';

    public MaskTextField() {
        setTextFormatter(new TextFormatter<String>(this::filter));
    }

    public StringProperty inputMaskProperty() {
        return inputMask;
    }

    public void setPlaceHolder(char placeHolder) {
        this.placeHolder = placeHolder;
    }

    private TextFormatter.Change filter(TextFormatter.Change change) {
        String mask = inputMask.get();
        // No mask, a selection-only change, or a change that leaves the text empty is passed
        // through unchanged, which keeps clearing the field possible.
        if (mask == null || mask.isEmpty() || !change.isContentChange() || change.getControlNewText().isEmpty()) {
            return change;
        }
        String old = change.getControlText();
        // Only a text exactly as long as the mask is edited in place; any other text, such as that
        // of an empty field at its first keystroke, is dropped, and the typed characters go into a
        // blank mask from its first slot.
        boolean masked = old.length() == mask.length();
        char[] chars = masked ? old.toCharArray() : blank(mask);
        int start = masked ? change.getRangeStart() : 0;
        for (int i = start; i < (masked ? change.getRangeEnd() : 0); i++) {
            if (isSlot(mask.charAt(i))) {
                chars[i] = placeHolder;
            }
        }
        int position = start;
        for (char c : change.getText().toCharArray()) {
            // A fixed mask character is skipped unless the typed character equals it, so with mask
            // 99/99 and text 12/__, typing 3 at the slash fills position 3 (12/3_), while typing
            // the slash itself just moves past it.
            while (position < mask.length() && !isSlot(mask.charAt(position)) && c != mask.charAt(position)) {
                position++;
            }
            // Characters beyond the end of the mask are dropped.
            if (position >= mask.length()) {
                break;
            }
            if (isSlot(mask.charAt(position))) {
                if (!accepts(mask.charAt(position), c)) {
                    // One unacceptable character, such as a letter for a 9 slot, rejects the whole
                    // change.
                    return null;
                }
                chars[position] = c;
            }
            position++;
        }
        change.setRange(0, old.length());
        change.setText(new String(chars));
        change.selectRange(position, position);
        return change;
    }

    private char[] blank(String mask) {
        char[] chars = mask.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (isSlot(chars[i])) {
                chars[i] = placeHolder;
            }
        }
        return chars;
    }

    private static boolean isSlot(char maskChar) {
        return maskChar == '9' || maskChar == 'A' || maskChar == '*';
    }

    private static boolean accepts(char maskChar, char c) {
        return switch (maskChar) {
            case '9' -> Character.isDigit(c);
            case 'A' -> Character.isLetter(c);
            default -> true;
        };
    }
}

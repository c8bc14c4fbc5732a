/*
 * Represents a user-defined statement that has only text and no reference, so documents keep it as
 * plain text. Equality and hashing both use that text.
 */
package ch.schiller.ui.interpretationeditor.textblock;

/** A statement the user defined in the settings: only its text. */
public class CustomAcronymTextBlock implements ITextBlock {

    private final String text;

    public CustomAcronymTextBlock(String text) {
        // Null becomes empty, so equals and hashCode below never meet a null text.
        this.text = text == null ? "" : text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomAcronymTextBlock other && text.equals(other.text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Marks a spot in a document where a placeholder support later writes a recording value. The block
 * is created either from an IPlaceholder, with the display name put in brackets, or read back from
 * a stored document as an id and its shown text. Identity rests on the id alone.
 */
package ch.schiller.ui.interpretationeditor.textblock;

/**
 * A placeholder in a document, shown as its name in brackets (for example {@code [Heart rate]}) until a
 * placeholder support replaces it by the value.
 */
public class PlaceholderTextBlock implements ITextBlock {

    private final String id;
    private final String text;

    public PlaceholderTextBlock(IPlaceholder placeholder) {
        // The shown text is the display name in square brackets. A placeholder named "Heart rate"
        // shows as "[Heart rate]".
        this(placeholder.getId(), "[" + placeholder.getDisplayName() + "]");
    }

    /** A placeholder read back from a document: its id and the text it showed. */
    public PlaceholderTextBlock(String id, String text) {
        this.id = id;
        this.text = text;
    }

    /** The id of the placeholder (see {@link IPlaceholder#getId()}). */
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts, so the same placeholder with different shown text is equal. The id
        // must not be null, or equals and hashCode throw.
        return o instanceof PlaceholderTextBlock other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}

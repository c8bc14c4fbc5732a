/*
 * Represents one statement from an acronym provider, keyed by the provider's domain id and the
 * statement's numeric id. Its text is what the editor inserts. Its TextBlockRef (domain, id) is
 * what a stored document keeps, so that the block can be found again.
 */
package ch.schiller.ui.interpretationeditor.textblock;

import ch.schiller.ecg.pdms.model.TextBlockRef;

import java.util.Objects;

/** A statement of an acronym provider: the domain it comes from, its id there and its text. */
public class AcronymTextBlock implements ITextBlock {

    private final String domainId;
    private final int id;
    private final String text;

    public AcronymTextBlock(String domainId, int id, String text) {
        this.domainId = domainId;
        this.id = id;
        // A null text becomes empty, so getText and toString never return null.
        this.text = text == null ? "" : text;
    }

    public String getDomainId() {
        return domainId;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public TextBlockRef getTextBlockRef() {
        // Builds a new reference on every call from the same two key values.
        return new TextBlockRef(domainId, id);
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only the domain and the id and ignores the text. Two blocks for the same
        // statement in different languages are therefore equal and hash alike.
        return o instanceof AcronymTextBlock other && id == other.id && Objects.equals(domainId, other.domainId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainId, id);
    }

    @Override
    public String toString() {
        return text;
    }
}

/*
 * Immutable pair of a domain id and an acronym id. It equals and hashes on both, which lets the
 * LinkedHashSet in TextBlockDocument hold each pair only once.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A reference from a {@link TextBlockDocument} to a predefined text block (an acronym): the domain the acronym
 * belongs to (see {@link IAcronymProvider#getDomainId()}) and the acronym's id within it.
 */
public class TextBlockRef implements Serializable {
    private static final long serialVersionUID = 1L;

    private String domainId;
    private String acronymId;

    public TextBlockRef(String domainId, String acronymId) {
        this.domainId = domainId;
        this.acronymId = acronymId;
    }

    /**
     * Stores the number as a decimal string, so (d, 5) equals (d, "5"), but (d, "05") is a
     * different reference.
     */
    public TextBlockRef(String domainId, int acronymId) {
        this(domainId, String.valueOf(acronymId));
    }

    public String getDomainId() {
        return domainId;
    }

    public String getAcronymId() {
        return acronymId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TextBlockRef)) {
            return false;
        }
        TextBlockRef other = (TextBlockRef) obj;
        return Objects.equals(domainId, other.domainId) && Objects.equals(acronymId, other.acronymId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(domainId, acronymId);
    }

    /**
     * Gives "domain:acronym"; a missing part prints as "null".
     */
    @Override
    public String toString() {
        return domainId + ":" + acronymId;
    }
}

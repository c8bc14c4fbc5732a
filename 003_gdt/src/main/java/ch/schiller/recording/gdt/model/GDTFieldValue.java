/*
 * Holds one field's primary value plus any repeats added later, and joins them for reading.
 * Equality and hash code cover both the primary value and the ordered extras, so two instances are
 * equal only when the same values were added in the same order.
 */
package ch.schiller.recording.gdt.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class GDTFieldValue {
    private final String value;
    private final List<String> additionalValues;

    public GDTFieldValue(String value) {
        this.value = value;
        this.additionalValues = new ArrayList<>();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the live list, so changes made through it alter getFullValue, equals and hashCode of
     * this instance.
     */
    public List<String> getAdditionalValues() {
        return additionalValues;
    }

    public void addValue(String value) {
        this.additionalValues.add(value);
    }

    /**
     * Separates values with a single newline and adds none at the end, e.g. "x" with extras "y"
     * and "z" gives "x\ny\nz".
     */
    public String getFullValue() {
        StringBuilder valueBuilder = new StringBuilder(value);
        for (String additionalString : additionalValues) {
            valueBuilder.append('\n').append(additionalString);
        }

        return valueBuilder.toString();
    }

    /**
     * The hash depends on mutable content, so an instance used as a map key or set element must
     * not gain values afterwards.
     */
    @Override public int hashCode() {
        int hash = 3;
        hash = 89 * hash + Objects.hashCode(this.value);
        hash = 89 * hash + Objects.hashCode(this.additionalValues);
        return hash;
    }

    @Override public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GDTFieldValue other = (GDTFieldValue) obj;
        if (!Objects.equals(this.value, other.value)) {
            return false;
        }
        return Objects.equals(this.additionalValues, other.additionalValues);
    }
}

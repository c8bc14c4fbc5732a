/*
 * Collects fields keyed by label, where a label added repeatedly keeps all its values in arrival
 * order. Readers get the raw GDTFieldValue, or its values joined by newlines, with
 * getMandatoryString throwing GDTException when the label is absent.
 */
package ch.schiller.recording.gdt.model;

import ch.schiller.recording.gdt.exception.GDTException;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class GDTFieldSet {
    /**
     * EnumMap keeps keys in EGDTFieldLabel declaration order and rejects null keys.
     */
    private final Map<EGDTFieldLabel, GDTFieldValue>  gdtFields;

    public GDTFieldSet() {
        this.gdtFields = new EnumMap<>(EGDTFieldLabel.class);
    }

    /**
     * The first value for a label becomes its primary value and later ones are appended, e.g.
     * adding "a" then "b" under COMMENT makes getString return "a\nb".
     */
    public void addValue(EGDTFieldLabel fieldLabel, String value) {
        if (gdtFields.containsKey(fieldLabel)) {
            gdtFields.get(fieldLabel).addValue(value);
        } else {
            gdtFields.put(fieldLabel, new GDTFieldValue(value));
        }
    }

    @Nullable
    public GDTFieldValue getFieldValue(EGDTFieldLabel fieldLabel) {
        return gdtFields.get(fieldLabel);
    }

    /**
     * Absence means the label was never added; an added empty string still passes.
     */
    @Nonnull
    public String getMandatoryString(EGDTFieldLabel fieldLabel) {
        String value = getString(fieldLabel);
        if (value == null) {
            throw new GDTException("Missing mandatory field: " + fieldLabel.name());
        }
        return value;
    }

    @Nullable
    public String getString(EGDTFieldLabel fieldLabel) {
        GDTFieldValue gdtValue = gdtFields.get(fieldLabel);
        return gdtValue == null ? null : gdtValue.getFullValue();
    }
}

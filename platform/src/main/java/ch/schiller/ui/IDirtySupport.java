/*
 * Contract for models whose edits can be detected and undone, with the overall state exposed as an
 * observable boolean expression.
 */
package ch.schiller.ui;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.Property;

/** A model that tracks whether its values were edited since they were loaded, and can undo the edits. */
public interface IDirtySupport {

    /** True while any tracked value differs from the loaded one. */
    BooleanExpression dirtyBinding();

    /** True when the given property is tracked here and differs from its loaded value. */
    boolean isDirty(Property<?> property);

    /** Sets every tracked value back to its loaded value. */
    void revertChanges();

    /**
     * Reads the current value of dirtyBinding once; it does not follow later changes.
     */
    default boolean isDirty() {
        return dirtyBinding().get();
    }
}

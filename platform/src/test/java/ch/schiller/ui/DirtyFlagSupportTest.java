/*
 * Checks DirtyFlagSupport. include registers a property with its value at that moment as the clean
 * value and returns the same property, so the fields below are both tracked and usable. A property
 * is dirty while its value differs from its clean value, and the overall flag is set while any
 * property is dirty. revertChanges writes the clean values back, and reset makes the current
 * values clean.
 */
package ch.schiller.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;

import org.junit.jupiter.api.Test;

class DirtyFlagSupportTest {

    /**
     * JUnit creates a new instance for every test, so each test starts from "Muster", ["a"] and
     * "abc".
     */
    private final DirtyFlagSupport support = new DirtyFlagSupport();
    private final StringProperty name = support.include(new SimpleStringProperty("Muster"));
    private final ListProperty<String> items = support.include(
            new SimpleListProperty<>(FXCollections.observableArrayList("a")));
    /**
     * A case-insensitive equality that also treats two nulls as equal; it replaces the default
     * comparison for this property only.
     */
    private final StringProperty code = support.include(new SimpleStringProperty("abc"),
            (first, second) -> first == null ? second == null : first.equalsIgnoreCase(second));

    @Test
    void aPropertyIsDirtyWhileItDiffersFromItsCleanValue() {
        assertFalse(support.dirtyFlagProperty().get());
        name.set("Meier");
        assertTrue(support.dirtyFlagProperty().get());
        assertTrue(support.isPropertyDirty(name));
        assertFalse(support.isPropertyDirty(items));
        name.set("Muster");
        assertFalse(support.dirtyFlagProperty().get());
        // A property that was never included is reported clean.
        assertFalse(support.isPropertyDirty(new SimpleStringProperty()));
    }

    @Test
    void listsAreComparedByContentAndEqualityCanBeGiven() {
        items.add("b");
        assertTrue(support.isPropertyDirty(items));
        // Removing "b" restores the content ["a"], so the list counts as clean again although it
        // was changed twice.
        items.remove("b");
        assertFalse(support.dirtyFlagProperty().get());
        // "ABC" equals "abc" under the given equality, while "abd" does not.
        code.set("ABC");
        assertFalse(support.isPropertyDirty(code));
        code.set("abd");
        assertTrue(support.isPropertyDirty(code));
    }

    @Test
    void revertRestoresTheCleanValues() {
        name.set("Meier");
        items.setAll("x", "y");
        support.revertChanges();
        assertEquals("Muster", name.get());
        assertEquals(List.of("a"), items.get());
        assertFalse(support.dirtyFlagProperty().get());
    }

    @Test
    void resetTakesTheCurrentValuesAsClean() {
        name.set("Meier");
        items.add("b");
        support.reset();
        assertFalse(support.dirtyFlagProperty().get());
        // After reset, ["a", "b"] is the clean content, so removing "b" now makes the list dirty
        // and revert brings "b" back.
        items.remove("b");
        assertTrue(support.isPropertyDirty(items));
        support.revertChanges();
        assertEquals(List.of("a", "b"), items.get());
        assertEquals("Meier", name.get());
    }
}

/*
 * Defines the event table's columns, each identified by its constant name, with translated titles
 * and fixed sortability.
 */
package ch.schiller.ui.event;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.fx.components.configurabletable.IColumnDefinition;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

/** The columns of the {@link EventTable}. */
public enum EEventTableColumnDefinition implements IColumnDefinition {
    /** The time since the recording started. */
    Time,
    /** The time of day. */
    AbsoluteTime,
    Type,
    Text1,
    Text2;

    @Override
    public String getColumnId() {
        return name();
    }

    /** The translated title. */
    @Override
    public ReadOnlyStringProperty displayNameProperty() {
        // Returns a new property on each call, holding the translation made at call time.
        return new SimpleStringProperty(EnumTranslator.translate(this));
    }

    @Override
    public boolean isSortable() {
        // The text columns Text1 and Text2 cannot be sorted.
        return this == Time || this == AbsoluteTime || this == Type;
    }
}

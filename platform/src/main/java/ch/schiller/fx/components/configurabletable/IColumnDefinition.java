/*
 * Describes one column that a configurable table offers: the stable id kept in its stored layout,
 * an observable title, and whether the column sorts.
 */
package ch.schiller.fx.components.configurabletable;

import javafx.beans.property.ReadOnlyStringProperty;

/** A column a {@link ConfigurableTable} can show: its id (what the table configuration stores) and its title. */
public interface IColumnDefinition {

    String getColumnId();

    ReadOnlyStringProperty displayNameProperty();

    boolean isSortable();
}

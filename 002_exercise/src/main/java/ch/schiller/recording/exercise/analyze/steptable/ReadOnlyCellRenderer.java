/*
 * Cell factory for table columns whose cells show their item as text in a fixed alignment and
 * cannot be edited.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

/**
 * Factory for text cells that show their item and cannot be edited, aligned as given.
 */
public class ReadOnlyCellRenderer<S, T> implements Callback<TableColumn<S, T>, TableCell<S, T>> {

    private final Pos alignment;

    public ReadOnlyCellRenderer(Pos alignment) {
        this.alignment = alignment;
    }

    @Override
    public TableCell<S, T> call(TableColumn<S, T> column) {
        TableCell<S, T> cell = new TableCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // The text is cleared for empty or null items because table cells are reused;
                // without this, a recycled cell would keep an earlier row's text.
                setText(empty || item == null ? null : Objects.toString(item));
            }
        };
        cell.setEditable(false);
        cell.setAlignment(alignment);
        return cell;
    }
}

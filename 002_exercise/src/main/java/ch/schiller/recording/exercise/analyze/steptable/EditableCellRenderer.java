/*
 * Cell factory for string columns of the exercise step table. It creates right-aligned text-field
 * cells that convert with DefaultStringConverter. Each cell is editable only while it belongs to a
 * table row.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import java.util.Objects;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.util.Callback;
import javafx.util.converter.DefaultStringConverter;

public class EditableCellRenderer
        implements
        Callback<TableColumn<ExerciseStepTableRow, String>, TableCell<ExerciseStepTableRow, String>> {
    private static final PseudoClass DISABLED = PseudoClass.getPseudoClass("disabled");

    @Override
    public TableCell<ExerciseStepTableRow, String> call(
            final TableColumn<ExerciseStepTableRow, String> param) {
        final TextFieldTableCell<ExerciseStepTableRow, String> cell = new TextFieldTableCell<>(
                new DefaultStringConverter()) {

            private boolean listenersAdded;

            @Override
            public void updateItem(final String item, final boolean empty) {

                // The disabled style marks a cell that holds an item but cannot be edited while
                // the table itself is editable. It is re-evaluated whenever either editable flag
                // changes; the two listeners are added on the first call only.
                if (!listenersAdded) {
                    listenersAdded = true;
                    getTableView().editableProperty().addListener(
                            e -> pseudoClassStateChanged(DISABLED,
                                    getTableView().isEditable() && !isEditable() && getItem() != null));
                    editableProperty().addListener(
                            e -> pseudoClassStateChanged(DISABLED,
                                    getTableView().isEditable() && !isEditable() && getItem() != null));
                }
                // This is recomputed on every update, so a cell without a row cannot edit. A
                // change here also fires the editableProperty listener registered above.
                setEditable(getTableRow() != null);
                // Equal items, including two nulls, return here without reaching super.updateItem,
                // so the current text is kept.
                if (Objects.equals(item, getItem())) {
                    return;
                }
                super.updateItem(item, empty);
            }
        };
        // The alignment is set once, when the factory creates the cell.
        cell.setAlignment(Pos.CENTER_RIGHT);
        return cell;
    }
}

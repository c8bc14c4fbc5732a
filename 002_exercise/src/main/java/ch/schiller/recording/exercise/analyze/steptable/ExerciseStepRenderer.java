/*
 * Cell factory for the step column, where each cell receives the whole table row and shows its
 * step name. The row's step type drives four styling pseudo-classes: prephase for Supine, Sitting
 * and Standing, and warmup, work and recover for WarmUp, Work and Recover. Any other type sets
 * none of them. Cells are left-aligned and never editable.
 */
package ch.schiller.recording.exercise.analyze.steptable;

import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.util.Objects;

import javafx.css.PseudoClass;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class ExerciseStepRenderer
        implements
        Callback<TableColumn<ExerciseStepTableRow, ExerciseStepTableRow>, TableCell<ExerciseStepTableRow, ExerciseStepTableRow>> {
    private static final PseudoClass PREPHASE = PseudoClass.getPseudoClass("prephase");
    private static final PseudoClass WARMUP = PseudoClass.getPseudoClass("warmup");
    private static final PseudoClass WORK = PseudoClass.getPseudoClass("work");
    private static final PseudoClass RECOVER = PseudoClass.getPseudoClass("recover");

    @Override
    public TableCell<ExerciseStepTableRow, ExerciseStepTableRow> call(
            final TableColumn<ExerciseStepTableRow, ExerciseStepTableRow> param) {

        final TableCell<ExerciseStepTableRow, ExerciseStepTableRow> cell = new TableCell<>() {

            @Override
            protected void updateItem(final ExerciseStepTableRow item, final boolean empty) {
                // An unchanged item returns early, so the text and pseudo-classes from the last
                // update stay as they are. Two nulls count as equal.
                if (Objects.equals(item, getItem())) {
                    return;
                }

                super.updateItem(item, empty);
                // The graphic is cleared for every new item, filled or not.
                setGraphic(null);
                // An empty cell clears its text and all four pseudo-classes, so a reused cell
                // shows nothing from the row it had before.
                if (item == null) {
                    setText(null);
                    pseudoClassStateChanged(PREPHASE, false);
                    pseudoClassStateChanged(WARMUP, false);
                    pseudoClassStateChanged(WORK, false);
                    pseudoClassStateChanged(RECOVER, false);
                } else {
                    setText(item.getStepName());

                    final EExerciseStepType type = item.getStepType();
                    // Each state is set explicitly to true or false, so a reused cell drops the
                    // previous row's class. For example, a Work row sets work and clears the other
                    // three.
                    pseudoClassStateChanged(PREPHASE,
                            type == EExerciseStepType.Supine || type == EExerciseStepType.Sitting
                                    || type == EExerciseStepType.Standing);
                    pseudoClassStateChanged(WARMUP, type == EExerciseStepType.WarmUp);
                    pseudoClassStateChanged(WORK, type == EExerciseStepType.Work);
                    pseudoClassStateChanged(RECOVER, type == EExerciseStepType.Recover);
                }
            }
        };
        cell.setAlignment(Pos.CENTER_LEFT);
        cell.setEditable(false);
        return cell;
    }

}

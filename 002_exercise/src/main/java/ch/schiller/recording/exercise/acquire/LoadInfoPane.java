/*
 * Shows either the bicycle or the treadmill load info pane, chosen from the model's exercise type
 * each time the lifecycle resumes, and passes resume and pause on to the pane being shown. Both
 * child panes are built once in the constructor. They share one minimum right-column width through
 * binding. The reported right-column width is the larger of the two children's widths, so an outer
 * layout can align its columns with whichever child is visible.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ui.workflow.ILifecycleComponent;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.layout.StackPane;

public final class LoadInfoPane extends StackPane implements ILifecycleComponent {

    private final DoubleProperty rightColMinWidth = new SimpleDoubleProperty();
    private final TreadmillLoadInfoPane treadmillInfoPane;
    private final BikeLoadInfoPane bikeLoadInfoPane;
    private final ExerciseEcgAcquireModel dataModel;

    public LoadInfoPane(ExerciseEcgDataController exerciseController) {
        dataModel = exerciseController.getDataModel();

        treadmillInfoPane = new TreadmillLoadInfoPane(exerciseController);
        bikeLoadInfoPane = new BikeLoadInfoPane(exerciseController);

        // Both children follow this pane's single min-width property, so a parent sets it once for
        // both.
        treadmillInfoPane.rightColMinWidthProperty().bind(rightColMinWidth);
        bikeLoadInfoPane.rightColMinWidthProperty().bind(rightColMinWidth);
    }

    @Override
    public void onResume() {
        // Removing both first leaves the stack with exactly one child, even if the exercise type
        // changed since the last resume.
        getChildren().removeAll(treadmillInfoPane, bikeLoadInfoPane);

        switch (dataModel.exerciseTypeProperty().get()) {
            case Bicycle: {
                getChildren().add(bikeLoadInfoPane);
                bikeLoadInfoPane.onResume();
                break;
            }
            case Treadmill: {
                getChildren().add(treadmillInfoPane);
                treadmillInfoPane.onResume();
                break;
            }
            default: {
                // Any exercise type other than bicycle or treadmill ends the resume with this
                // exception, after both children have been removed.
                throw new IllegalStateException("Only bike and treadmill are supported");
            }
        }
    }

    @Override
    public void onPause() {
        // Picks the child from the current exercise type, so the type must still match the one
        // seen in onResume for the same child to be paused.
        switch (dataModel.exerciseTypeProperty().get()) {
            case Bicycle: {
                bikeLoadInfoPane.onPause();
                break;
            }
            case Treadmill: {
                treadmillInfoPane.onPause();
                break;
            }
            default: {
                throw new IllegalStateException("Only bike and treadmill are supported");
            }
        }
    }

    /**
     * Builds a new binding on each call; for example, child widths 80 and 95 give 95, even when
     * the wider child is not shown.
     */
    public DoubleBinding rightColWidthProperty() {
        return Bindings.createDoubleBinding(
                () -> Math.max(bikeLoadInfoPane.rightColWidthProperty().get(), treadmillInfoPane.rightColWidthProperty().get()),
                bikeLoadInfoPane.rightColWidthProperty(), treadmillInfoPane.rightColWidthProperty());
    }

    public DoubleProperty rightColMinWidthProperty() {
        return rightColMinWidth;
    }
}

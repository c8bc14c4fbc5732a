/*
 * A sidebar toggle button that switches a shared filtered list of exercise step models between two
 * views: steps whose artificial step type is null, and only steps that have one. The constructor
 * puts the list in the first view right away. Each change of the selected state goes through
 * setActive, which resets the shared average-view start index to zero and then swaps the
 * predicate.
 */
package ch.schiller.recording.exercise.analyze;

import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;
import ch.schiller.recording.exercise.ExerciseStepModel;

import java.util.function.Predicate;

import javafx.beans.property.IntegerProperty;
import javafx.collections.transformation.FilteredList;
import javafx.scene.control.ToggleButton;

public final class CompactAveragesTool extends ToggleButton {

    private final Predicate<ExerciseStepModel> stepFilter = e -> e.artificialStepTypeProperty()
            .get() == null;
    private final Predicate<ExerciseStepModel> compactStepFilter = e -> e.artificialStepTypeProperty()
            .get() != null;

    private final FilteredList<ExerciseStepModel> filteredStepModels;
    private final IntegerProperty averageViewStartStepIndex;

    public CompactAveragesTool(final IntegerProperty averageViewStartStepIndex,
            final FilteredList<ExerciseStepModel> filteredStepModels) {
        super(null,
                SchillerIconViewFactory.createGlyph(ESchillerIcon.COMPACT));
        setId("CompactAveragesTool");
        getStyleClass().addAll("sidebar-tool", "averagetoggle-tool");

        this.filteredStepModels = filteredStepModels;
        // The list starts in the unselected view, matching the button's initial state, and this
        // replaces any predicate the caller set.
        this.filteredStepModels.setPredicate(stepFilter);
        this.averageViewStartStepIndex = averageViewStartStepIndex;
        selectedProperty().addListener((observable, oldValue, newValue) -> setActive(newValue));
    }

    public void setActive(final boolean activateTool) {
        // The index is reset on both activation and deactivation, before the predicate changes.
        averageViewStartStepIndex.set(0);
        if (activateTool) {
            filteredStepModels.setPredicate(compactStepFilter);
        } else {
            filteredStepModels.setPredicate(stepFilter);
        }
    }
}

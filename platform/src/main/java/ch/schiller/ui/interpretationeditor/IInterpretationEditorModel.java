/*
 * Defines the state behind the interpretation editor: permission flags, the ordered list of
 * interpretations, read-only properties derived from the active one, and operations that navigate,
 * edit, validate and exchange data with a Recording. A caller loads with
 * fillModelWithInterpretationData, changes through duplicateNewestInterpretationIfNecessary,
 * validateNewestInterpretation or switchToManual, and writes back with
 * fillInterpretationDataWithModel; the dirty support tells whether anything changed in between.
 */
package ch.schiller.ui.interpretationeditor;

import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.ui.IDirtySupport;
import ch.schiller.ui.workflow.WorkflowDataModel;

import java.util.Set;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.collections.ObservableList;

/**
 * The interpretations of a recording as the interpretation editor shows and edits them. The list holds them
 * oldest first; the newest one counts. One of them is active (shown); editing always goes to the newest: the
 * first edit of a stored, automatic or validated interpretation adds a new manual one.
 */
public interface IInterpretationEditorModel extends WorkflowDataModel, IDirtySupport {

    /** Whether the automatic interpretation (of the algorithm) is used. */
    BooleanProperty automaticInterpretationEnabledProperty();

    /** Whether the user may edit interpretations. */
    BooleanProperty editInterpretationEnabledProperty();

    /** Whether the user may validate interpretations. */
    BooleanProperty validateInterpretationEnabledProperty();

    /** Whether an interpretation that is validated already may be validated again. */
    BooleanProperty revalidateInterpretationEnabledProperty();

    /** Whether the recording may be changed at all. */
    BooleanProperty recordingEditableProperty();

    ObservableList<Interpretation> getInterpretations();

    /**
     * The last element of the list, or null when the list is empty.
     */
    ReadOnlyObjectProperty<Interpretation> latestInterpretationProperty();

    /** The interpretation the user created by editing since the data was loaded, or null. */
    ObjectProperty<Interpretation> editedInterpretationProperty();

    /**
     * The interpretation shown; the selection methods move it, and changes of the list set it back
     * to the newest.
     */
    ReadOnlyObjectProperty<Interpretation> activeInterpretationProperty();

    /**
     * Undefined when there is no active interpretation or it has no category.
     */
    ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty();

    /** The position of the active interpretation, for example {@code 2/3}; empty without interpretations. */
    ReadOnlyStringProperty counterProperty();

    /** Who made the active interpretation, how and when. */
    ReadOnlyStringProperty headerProperty();

    ReadOnlyObjectProperty<ResponsiblePerson> describedByProperty();

    ReadOnlyObjectProperty<ResponsiblePerson> validatedByProperty();

    /**
     * True only while the newest interpretation is shown and validating is allowed; one that is
     * validated already also needs revalidation to be enabled.
     */
    BooleanExpression interpretationValidatableBinding();

    /**
     * True only while the newest interpretation is shown and both the recording and editing are
     * enabled.
     */
    BooleanExpression interpretationEditableBinding();

    BooleanExpression isNewestInterpretation();

    /**
     * Also true when there are no interpretations.
     */
    BooleanExpression isOldestInterpretation();

    /**
     * Does nothing when the active interpretation is already the newest.
     */
    void selectNewerInterpretation();

    /**
     * Does nothing when the active interpretation is already the oldest.
     */
    void selectOlderInterpretation();

    /** Stores the edited text in the newest interpretation, adding a new manual one when that one may not change. */
    void duplicateNewestInterpretationIfNecessary(String currentText, Set<TextBlockRef> textBlockRefs);

    /** Reads the category of the active interpretation again (after it was changed on the interpretation). */
    void updateInterpretationCategory();

    void validateNewestInterpretation();

    /**
     * Appends; the new interpretation becomes the newest and the active one.
     */
    void addInterpretation(Interpretation newInterpretation);

    /** Stops using the automatic interpretation: an automatic newest interpretation is continued by hand. */
    void switchToManual();

    /** Writes the interpretations into the recording and returns it. */
    Recording fillInterpretationDataWithModel(Recording recording);

    /** Loads the recording's interpretations; they are the unchanged state. */
    void fillModelWithInterpretationData(Recording recording);
}

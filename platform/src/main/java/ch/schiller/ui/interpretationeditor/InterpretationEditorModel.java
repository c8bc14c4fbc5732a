/*
 * Implements the editor model with JavaFX properties: an ordered list of interpretations plus a
 * revision counter, both tracked for dirtiness, from which the latest and active interpretation
 * and all display properties are derived. A list listener keeps the latest pointing at the last
 * element and activates it, and activate recomputes counter, category, people and header. Edits
 * and validation either change this session's newest interpretation in place, announcing that by
 * incrementing revision, or append a new one; editedInterpretation remembers which one may be
 * changed in place. Loading sets the dirty baseline, and writing back copies the list into the
 * recording.
 */
package ch.schiller.ui.interpretationeditor;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.EInterpretationCategory;
import ch.schiller.ecg.pdms.model.EInterpretationMode;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.TextBlockRef;
import ch.schiller.security.simple.ISecuritySubject;
import ch.schiller.ui.DirtyFlagSupport;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.Property;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The editor model of {@link IInterpretationEditorModel}. The current user (from {@link ISecuritySubject})
 * describes and validates. A stored interpretation is never changed: validating it adds a validated copy, so
 * {@link #revertChanges()} can restore the loaded state by the list alone.
 */
public class InterpretationEditorModel implements IInterpretationEditorModel {

    /**
     * Only the interpretation list and the revision are registered, so the permission flags and
     * editedInterpretation never make the model dirty.
     */
    private final DirtyFlagSupport dirtySupport = new DirtyFlagSupport();
    private final ListProperty<Interpretation> interpretations = dirtySupport.include(
            new SimpleListProperty<>(this, "interpretations", FXCollections.observableArrayList()));
    /** Counts changes made to interpretations created since loading. */
    private final IntegerProperty revision = dirtySupport.include(new SimpleIntegerProperty(this, "revision"));

    /**
     * Automatic interpretation, editing and validating start enabled; revalidation starts
     * disabled.
     */
    private final BooleanProperty automaticInterpretationEnabled = new SimpleBooleanProperty(this, "automatic", true);
    private final BooleanProperty editInterpretationEnabled = new SimpleBooleanProperty(this, "edit", true);
    private final BooleanProperty validateInterpretationEnabled = new SimpleBooleanProperty(this, "validate", true);
    private final BooleanProperty revalidateInterpretationEnabled = new SimpleBooleanProperty(this, "revalidate");
    private final BooleanProperty recordingEditable = new SimpleBooleanProperty(this, "recordingEditable", true);
    /**
     * The interpretation created in this session that may still be changed in place; null after
     * loading, so a loaded interpretation is always copied before a change.
     */
    private final ObjectProperty<Interpretation> editedInterpretation = new SimpleObjectProperty<>(this, "edited");
    private final ReadOnlyObjectWrapper<Interpretation> latestInterpretation = new ReadOnlyObjectWrapper<>(this, "latest");
    private final ReadOnlyObjectWrapper<Interpretation> activeInterpretation = new ReadOnlyObjectWrapper<>(this, "active");
    private final ReadOnlyObjectWrapper<EInterpretationCategory> category =
            new ReadOnlyObjectWrapper<>(this, "category", EInterpretationCategory.Undefined);
    private final ReadOnlyObjectWrapper<ResponsiblePerson> describedBy = new ReadOnlyObjectWrapper<>(this, "describedBy");
    private final ReadOnlyObjectWrapper<ResponsiblePerson> validatedBy = new ReadOnlyObjectWrapper<>(this, "validatedBy");
    private final ReadOnlyStringWrapper counter = new ReadOnlyStringWrapper(this, "counter", "");
    private final ReadOnlyStringWrapper header = new ReadOnlyStringWrapper(this, "header", "");
    private final BooleanBinding newest;
    private final BooleanBinding oldest;
    private final BooleanBinding editable;
    private final BooleanBinding validatable;

    public InterpretationEditorModel() {
        // Compares by identity; with no interpretations both sides are null, so newest is then
        // true.
        newest = Bindings.createBooleanBinding(() -> activeInterpretation.get() == latestInterpretation.get(),
                activeInterpretation, latestInterpretation);
        oldest = Bindings.createBooleanBinding(
                () -> interpretations.isEmpty() || activeInterpretation.get() == interpretations.get(0),
                activeInterpretation, interpretations);
        editable = recordingEditable.and(editInterpretationEnabled).and(newest);
        // revision is a dependency because validating in place changes the interpretation object
        // without changing the list, and this binding must then see the new validated state.
        validatable = Bindings.createBooleanBinding(() -> recordingEditable.get() && validateInterpretationEnabled.get()
                && latestInterpretation.get() != null && newest.get()
                && (!latestInterpretation.get().isValidated() || revalidateInterpretationEnabled.get()),
                recordingEditable, validateInterpretationEnabled, revalidateInterpretationEnabled, latestInterpretation,
                newest, revision);
        // Any change of the list, including a revert, jumps the view back to the newest
        // interpretation, so a selection of an older one is not kept.
        interpretations.addListener((javafx.beans.InvalidationListener) o -> {
            latestInterpretation.set(interpretations.isEmpty() ? null : interpretations.get(interpretations.size() - 1));
            activate(latestInterpretation.get());
        });
        // In-place changes do not touch the list, so this listener is what refreshes counter,
        // header and the other display properties.
        revision.addListener(o -> activate(activeInterpretation.get()));
    }

    @Override
    public BooleanProperty automaticInterpretationEnabledProperty() {
        return automaticInterpretationEnabled;
    }

    @Override
    public BooleanProperty editInterpretationEnabledProperty() {
        return editInterpretationEnabled;
    }

    @Override
    public BooleanProperty validateInterpretationEnabledProperty() {
        return validateInterpretationEnabled;
    }

    @Override
    public BooleanProperty revalidateInterpretationEnabledProperty() {
        return revalidateInterpretationEnabled;
    }

    @Override
    public BooleanProperty recordingEditableProperty() {
        return recordingEditable;
    }

    @Override
    public ObservableList<Interpretation> getInterpretations() {
        return interpretations;
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> latestInterpretationProperty() {
        return latestInterpretation.getReadOnlyProperty();
    }

    @Override
    public ObjectProperty<Interpretation> editedInterpretationProperty() {
        return editedInterpretation;
    }

    @Override
    public ReadOnlyObjectProperty<Interpretation> activeInterpretationProperty() {
        return activeInterpretation.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyObjectProperty<EInterpretationCategory> categoryOfActiveInterpretationProperty() {
        return category.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyStringProperty counterProperty() {
        return counter.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyStringProperty headerProperty() {
        return header.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> describedByProperty() {
        return describedBy.getReadOnlyProperty();
    }

    @Override
    public ReadOnlyObjectProperty<ResponsiblePerson> validatedByProperty() {
        return validatedBy.getReadOnlyProperty();
    }

    @Override
    public BooleanExpression interpretationValidatableBinding() {
        return validatable;
    }

    @Override
    public BooleanExpression interpretationEditableBinding() {
        return editable;
    }

    @Override
    public BooleanExpression isNewestInterpretation() {
        return newest;
    }

    @Override
    public BooleanExpression isOldestInterpretation() {
        return oldest;
    }

    @Override
    public void selectNewerInterpretation() {
        // indexOf gives -1 when nothing is active, which the bounds test rejects.
        int index = interpretations.indexOf(activeInterpretation.get());
        if (index >= 0 && index < interpretations.size() - 1) {
            activate(interpretations.get(index + 1));
        }
    }

    @Override
    public void selectOlderInterpretation() {
        int index = interpretations.indexOf(activeInterpretation.get());
        if (index > 0) {
            activate(interpretations.get(index - 1));
        }
    }

    @Override
    public void duplicateNewestInterpretationIfNecessary(String currentText, Set<TextBlockRef> textBlockRefs) {
        Interpretation latest = latestInterpretation.get();
        // Copied so the stored document does not share the caller's set; a null set counts as
        // empty.
        Set<TextBlockRef> refs = textBlockRefs == null ? new LinkedHashSet<>() : new LinkedHashSet<>(textBlockRefs);
        TextBlockDocument document = latest == null ? null : latest.getDocument();
        // Unchanged text and references do nothing, so opening and leaving the editor creates no
        // new interpretation.
        if (document != null && Objects.equals(document.getText(), currentText)
                && document.getTextBlockRefs().equals(refs)) {
            return;
        }
        // Example: after loading an automatic interpretation the first edit appends a manual one,
        // counter 2/2, and makes it the edited one; further edits change that same object and
        // increment revision until it is validated, after which the next edit appends again.
        if (latest == null || latest != editedInterpretation.get() || latest.isValidated()) {
            Interpretation manual = new Interpretation();
            manual.setMode(EInterpretationMode.Man);
            // The category is taken over from the previous newest one; the very first
            // interpretation gets Undefined.
            manual.setCategory(latest == null ? EInterpretationCategory.Undefined : latest.getCategory());
            manual.setDocument(new TextBlockDocument());
            manual.getDocument().setMimeType(document == null ? null : document.getMimeType());
            manual.setDescribedBy(currentUser());
            // Times are stored in UTC; header converts them to the system zone for display.
            manual.setDescribedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
            manual.getDocument().setText(currentText);
            manual.getDocument().setTextBlockRefs(refs);
            editedInterpretation.set(manual);
            // Appending makes it the latest and, through the list listener, the active
            // interpretation.
            interpretations.add(manual);
        } else {
            document.setText(currentText);
            document.setTextBlockRefs(refs);
            // The list is unchanged here, so the increment is what marks the model dirty and
            // refreshes the display.
            revision.set(revision.get() + 1);
        }
    }

    @Override
    public void updateInterpretationCategory() {
        activate(activeInterpretation.get());
    }

    @Override
    public void validateNewestInterpretation() {
        Interpretation latest = latestInterpretation.get();
        if (latest == null) {
            return;
        }
        // Validates in place only the unvalidated interpretation made in this session; a loaded or
        // already validated one gets a validated copy appended, leaving the stored object
        // untouched.
        Interpretation validated = latest == editedInterpretation.get() && !latest.isValidated() ? latest : latest.createCopy();
        validated.setValidated((byte) 1);
        validated.setValidatedBy(currentUser());
        validated.setValidatedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
        if (validated == latest) {
            revision.set(revision.get() + 1);
        } else {
            editedInterpretation.set(validated);
            interpretations.add(validated);
        }
    }

    @Override
    public void addInterpretation(Interpretation newInterpretation) {
        interpretations.add(newInterpretation);
    }

    @Override
    public void switchToManual() {
        // Disabled even when there is no automatic interpretation to convert.
        automaticInterpretationEnabled.set(false);
        Interpretation latest = latestInterpretation.get();
        if (latest != null && latest.getMode() == EInterpretationMode.Auto) {
            Interpretation manual = latest.createCopy();
            manual.setMode(EInterpretationMode.Man);
            manual.setDescribedBy(currentUser());
            manual.setDescribedDateTime(ZonedDateTime.now(ZoneOffset.UTC));
            // The copy carries over the validation of the automatic one, so that is cleared: the
            // manual interpretation has not been validated.
            manual.setValidated((byte) 0);
            manual.setValidatedBy(null);
            manual.setValidatedDateTime(null);
            editedInterpretation.set(manual);
            interpretations.add(manual);
        }
    }

    @Override
    public Recording fillInterpretationDataWithModel(Recording recording) {
        // The recording's list is replaced by the same Interpretation objects the model holds.
        recording.getInterpretations().clear();
        recording.getInterpretations().addAll(interpretations);
        return recording;
    }

    @Override
    public void fillModelWithInterpretationData(Recording recording) {
        // Cleared first so no loaded interpretation is ever treated as changeable in place.
        editedInterpretation.set(null);
        interpretations.setAll(recording.getInterpretations());
        // Resetting after loading makes the loaded list and revision the clean state.
        dirtySupport.reset();
    }

    @Override
    public void reset() {
        editedInterpretation.set(null);
        interpretations.clear();
        // Back to an empty model with revision zero, taken as the clean state by the reset that
        // follows.
        revision.set(0);
        dirtySupport.reset();
    }

    @Override
    public BooleanExpression dirtyBinding() {
        return dirtySupport.dirtyFlagProperty();
    }

    @Override
    public boolean isDirty(Property<?> property) {
        return dirtySupport.isPropertyDirty(property);
    }

    @Override
    public void revertChanges() {
        dirtySupport.revertChanges();
        // If the revert removed the edited interpretation, it is forgotten so the next edit
        // creates a new one.
        if (!interpretations.contains(editedInterpretation.get())) {
            editedInterpretation.set(null);
        }
    }

    private void activate(Interpretation interpretation) {
        activeInterpretation.set(interpretation);
        int index = interpretations.indexOf(interpretation);
        // Example: the second of three interpretations gives "2/3"; an interpretation not in the
        // list gives an empty counter.
        counter.set(index < 0 ? "" : (index + 1) + "/" + interpretations.size());
        category.set(interpretation == null || interpretation.getCategory() == null
                ? EInterpretationCategory.Undefined : interpretation.getCategory());
        describedBy.set(interpretation == null ? null : interpretation.getDescribedBy());
        validatedBy.set(interpretation == null ? null : interpretation.getValidatedBy());
        header.set(interpretation == null ? "" : header(interpretation));
    }

    private static String header(Interpretation interpretation) {
        // The validator is named when there is one, otherwise the describer; the time follows the
        // validated flag, and so does the translation key, which otherwise tells automatic from
        // manual.
        ResponsiblePerson by = interpretation.getValidatedBy() != null ? interpretation.getValidatedBy()
                : interpretation.getDescribedBy();
        ZonedDateTime at = interpretation.isValidated() ? interpretation.getValidatedDateTime()
                : interpretation.getDescribedDateTime();
        String key = interpretation.isValidated() ? "Validated"
                : interpretation.getMode() == EInterpretationMode.Auto ? "Auto" : "Manual";
        String when = at == null ? "" : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .format(at.withZoneSameInstant(java.time.ZoneId.systemDefault()));
        // A missing name or time becomes an empty argument; trim removes the space left at either
        // end.
        return I18N.translate(InterpretationEditorModel.class, "InterpretationEditorModel.Header." + key,
                by == null || by.getName() == null ? "" : by.getName(), when).trim();
    }

    private static ResponsiblePerson currentUser() {
        // Null when no security subject is registered, so new interpretations then have no
        // describer or validator.
        return ServiceLookup.lookupOptional(ISecuritySubject.class)
                .map(s -> new ResponsiblePerson(s.getPrincipal(), s.getDepartment(), s.getInstitute()))
                .orElse(null);
    }
}

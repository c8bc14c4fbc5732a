/*
 * Edits the active interpretation of a recording. A TextArea shows the document's plain text, and
 * every change goes back into an InterpretationDocument. Typing is diffed into a document replace,
 * and text blocks are inserted at the caret. Both end in commit, which hands the HTML and block
 * refs to the model and reloads the active interpretation. The loading flag stops load's own
 * writes to the text area from being handled as typing. onResume and onPause add and remove the
 * listener on the active interpretation, so a paused pane does not follow the model.
 */
package ch.schiller.workstation.recg;

import static ch.schiller.workstation.recg.RecgWiring.text;

import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.recording.AbstractPlaceholderSupport;
import ch.schiller.recording.TextBlockProvider;
import ch.schiller.ui.interpretationeditor.IInterpretationEditorModel;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;
import ch.schiller.ui.interpretationeditor.textblock.ITextBlock;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;
import ch.schiller.ui.workflow.ILifecycleComponent;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.ComboBoxListViewSkin;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * The interpretation editor: the active interpretation with who made it and its position among the
 * recording's interpretations, its text, the text blocks of the provider (acronyms, measurements) and the
 * placeholders of the recording type, which are filled in from the model when inserted. Typing and inserting change
 * the newest interpretation (a stored or validated one is continued as a new manual one); validate signs it.
 *
 * @param <M> the model, which the placeholder support reads
 */
public final class InterpretationPane<M extends IInterpretationEditorModel> extends VBox implements ILifecycleComponent {

    private final M model;
    private final AbstractPlaceholderSupport<M> placeholderSupport;
    private final InterpretationDocument document = new InterpretationDocument();
    private final TextArea textArea = new TextArea();
    /**
     * Kept in a field so that onPause removes the same listener instance that onResume added.
     */
    private final ChangeListener<Interpretation> activeListener = (obs, old, active) -> load(active);
    /**
     * True only while load writes the text area, so typed ignores that change.
     */
    private boolean loading;
    /** Whether the placeholder list is closing on a click on an entry or on Enter. */
    private boolean picked;

    public InterpretationPane(M model, TextBlockProvider textBlocks, Collection<IPlaceholder> placeholders,
            AbstractPlaceholderSupport<M> placeholderSupport) {
        super(6);
        this.model = model;
        this.placeholderSupport = placeholderSupport;
        getStyleClass().add("interpretation-editor");
        Label header = new Label();
        header.textProperty().bind(model.headerProperty());
        Label counter = new Label();
        counter.textProperty().bind(model.counterProperty());
        Button older = button("Interpretation.Older", model::selectOlderInterpretation);
        older.disableProperty().bind(model.isOldestInterpretation());
        Button newer = button("Interpretation.Newer", model::selectNewerInterpretation);
        newer.disableProperty().bind(model.isNewestInterpretation());
        Button validate = button("Interpretation.Validate", model::validateNewestInterpretation);
        validate.disableProperty().bind(model.interpretationValidatableBinding().not());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox bar = new HBox(6, header, spacer, older, counter, newer, validate);
        bar.setAlignment(Pos.CENTER_LEFT);

        textArea.setId("InterpretationText");
        textArea.setWrapText(true);
        textArea.setPrefRowCount(5);
        // Editing is allowed only while the model reports the interpretation as editable; typed
        // also checks this before touching the document.
        textArea.editableProperty().bind(model.interpretationEditableBinding());
        textArea.textProperty().addListener((obs, old, typed) -> typed(old, typed));

        TextField search = new TextField();
        search.setPromptText(text("Interpretation.Search"));
        FilteredList<ITextBlock> found = new FilteredList<>(textBlocks.getTextBlocks());
        // A blank search shows every block. Otherwise the match is a case-insensitive substring
        // under Locale.ROOT, for example "st" matches "ST elevation".
        search.textProperty().addListener((obs, old, wanted) -> found.setPredicate(block -> wanted.isBlank()
                || block.getDisplayName().toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT))));
        // The list shows the filtered blocks sorted by display name, ignoring case.
        ListView<ITextBlock> blocks = new ListView<>(new SortedList<>(found,
                Comparator.comparing(ITextBlock::getDisplayName, String.CASE_INSENSITIVE_ORDER)));
        blocks.setId("TextBlocks");
        blocks.setPrefHeight(140);
        blocks.setCellFactory(list -> new ListCell<>() {
            @Override
            protected void updateItem(ITextBlock block, boolean empty) {
                super.updateItem(block, empty);
                // Cells are reused, so an empty cell must clear its text or it would keep an
                // earlier block's name.
                setText(empty || block == null ? null : block.getDisplayName());
            }
        });
        blocks.disableProperty().bind(model.interpretationEditableBinding().not());
        // A double-click on a selected block inserts it; a single click only selects.
        blocks.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2 && blocks.getSelectionModel().getSelectedItem() != null) {
                insert(blocks.getSelectionModel().getSelectedItem());
            }
        });
        // Placeholders are sorted by display name with case counted, unlike the text blocks.
        ComboBox<IPlaceholder> placeholderBox = new ComboBox<>(FXCollections.observableArrayList(placeholders)
                .sorted(Comparator.comparing(IPlaceholder::getDisplayName)));
        placeholderBox.setId("Placeholders");
        placeholderBox.setPromptText(text("Interpretation.Placeholder"));
        placeholderBox.setConverter(new StringConverter<>() {
            @Override
            public String toString(IPlaceholder placeholder) {
                return placeholder == null ? null : placeholder.getDisplayName();
            }

            @Override
            public IPlaceholder fromString(String string) {
                // The box is never made editable, so the converter is only used to display values.
                throw new UnsupportedOperationException();
            }
        });
        placeholderBox.disableProperty().bind(model.interpretationEditableBinding().not());
        // The arrow keys move through the open list and change the value on the way: only a click on an entry or
        // Enter there inserts it as the list closes. The closed box's arrow keys open the list; a value set otherwise
        // (not through the list) inserts at once.
        ComboBoxListViewSkin<IPlaceholder> skin = new ComboBoxListViewSkin<>(placeholderBox);
        placeholderBox.setSkin(skin);
        // Each press in the open list decides anew whether this close inserts: only a press on a
        // non-empty cell counts.
        skin.getPopupContent().addEventFilter(MouseEvent.MOUSE_PRESSED, e -> picked = onEntry(e.getTarget()));
        skin.getPopupContent().addEventFilter(KeyEvent.KEY_PRESSED, e -> picked = e.getCode() == KeyCode.ENTER);
        placeholderBox.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // Consuming the arrow key keeps the closed box from stepping its value, which would
            // insert at once through onAction.
            if ((e.getCode() == KeyCode.UP || e.getCode() == KeyCode.DOWN) && !placeholderBox.isShowing()) {
                e.consume();
                placeholderBox.show();
            }
        });
        // A close without a pick clears the value that arrow browsing left behind, so nothing is
        // inserted.
        placeholderBox.setOnHidden(e -> {
            if (picked) {
                insert(placeholderBox);
            } else {
                placeholderBox.getSelectionModel().clearSelection();
            }
            // Reset after every close, so the next opening starts without a pick.
            picked = false;
        });
        // A value change while the list is open is only browsing; the hide handler inserts it. A
        // change while closed inserts at once.
        placeholderBox.setOnAction(e -> {
            if (!placeholderBox.isShowing()) {
                insert(placeholderBox);
            }
        });
        getChildren().setAll(bar, textArea, new HBox(6, search, placeholderBox), blocks);
        VBox.setVgrow(blocks, Priority.ALWAYS);
    }

    @Override
    public void onResume() {
        // Changes made while paused were not heard, so the current interpretation is loaded on
        // resume.
        model.activeInterpretationProperty().addListener(activeListener);
        load(model.activeInterpretationProperty().get());
    }

    @Override
    public void onPause() {
        model.activeInterpretationProperty().removeListener(activeListener);
    }

    /** Inserts the block at the caret; a placeholder is filled in with the model's value at once. */
    void insert(ITextBlock block) {
        // The caret is clamped because the text area may hold more text than the document at this
        // point.
        int at = Math.min(textArea.getCaretPosition(), document.getLength());
        int before = document.getLength();
        document.addTextBlock(at, block);
        placeholderSupport.replacePlaceholders(model, document);
        // The end is shifted by the growth of the document, including filled placeholders. For
        // example, at 4 with length 10 growing to 17 gives 11.
        int end = at + document.getLength() - before;
        // commit may switch to a newly made interpretation and reload the text, so the caret is
        // placed only afterwards and clamped to the new length.
        commit();
        textArea.positionCaret(Math.min(end, textArea.getLength()));
    }

    /** Inserts the placeholder chosen in the box, then empties the box. */
    private void insert(ComboBox<IPlaceholder> placeholderBox) {
        IPlaceholder chosen = placeholderBox.getValue();
        if (chosen != null) {
            insert(new PlaceholderTextBlock(chosen));
            // Clearing is deferred until the current event is handled. The resulting null value is
            // skipped by the null check above.
            javafx.application.Platform.runLater(() -> placeholderBox.getSelectionModel().clearSelection());
        }
    }

    /** Whether a press in the placeholder list hit an entry (not, say, its scroll bar). */
    private static boolean onEntry(Object target) {
        // Walks up the parents from the target until it finds a ListCell, whose emptiness decides
        // the result. It returns false when it reaches a non-Node or a null parent.
        return target instanceof ListCell<?> cell ? !cell.isEmpty()
                : target instanceof Node node && onEntry(node.getParent());
    }

    private void load(Interpretation active) {
        // A null active interpretation loads a null document.
        document.setTextBlockDocument(active == null ? null : active.getDocument());
        String shown = document.plainTextProperty().get();
        // The text is written only when it differs, so the text area is not reset needlessly.
        if (!shown.equals(textArea.getText())) {
            loading = true;
            textArea.setText(shown);
            loading = false;
        }
    }

    /** Applies a typed change to the document: the text between the common start and end was replaced. */
    private void typed(String old, String typed) {
        // Ignores load's own writes, changes while not editable, and text that already matches the
        // document.
        if (loading || !textArea.isEditable() || typed.equals(document.plainTextProperty().get())) {
            return;
        }
        String before = document.plainTextProperty().get();
        // This is the length of the common prefix of the document text and the typed text.
        int start = 0;
        while (start < before.length() && start < typed.length() && before.charAt(start) == typed.charAt(start)) {
            start++;
        }
        int end = 0;
        // The common suffix is bounded by what remains after the prefix, so the two never overlap.
        // For "aa" to "aaa" this gives start 2 and end 0, and "a" is inserted at 2.
        while (end < before.length() - start && end < typed.length() - start
                && before.charAt(before.length() - 1 - end) == typed.charAt(typed.length() - 1 - end)) {
            end++;
        }
        // Replaces the differing middle. For "abcd" to "abXd", start is 2 and end is 1, so the
        // range [2,3) becomes "X".
        document.replace(start, before.length() - end, typed.substring(start, typed.length() - end), null);
        commit();
    }

    private void commit() {
        // The model may continue a stored or validated interpretation as a new one before applying
        // the HTML and block refs.
        model.duplicateNewestInterpretationIfNecessary(document.htmlTextProperty().get(), document.getTextBlockRefs());
        // The active interpretation may have changed, so it is reloaded; this also brings the text
        // area into line with the document.
        load(model.activeInterpretationProperty().get());
    }

    private static Button button(String key, Runnable run) {
        Button button = new Button(text(key));
        button.setOnAction(e -> run.run());
        return button;
    }
}

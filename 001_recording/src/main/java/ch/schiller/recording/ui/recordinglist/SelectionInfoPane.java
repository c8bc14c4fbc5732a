/*
 * Builds a horizontal bar that shows how many items a list's selection model holds and offers
 * buttons to select all items or clear the selection. The count label is bound to the selection,
 * so it updates by itself, and the buttons act directly on the same model passed to the
 * constructor.
 */
package ch.schiller.recording.ui.recordinglist;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.SchillerIconViewFactory;

import javafx.beans.binding.Bindings;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MultipleSelectionModel;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.TilePane;

/**
 * Specify count of selected recordings and provide actions to manipulate the selection
 */
public final class SelectionInfoPane extends HBox {

    public SelectionInfoPane(final MultipleSelectionModel<?> selectionModel) {
        Label selectionCount = new Label();
        // The translated text serves as a format pattern that receives the live size of the
        // selected items list. For example, with three rows selected, the number 3 is inserted
        // into the pattern.
        selectionCount.textProperty().bind(Bindings.format(
                I18N.translate(SelectionInfoPane.class, "selectioncounterpane.recordings.selected"),
                Bindings.size(selectionModel.getSelectedItems())));
        // The label takes all spare width, which pushes the button tile to the right end of the
        // bar.
        HBox.setHgrow(selectionCount, Priority.ALWAYS);

        TilePane buttonPane = new TilePane(Orientation.HORIZONTAL,
                new Node[]{
                        createSelectAllButton(selectionModel),
                        createClearSelectionButton(selectionModel)
                });
        buttonPane.getStyleClass().add("button-pane");
        this.getStyleClass().add("selection-info-pane");
        this.setFillHeight(true);
        // setAll replaces any existing children with exactly the label and the button tile, in
        // that order.
        this.getChildren().setAll(selectionCount, buttonPane);
    }

    private Button createSelectAllButton(final MultipleSelectionModel<?> selectionModel) {
        Button selectAllButton = new Button(
                I18N.translate(SelectionInfoPane.class, "selectioncounterpane.selectall.button"),
                SchillerIconViewFactory.createGlyph(ESchillerIcon.CHECK_SQUARE));
        selectAllButton.setOnAction(e -> selectionModel.selectAll());
        // A fixed id lets the button be found by lookup or styled by id.
        selectAllButton.setId("SelectAllRecordings");
        return selectAllButton;
    }

    private Button createClearSelectionButton(final MultipleSelectionModel<?> selectionModel) {
        Button clearSelectionButton = new Button(
                I18N.translate(SelectionInfoPane.class, "selectioncounterpane.clearselection.button"),
                SchillerIconViewFactory.createGlyph(ESchillerIcon.TIMES_CIRCLE));
        // The clear button empties the selection, and the bound label count drops to zero.
        clearSelectionButton.setOnAction(e -> selectionModel.clearSelection());
        clearSelectionButton.setId("ClearRecordingSelection");
        return clearSelectionButton;
    }

}

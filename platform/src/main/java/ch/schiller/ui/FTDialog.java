/*
 * A JavaFX Dialog that returns a ButtonType, with an id and a style class on its dialog pane, plus
 * the workstation stylesheet when the resource exists. Message dialogs add "alert" and the
 * lower-case alert type as style classes, and buttons get ids through addButton. showDialogAndWait
 * picks an owner and works around a decoration pane before it blocks.
 */
package ch.schiller.ui;

import java.net.URL;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * The workstation's modal dialog: it carries an id (for tests and styling), the workstation stylesheet,
 * and opens over the window that has the focus.
 */
public class FTDialog extends Dialog<ButtonType> {

    /** The workstation stylesheet, as a resource beside this class. */
    public static final String STYLESHEET = "workstation.css";

    public FTDialog(String title, Node graphic, String id) {
        this(title, null, graphic, id);
    }

    public FTDialog(String title, String headerText, Node graphic, String id) {
        setTitle(title);
        setHeaderText(headerText);
        setGraphic(graphic);
        getDialogPane().setId(id);
        getDialogPane().getStyleClass().add("ft-dialog");
        // A missing stylesheet resource is skipped without error.
        URL css = FTDialog.class.getResource(STYLESHEET);
        if (css != null) {
            getDialogPane().getStylesheets().add(css.toExternalForm());
        }
    }

    /** A message dialog of the given kind: the text is its content, the kind gives the style classes. */
    public FTDialog(String title, String contentText, Alert.AlertType type, String id) {
        this(title, null, (Node) null, id);
        setContentText(contentText);
        // For example, AlertType.ERROR adds the style classes "alert" and "error".
        getDialogPane().getStyleClass().addAll("alert", type.name().toLowerCase());
    }

    /** Adds a button and gives it the id; returns the button. */
    public Node addButton(ButtonType type, String id) {
        getDialogPane().getButtonTypes().add(type);
        // The button node is created once its type is in the pane's button types, so the lookup
        // must follow the add.
        Node button = getDialogPane().lookupButton(type);
        button.setId(id);
        return button;
    }

    /**
     * Shows the dialog over the focused window and waits for the answer. A ControlsFX validation decoration of the
     * content puts the dialog pane, the root of the dialog's scene, into its decoration pane before the dialog shows,
     * and showing sets the dialog pane as the root again: it leaves the decoration pane until the dialog is shown.
     */
    public Optional<ButtonType> showDialogAndWait() {
        if (getOwner() == null) {
            // Without a focused window, the dialog keeps no owner.
            Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(this::initOwner);
        }
        // The dialog pane is taken out of the decoration pane so that showing can set it as the
        // scene root.
        if (getDialogPane().getParent() instanceof Pane decorations) {
            Scene scene = decorations.getScene();
            decorations.getChildren().remove(getDialogPane());
            scene.getWindow().addEventHandler(WindowEvent.WINDOW_SHOWN, e -> {
                // Once the window is shown, the dialog pane is the root and has no parent. The
                // decoration pane then becomes the root again, with the dialog pane as its first,
                // lowest child.
                if (getDialogPane().getParent() == null) {
                    scene.setRoot(decorations);
                    decorations.getChildren().add(0, getDialogPane());
                }
            });
        }
        return showAndWait();
    }
}

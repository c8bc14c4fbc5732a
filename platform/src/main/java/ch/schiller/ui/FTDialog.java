package ch.schiller.ui;

import java.net.URL;
import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.stage.Window;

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
        URL css = FTDialog.class.getResource(STYLESHEET);
        if (css != null) {
            getDialogPane().getStylesheets().add(css.toExternalForm());
        }
    }

    /** A message dialog of the given kind: the text is its content, the kind gives the style classes. */
    public FTDialog(String title, String contentText, Alert.AlertType type, String id) {
        this(title, null, (Node) null, id);
        setContentText(contentText);
        getDialogPane().getStyleClass().addAll("alert", type.name().toLowerCase());
    }

    /** Adds a button and gives it the id; returns the button. */
    public Node addButton(ButtonType type, String id) {
        getDialogPane().getButtonTypes().add(type);
        Node button = getDialogPane().lookupButton(type);
        button.setId(id);
        return button;
    }

    /** Shows the dialog over the focused window and waits for the answer. */
    public Optional<ButtonType> showDialogAndWait() {
        if (getOwner() == null) {
            Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(this::initOwner);
        }
        return showAndWait();
    }
}

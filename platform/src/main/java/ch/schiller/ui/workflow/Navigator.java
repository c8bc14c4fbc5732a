/*
 * Sets up the main window as a BorderPane with a top bar (back button, title, spacer, actions) and
 * the current view's content in the center. The history is a stack of the views that were left.
 * navigate pushes and pauses, back pops after pausing, stopping and destroying the current view,
 * and display wires a view in and resumes it. The current view is exposed read-only.
 */
package ch.schiller.ui.workflow;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import org.controlsfx.control.action.ActionUtils;

/**
 * The main window's content: shows one {@link ActivityView} at a time with its title and actions, and
 * keeps the views it came from, so that {@link #back()} returns to them. Switching pauses the view that
 * is left and resumes the one that is shown; a view that is left for good is destroyed.
 */
public class Navigator extends BorderPane {

    /**
     * A stack whose top is the view that was shown just before the current one. The current view
     * itself is never in it.
     */
    private final Deque<ActivityView> history = new ArrayDeque<>();
    private final ReadOnlyObjectWrapper<ActivityView> current = new ReadOnlyObjectWrapper<>(this, "current");
    private final Label title = new Label();
    private final HBox actionBar = new HBox(8);
    /**
     * The label is a left arrow, given as a Unicode escape.
     */
    private final Button backButton = new Button("\u2190");

    public Navigator() {
        getStyleClass().add("navigator");
        title.getStyleClass().add("navigator-title");
        actionBar.getStyleClass().add("action-bar");
        actionBar.setAlignment(Pos.CENTER_RIGHT);
        backButton.setOnAction(e -> back());
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox top = new HBox(8, backButton, title, spacer, actionBar);
        top.setAlignment(Pos.CENTER_LEFT);
        top.getStyleClass().add("navigator-bar");
        setTop(top);
        // Disabled at first because the history is empty; display updates it after every switch.
        backButton.setDisable(true);
    }

    /** Shows the view on top of the current one; a view already open is returned to. */
    public void navigate(ActivityView view) {
        ActivityView shown = current.get();
        if (shown == view) {
            return;
        }
        // Going to a view that is already in the history pops back to it through back. Every view
        // above it is destroyed instead of a second copy being stacked.
        if (history.contains(view)) {
            while (current.get() != view) {
                back();
            }
            return;
        }
        // The view being left is only paused, not stopped, so its content and state survive for a
        // later back.
        if (shown != null) {
            shown.onPause();
            history.push(shown);
        }
        display(view);
    }

    /** Leaves the current view for good and returns to the one it was opened from. */
    public void back() {
        // With no history this does nothing, so the first view shown can never be left this way.
        if (history.isEmpty()) {
            return;
        }
        ActivityView left = current.get();
        // Pauses, stops and destroys in that order, so the content is released. If the same view
        // object is navigated to again, onCreate and onStart run anew.
        left.onPause();
        left.onStop();
        left.onDestroy();
        display(history.pop());
    }

    /** Returns to the first view, leaving every other for good. */
    public void home() {
        while (!history.isEmpty()) {
            back();
        }
    }

    public ReadOnlyObjectProperty<ActivityView> currentViewProperty() {
        return current.getReadOnlyProperty();
    }

    private void display(ActivityView view) {
        // Read before getContent, because getContent creates the content and would always make
        // isCreated true.
        boolean created = view.isCreated();
        Region content = view.getContent();
        if (!created) {
            view.onStart();
        }
        current.set(view);
        title.setText(view.getTitle());
        title.setGraphic(view.getGraphic());
        // Rebuilds the buttons from the view's actions as they are at this moment.
        actionBar.getChildren().setAll(view.getActions().stream().map(ActionUtils::createButton).toList());
        backButton.setDisable(history.isEmpty());
        setCenter(content);
        // Resume comes last, after the view is current and its content is in the scene.
        view.onResume();
    }
}

/*
 * Represents an action that a view puts in the navigator bar. It adds a fixed key, which
 * identifies the action apart from its shown text, and an observable active flag that buttons or
 * listeners can follow for on/off actions. The second constructor wires a plain Runnable as the
 * fire handler.
 */
package ch.schiller.ui.workflow;

import org.controlsfx.control.action.Action;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;

/**
 * An action that a view offers in the navigator's action bar. The key identifies it; the active flag
 * is for actions that switch something on and off.
 */
public class ActivityAction extends Action {

    private final String key;
    /**
     * The bean and name are set, so listeners can tell which property changed; the flag starts
     * false.
     */
    private final BooleanProperty active = new SimpleBooleanProperty(this, "active");

    public ActivityAction(String key, String text, Node graphic) {
        super(text);
        this.key = key;
        setGraphic(graphic);
    }

    /** An action that runs the handler when it is fired. */
    public ActivityAction(String key, String text, Node graphic, Runnable handler) {
        this(key, text, graphic);
        // The event itself is dropped, and only the Runnable runs. The handler must not be null by
        // the time the action fires.
        setEventHandler(e -> handler.run());
    }

    public final String getKey() {
        return key;
    }

    public final BooleanProperty activeProperty() {
        return active;
    }

    public final boolean isActive() {
        return active.get();
    }

    public final void setActive(boolean value) {
        active.set(value);
    }
}

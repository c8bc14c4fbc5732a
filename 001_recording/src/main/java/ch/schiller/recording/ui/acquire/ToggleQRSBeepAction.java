/*
 * Toolbar action that flips its own active state each time it fires, and shows a heartbeat icon
 * with the translated On or Off text to match.
 */
package ch.schiller.recording.ui.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.TextIcon;
import ch.schiller.ui.workflow.ActivityAction;

import javafx.beans.binding.Bindings;

public final class ToggleQRSBeepAction extends ActivityAction {

    public static final String KEY = "ToggleQRSBeepAction";

    public ToggleQRSBeepAction() {
        // No graphic is passed here, because the binding below supplies it.
        super(
                KEY,
                I18N.translate(ToggleQRSBeepAction.class, "ToggleQRSBeepAction.Text"),
                null);

        setEventHandler(e -> setActive(!isActive()));
        // Both icons are created once and the binding swaps between them, so the graphic follows
        // activeProperty whether this handler or other code changes it.
        graphicProperty().bind(Bindings.when(activeProperty())
                .then(new TextIcon(
                        I18N.translate(ToggleQRSBeepAction.class, "ToggleQRSBeepAction.On.Text"),
                        ESchillerIcon.HEARTBEAT))
                .otherwise(new TextIcon(
                        I18N.translate(ToggleQRSBeepAction.class, "ToggleQRSBeepAction.Off.Text"),
                        ESchillerIcon.HEARTBEAT)));
        getStyleClass().add("navigation-action");
    }
}

/*
 * Gives a node a styled tooltip that shows after 200 ms, stays until the pointer leaves, and wraps
 * long text. The constructor installs it at once. It also adds press and exit handlers, so a touch
 * press opens the tooltip and leaving the node closes it.
 */
package ch.schiller.ui.tooltip;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

/**
 * The workstation's tooltip: installed on its node at once, shown quickly and for as long as the pointer
 * stays, and also on a tap (touch screens have no hover). Style class {@code sema-tooltip}.
 */
public class SemaTooltip extends Tooltip {

    public SemaTooltip(Node owner) {
        getStyleClass().add("sema-tooltip");
        setShowDelay(Duration.millis(200));
        setShowDuration(Duration.INDEFINITE);
        setWrapText(true);
        Tooltip.install(owner, this);
        // Opens on a press only when the tooltip is not already open, the owner is in a scene, and
        // there is text or a graphic to show. It appears 16 px below the press point so the finger
        // does not cover it.
        owner.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
            if (!isShowing() && owner.getScene() != null && (getText() != null || getGraphic() != null)) {
                show(owner, e.getScreenX(), e.getScreenY() + 16);
            }
        });
        // Because the show duration is indefinite, this exit handler is what closes the tooltip.
        owner.addEventHandler(MouseEvent.MOUSE_EXITED, e -> hide());
    }
}

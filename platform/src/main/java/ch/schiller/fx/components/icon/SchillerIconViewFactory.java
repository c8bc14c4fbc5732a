/*
 * Creates a fresh icon view on each call, because a JavaFX node can have only one parent at a
 * time.
 */
package ch.schiller.fx.components.icon;

import javafx.scene.control.Label;

/** Creates the views of {@link ESchillerIcon}s. */
public final class SchillerIconViewFactory {

    private SchillerIconViewFactory() {
    }

    /** A new label that shows the icon; each call gives a new node, so it can be placed anywhere. */
    public static Label createGlyph(ESchillerIcon icon) {
        return new SchillerIconView(icon);
    }
}

/*
 * Combines an icon view and a text in one label; ContentDisplay.TOP places the graphic above the
 * text.
 */
package ch.schiller.fx.components.icon;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;

/** An icon with a short text below it, as shown on the buttons of switching actions (style class {@code text-icon}). */
public class TextIcon extends Label {

    public TextIcon(String text, ESchillerIcon icon) {
        super(text, new SchillerIconView(icon));
        getStyleClass().add("text-icon");
        setContentDisplay(ContentDisplay.TOP);
    }
}

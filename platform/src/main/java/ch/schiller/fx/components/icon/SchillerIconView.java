/*
 * Turns one icon constant into a label: a path icon becomes an even-odd filled SVG shape set as
 * the graphic, and a text icon becomes the label text.
 */
package ch.schiller.fx.components.icon;

import javafx.scene.control.Label;
import javafx.scene.shape.FillRule;
import javafx.scene.shape.SVGPath;

/**
 * A label showing one {@link ESchillerIcon}: its shape as graphic, or its text. Style classes
 * {@code schiller-icon} and the icon's own class (see {@link ESchillerIcon#getStyleClass()}).
 */
public class SchillerIconView extends Label {

    private final ESchillerIcon icon;

    public SchillerIconView(ESchillerIcon icon) {
        this.icon = icon;
        getStyleClass().addAll("schiller-icon", icon.getStyleClass());
        if (icon.getPath() != null) {
            SVGPath shape = new SVGPath();
            shape.setContent(icon.getPath());
            shape.setFillRule(FillRule.EVEN_ODD);
            // The shape gets its own style class so that stylesheets can colour the graphic
            // separately from the label.
            shape.getStyleClass().add("icon-shape");
            setGraphic(shape);
        } else {
            setText(icon.getText());
        }
    }
}

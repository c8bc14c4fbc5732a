/*
 * Contract for views split into a header node and a resizable content region below it.
 */
package ch.schiller.ui.contentheader;

import javafx.scene.Node;
import javafx.scene.layout.Region;

/** A part of a view made of a header (title and controls) and the content below it. */
public interface IContentHeaderNode {

    Node getHeader();

    Region getContent();
}

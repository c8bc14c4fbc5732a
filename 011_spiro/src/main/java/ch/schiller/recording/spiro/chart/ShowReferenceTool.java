/*
 * A sidebar toggle button showing only the spirometry reference icon; its id and style classes let
 * CSS and lookups find it.
 */
package ch.schiller.recording.spiro.chart;

import ch.schiller.fx.components.icon.ESchillerIcon;

import javafx.scene.control.ToggleButton;

public final class ShowReferenceTool extends ToggleButton {

   public ShowReferenceTool() {
      super(null, ESchillerIcon.SPIRO_REF.createIconLabel());
      setId("ShowReferenceTool");
      getStyleClass().addAll("sidebar-tool", "spirometry-reference-tool");
   }
}

/*
 * Toolbar action that flips its own active flag on each trigger and shows a blood-pressure icon
 * whose caption follows that flag.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.fx.components.icon.TextIcon;
import ch.schiller.ui.workflow.ActivityAction;

import javafx.beans.binding.Bindings;

public final class ToggleNIBPAction extends ActivityAction {

	/**
	 * Identifier passed to ActivityAction.
	 */
	public static final String KEY = "ToggleNIBPAction";

	public ToggleNIBPAction() {
		super(KEY, I18N.translate(ToggleNIBPAction.class, "ToggleNIBPAction.Text"), null);
		setEventHandler(e -> {
			setActive(!isActive());
		});
		// Both icons are created once, and the binding swaps between them. While active the
		// caption uses the "Off" text, and while inactive the "On" text, so the caption names the
		// state a press would switch to.
		graphicProperty().bind(Bindings.when(activeProperty()).then(new TextIcon(I18N.translate(ToggleNIBPAction.class, "ToggleNIBPAction.Off.Text"), ESchillerIcon.BLOOD_PRESSURE)).otherwise(new TextIcon(I18N.translate(ToggleNIBPAction.class, "ToggleNIBPAction.On.Text"), ESchillerIcon.BLOOD_PRESSURE)));
		getStyleClass().add("navigation-action");
	}
}

/*
 * A cycle action over the given wave speeds, starting at the default value and labelling each
 * speed with a translated text that includes its speed value.
 */
package ch.schiller.recording;

import ch.schiller.commons.I18N;
import ch.schiller.commons.fx.ReadOnlyStringConverter;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.ui.settings.EWaveWidgetSpeed;
import ch.schiller.ui.workflow.CycleAction;

import java.util.List;

public class DisplaySpeedAction extends CycleAction<EWaveWidgetSpeed> {

    public DisplaySpeedAction(List<EWaveWidgetSpeed> availableSpeeds, EWaveWidgetSpeed defaultValue) {
        super(I18N.translate(DisplaySpeedAction.class, "DisplaySpeedAction.Name"),
              ESchillerIcon.ECG_SPEED,
              new ReadOnlyStringConverter<>(DisplaySpeedAction::convertSpeedToString));

        getStyleClass().add("speed-action");

        // The supplied list sets both the available choices and their cycle order.
        getItems().setAll(availableSpeeds);
        selectedItemProperty().set(defaultValue);
    }

    private static String convertSpeedToString(EWaveWidgetSpeed speed) {
        // getSpeed supplies the argument of the translated text.
        return I18N.translate(DisplaySpeedAction.class, "DisplaySpeedAction.ValueText", speed.getSpeed());
    }
}

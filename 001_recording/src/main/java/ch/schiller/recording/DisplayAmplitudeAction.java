/*
 * A cycle action that lets the user step through a given list of wave amplitudes, showing each one
 * through a translated label that embeds its amplitude value.
 */
package ch.schiller.recording;

import ch.schiller.commons.I18N;
import ch.schiller.commons.fx.ReadOnlyStringConverter;
import ch.schiller.fx.components.icon.ESchillerIcon;
import ch.schiller.ui.settings.EWaveWidgetAmplitude;
import ch.schiller.ui.workflow.CycleAction;

import java.util.List;

/**
 * {@link CycleAction} which allows to cycle the available display amplitudes
 */
public class DisplayAmplitudeAction extends CycleAction<EWaveWidgetAmplitude> {

    public DisplayAmplitudeAction(List<EWaveWidgetAmplitude> availableValues, EWaveWidgetAmplitude defaultValue) {
        super(I18N.translate(DisplayAmplitudeAction.class, "DisplayAmplitudeAction.Name"),
              ESchillerIcon.ECG_AMPLITUDE,
              new ReadOnlyStringConverter<>(DisplayAmplitudeAction::convertAmplitudeToString));
        getStyleClass().add("amplitude-action");
        // Items replace any existing ones in the given order, which is the cycle order; the
        // default value then becomes the initial selection.
        getItems().setAll(availableValues);
        selectedItemProperty().set(defaultValue);
    }

    /**
     * Converter for converting the amplitude value into a human readable string
     */
    private static String convertAmplitudeToString(EWaveWidgetAmplitude amplitude) {
        // The numeric amplitude is passed as the argument of the translated value text.
        return I18N.translate(DisplayAmplitudeAction.class, "DisplayAmplitudeAction.ValueText",
                              amplitude.getAmplitude());
    }
}

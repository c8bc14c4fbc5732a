/*
 * Formats and parses heights for text fields, converting between the stored integer and the unit
 * chosen in an observable setting by that unit's factor.
 */
package ch.schiller.fx.components.converter;

import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.fx.components.NumberValidator;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

/**
 * Shows a stored height (in the unit {@link EHeight} converts from) in the unit of the setting, for example {@code 180 cm}, and reads such a
 * text (the unit may be left out) back. The unit is read at each call; without one, centimetres.
 */
public class HeightConverter extends StringConverter<Integer> {

    private final ObservableValue<EHeight> unit;

    public HeightConverter(ObservableValue<EHeight> unit) {
        this.unit = unit;
    }

    @Override
    public String toString(Integer height) {
        EHeight shown = unit();
        // The pattern #0.## keeps at most two decimals and drops trailing zeros, so a quotient of
        // 180.456 shows as 180.46 and 180.0 shows as 180.
        return height == null ? "" : new DecimalFormat("#0.##").format((double) height / shown.getFactor()) + " " + shown.name();
    }

    @Override
    public Integer fromString(String text) {
        EHeight shown = unit();
        // Only the current unit's name is stripped, wherever it appears in the text, before
        // parsing; a null parse result passes through as null.
        BigDecimal value = text == null ? null : NumberValidator.parse(text.replace(shown.name(), ""));
        return value == null ? null : Math.round(value.floatValue() * shown.getFactor());
    }

    private EHeight unit() {
        return unit == null || unit.getValue() == null ? EHeight.cm : unit.getValue();
    }
}

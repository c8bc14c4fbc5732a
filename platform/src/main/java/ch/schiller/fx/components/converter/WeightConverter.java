/*
 * Formats and parses weights for text fields, converting between the stored integer and the unit
 * of an observable setting by that unit's factor; it follows the height converter step for step.
 */
package ch.schiller.fx.components.converter;

import ch.schiller.ecg.pdms.model.EWeight;
import ch.schiller.fx.components.NumberValidator;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

/**
 * Shows a stored weight (in the unit {@link EWeight} converts from) in the unit of the setting, for example {@code 72 kg}, and reads such a
 * text (the unit may be left out) back. The unit is read at each call; without one, kilograms.
 */
public class WeightConverter extends StringConverter<Integer> {

    private final ObservableValue<EWeight> unit;

    public WeightConverter(ObservableValue<EWeight> unit) {
        this.unit = unit;
    }

    @Override
    public String toString(Integer weight) {
        EWeight shown = unit();
        return weight == null ? "" : new DecimalFormat("#0.##").format((double) weight / shown.getFactor()) + " " + shown.name();
    }

    @Override
    public Integer fromString(String text) {
        EWeight shown = unit();
        BigDecimal value = text == null ? null : NumberValidator.parse(text.replace(shown.name(), ""));
        // The parsed number is multiplied by the factor as a float and rounded half up to an int,
        // so any fraction below one stored unit is lost.
        return value == null ? null : Math.round(value.floatValue() * shown.getFactor());
    }

    private EWeight unit() {
        return unit == null || unit.getValue() == null ? EWeight.kg : unit.getValue();
    }
}

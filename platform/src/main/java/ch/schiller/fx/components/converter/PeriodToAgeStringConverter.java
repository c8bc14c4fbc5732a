/*
 * Turns a period into a translated age text, picking the coarsest unit that fits; it only formats,
 * so it cannot back an editable field.
 */
package ch.schiller.fx.components.converter;

import ch.schiller.commons.I18N;

import java.time.Period;

import javafx.util.StringConverter;

/**
 * Shows an age: whole years from two years on ({@code 42 y}), years and months from one year on
 * ({@code 1 y 4 m}), months below one year and days below one month. A missing or negative age shows the
 * text given for no value.
 */
public class PeriodToAgeStringConverter extends StringConverter<Period> {

    private final String noValueText;

    /** @param noValueText the text for a missing age; null shows an empty text */
    public PeriodToAgeStringConverter(String noValueText) {
        this.noValueText = noValueText == null ? "" : noValueText;
    }

    @Override
    public String toString(Period period) {
        // isNegative is true when any of years, months or days is below zero.
        if (period == null || period.isNegative()) {
            return noValueText;
        }
        // normalized folds whole years out of the months but leaves days alone, so 14 months reads
        // as 1 year 2 months and gets the years-and-months text.
        Period age = period.normalized();
        if (age.getYears() >= 2) {
            // From two years on the months are dropped, so 2 years 11 months shows only the 2.
            return translate("Years", age.getYears());
        }
        if (age.getYears() == 1) {
            return translate("YearsMonths", age.getYears(), age.getMonths());
        }
        if (age.getMonths() > 0) {
            return translate("Months", age.getMonths());
        }
        return translate("Days", age.getDays());
    }

    @Override
    public Period fromString(String string) {
        throw new UnsupportedOperationException("ages are only shown");
    }

    private static String translate(String key, Object... args) {
        return I18N.translate(PeriodToAgeStringConverter.class, "PeriodToAgeStringConverter." + key, args);
    }
}

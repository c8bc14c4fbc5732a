/*
 * Lists the base units with their symbols.
 */
package ch.schiller.ecg.data;

import java.util.Locale;

/** The base unit of a signal; values are stored at an {@link EResolution} of it. */
public enum EUnit {
    /**
     * The empty symbol serves signals without a physical unit, such as the wave onsets, the scores
     * and the pad impedance channel.
     */
    None(""),
    Volt("V"),
    Second("s"),
    VoltPerSecond("V/s"),
    Liter("l"),
    LiterPerSecond("l/s"),
    LiterPerMinute("l/min"),
    Percent("%"),
    BeatsPerMinute("bpm"),
    BreathsPerMinute("1/min"),
    RPM("rpm"),
    Watt("W"),
    WattPerKilogram("W/kg"),
    KilometerPerHour("km/h"),
    MillimeterOfMercury("mmHg"),
    MillimolPerLiter("mmol/l"),
    Degree("°"),
    DegreeCelsius("°C");

    private final String acronym;

    EUnit(String acronym) {
        this.acronym = acronym;
    }

    public String getAcronym() {
        return acronym;
    }

    /** Unit symbols are the same in every language. */
    public String getAcronym(Locale locale) {
        return acronym;
    }
}

/*
 * Checks the string converters for height, weight, dates, zoned times, ages and AWT colours
 * against fixed values, with the default locale forced to US for the class and restored
 * afterwards. The height, weight, date and time converters are handed JavaFX properties holding
 * the chosen unit or format. The tests change those properties after construction, showing that
 * each converter reads them on every call.
 */
package ch.schiller.fx.components.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.EHeight;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.ecg.pdms.model.EWeight;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConverterTest {

    private static Locale previous;

    @BeforeAll
    static void setUp() {
        previous = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterAll
    static void tearDown() {
        Locale.setDefault(previous);
    }

    @Test
    void heightIsShownAndReadInTheUnitOfTheSetting() {
        SimpleObjectProperty<EHeight> unit = new SimpleObjectProperty<>(EHeight.cm);
        HeightConverter converter = new HeightConverter(unit);
        // Stored heights are whole multiples of cm.getFactor(), so 180 cm is 180 * cm and "180.5
        // cm" reads back as 1805 * cm / 10.
        int cm = EHeight.cm.getFactor();
        assertEquals("180 cm", converter.toString(180 * cm));
        assertEquals(1805 * cm / 10, converter.fromString("180.5 cm"));
        // Switching the property to metres changes the output of the same converter: the stored
        // 180 cm shows as "1.8 m", and a bare "1.75" is read in metres as 175 cm.
        unit.set(EHeight.m);
        assertEquals("1.8 m", converter.toString(180 * cm));
        assertEquals(175 * cm, converter.fromString("1.75"));
        // Text that is not a number gives null, and a null height gives an empty string.
        assertNull(converter.fromString("tall"));
        assertEquals("", converter.toString(null));
    }

    @Test
    void weightIsShownAndReadInKilograms() {
        WeightConverter converter = new WeightConverter(new SimpleObjectProperty<>(EWeight.kg));
        int kg = EWeight.kg.getFactor();
        // 72.5 kg is stored as 725 * kg / 10 and shown with one decimal.
        assertEquals("72.5 kg", converter.toString(725 * kg / 10));
        assertEquals(81 * kg, converter.fromString("81"));
    }

    @Test
    void datesFollowTheDateFormatSetting() {
        SimpleObjectProperty<EDateFormat> format = new SimpleObjectProperty<>(EDateFormat.Format1);
        LocalDateConverter converter = new LocalDateConverter(format, false, false);
        LocalDate date = LocalDate.of(1961, 3, 7);
        // Format1 writes and parses day.month.four-digit year. Format4 writes year-month-day, and
        // a true second constructor argument shortens the year to two digits. Text in neither
        // shape gives null.
        assertEquals("07.03.1961", converter.toString(date));
        assertEquals(date, converter.fromString("07.03.1961"));
        format.set(EDateFormat.Format4);
        assertEquals("1961-03-07", converter.toString(date));
        assertEquals("61-03-07", new LocalDateConverter(format, true, false).toString(date));
        assertNull(converter.fromString("7 March"));
    }

    @Test
    void zonedTimesAreShownAsTheirOwnLocalTime() {
        // 14:05:09 at UTC+2 is expected as 14:05 regardless of the default zone, because the
        // converter prints the time's own local fields.
        ZonedDateTime time = ZonedDateTime.of(2024, 5, 1, 14, 5, 9, 0, ZoneOffset.ofHours(2));
        SimpleBooleanProperty seconds = new SimpleBooleanProperty(false);
        ZonedAsLocalDateTimeConverter converter = new ZonedAsLocalDateTimeConverter(seconds,
                new SimpleObjectProperty<>(EDateFormat.Format1), new SimpleObjectProperty<>(ETimeFormat.Format1));
        assertEquals("01.05.2024 14:05", converter.toString(time));
        // The seconds property is read per call, so seconds appear without a new converter.
        seconds.set(true);
        assertEquals("01.05.2024 14:05:09", converter.toString(time));
        // The text carries no offset, so only the local date-time of the parsed value is compared.
        assertEquals(time.toLocalDateTime(), converter.fromString("01.05.2024 14:05:09").toLocalDateTime());
    }

    @Test
    void agesAreShownInYearsMonthsOrDays() {
        PeriodToAgeStringConverter converter = new PeriodToAgeStringConverter("no birth date");
        // A period of 45 years, 3 months and 2 days shows only years. An unnormalised 16 months
        // shows as 1 y 4 m. Under a year only months show, and under a month only days. A null
        // period shows the constructor's text, and a negative period with null text gives an empty
        // string.
        assertEquals("45 y", converter.toString(Period.of(45, 3, 2)));
        assertEquals("1 y 4 m", converter.toString(Period.ofMonths(16)));
        assertEquals("5 m", converter.toString(Period.of(0, 5, 20)));
        assertEquals("12 d", converter.toString(Period.ofDays(12)));
        assertEquals("no birth date", converter.toString(null));
        assertEquals("", new PeriodToAgeStringConverter(null).toString(Period.ofYears(-1)));
    }

    @Test
    void awtColoursKeepTheirComponents() {
        // AWT components from 0 to 255 become 0 to 1: red 255 is 1.0, blue 51 is 0.2 and alpha 128
        // is 128 / 255.
        javafx.scene.paint.Color color = AwtToFxColorConverter.convert(new java.awt.Color(255, 0, 51, 128));
        assertEquals(1.0, color.getRed(), 1e-6);
        assertEquals(0.2, color.getBlue(), 1e-6);
        assertEquals(128 / 255.0, color.getOpacity(), 1e-6);
    }
}

/*
 * Lists five calibration readings, relative humidity, absolute pressure, altitude, temperature and
 * the time of the last calibration, under a sensor title in a two-column info pane, each row's
 * value computed from the pane's event list.
 */
package ch.schiller.recording.spiro.ui;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.EDateFormat;
import ch.schiller.ecg.pdms.model.ETemperature;
import ch.schiller.ecg.pdms.model.ETimeFormat;
import ch.schiller.fx.components.converter.ZonedAsLocalDateTimeConverter;
import ch.schiller.recording.spiro.SpirometryUtils;

import javafx.beans.property.ReadOnlyObjectProperty;

public class SensorInfoPane extends SpirometryInfoPane {

    public SensorInfoPane(final boolean displaySeconds, final ReadOnlyObjectProperty<EDateFormat> dateFormatSetting,
            final ReadOnlyObjectProperty<ETimeFormat> timeFormatSetting, final ReadOnlyObjectProperty<ETemperature> temperatureUnitSetting,
            final ReadOnlyObjectProperty<EAltitude> altitudeUnitSetting) {
        super(2);
        setTitle(I18N.translate(SensorInfoPane.class, "SensorInfoPane.Sensor.Text"));
        int rowIdx = 1;
        // Rows start at 1 because the base class puts the title in row 0.
        addRow(I18N.translate(SensorInfoPane.class, "SensorInfoPane.Humidity.Text"), SpirometryUtils::getCalibrationRelHumidityAsString,
                rowIdx++);
        addRow(I18N.translate(SensorInfoPane.class, "SensorInfoPane.Pressure.Text"), SpirometryUtils::getCalibrationAbsPressureAsString,
                rowIdx++);
        // The altitude and temperature units are read from their settings only when the value is
        // recomputed, which happens when a new event list is set; changing a unit setting alone
        // leaves the shown text as it is.
        addRow(I18N.translate(SensorInfoPane.class, "SensorInfoPane.Altitude.Text"),
                eventList -> SpirometryUtils.getCalibrationAltitudeAsString(eventList, altitudeUnitSetting.get()), rowIdx++);
        addRow(I18N.translate(SensorInfoPane.class, "SensorInfoPane.Temperature.Text"),
                eventList -> SpirometryUtils.getCalibrationTemperatureAsString(eventList, temperatureUnitSetting.get()), rowIdx++);
        // A new converter built from the seconds flag and the date and time settings formats the
        // last calibration on each recomputation.
        addRow(I18N.translate(SensorInfoPane.class, "SensorInfoPane.LastCalibration.Text"),
                eventList -> SpirometryUtils.getLastCalibrationAsString(eventList,
                        new ZonedAsLocalDateTimeConverter(displaySeconds, dateFormatSetting, timeFormatSetting)),
                rowIdx++);
    }
}

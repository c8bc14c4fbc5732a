/*
 * Records a CALIBRATION event holding the calibration time and the ambient values as raw shorts,
 * in the units the class comment names. The getters return the shorts widened to int and
 * unchanged, so callers apply no scaling. The renderer shows only the calibration date, in ISO
 * form.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

import java.time.ZonedDateTime;

/**
 * The calibration of the spirometer that a recording was made with: when it was done and the ambient conditions
 * (relative humidity in %, temperature in degrees Celsius, altitude in metres, pressure in hPa) and the deviation it
 * accepted (in %).
 */
public class CalibrationEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ZonedDateTime dateTime;
    private final short relHumidity;
    private final short temperature;
    private final short altitude;
    private final short pressure;
    private final short acceptedDeviation;

    /**
     * All values are stored as given; dateTime may be null, and the renderer then shows an empty
     * text.
     */
    public CalibrationEvent(int timestamp, ZonedDateTime dateTime, short relHumidity, short temperature, short altitude,
            short pressure, short acceptedDeviation) {
        super(EEventType.CALIBRATION, timestamp);
        this.dateTime = dateTime;
        this.relHumidity = relHumidity;
        this.temperature = temperature;
        this.altitude = altitude;
        this.pressure = pressure;
        this.acceptedDeviation = acceptedDeviation;
    }

    /** When the calibration was done. */
    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    /** When the calibration was done; the same as {@link #getDateTime()}. */
    public ZonedDateTime getCalibrationDateTime() {
        return dateTime;
    }

    /**
     * Widens the stored short without scaling; for example, a stored 45 returns 45, meaning 45 %.
     */
    public int getCalibrationRelHumidity() {
        return relHumidity;
    }

    public int getCalibrationTemperature() {
        return temperature;
    }

    public int getCalibrationAltitude() {
        return altitude;
    }

    public int getCalibrationAbsPressure() {
        return pressure;
    }
}

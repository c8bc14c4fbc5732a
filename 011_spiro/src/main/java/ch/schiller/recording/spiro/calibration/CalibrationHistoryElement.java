/*
 * Stores one calibration run: when and by whom it was done, ambient conditions, measured volumes
 * and flow, gain corrections and device identity, with JAXB mapping each field directly.
 * Temperature and altitude are kept in tenths and converted on request. Identity for equals and
 * hashCode rests only on user and timestamp, and a nested adapter writes the timestamp as ISO
 * zoned date-time text.
 */
package ch.schiller.recording.spiro.calibration;

import ch.schiller.commons.Strings;
import ch.schiller.ecg.pdms.model.EAltitude;
import ch.schiller.ecg.pdms.model.ETemperature;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Container class for a calibration entry.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class CalibrationHistoryElement {

	/**
	 * JAXB reads and writes this field as ISO zoned text through the nested adapter.
	 */
	@XmlJavaTypeAdapter(ZonedDateTimeAdapter.class)
	private ZonedDateTime dateTime;
	private String user;
	private int relPressure;
	private int temperature;
	private int humidity;
	private int altitude;
	private int refVolume;
	private int averageAbsoluteFlow;
	private int absInspirationVolume;
	private int absExpirationVolume;
	private int relInspirationVolume;
	private int relExpirationVolume;
	private int inspirationGainCorrection;
	private int expirationGainCorrection;
	private int inspirationBTPSGainFactor;
	private int expirationBTPSGainFactor;
	private String deviceModel;
	private String deviceSerial;
	private String deviceVersion;

	/**
	 * Empty constructor for JAXB.
	 */
	public CalibrationHistoryElement() {
	}

	public CalibrationHistoryElement(final ZonedDateTime dateTime, final String user, final int relPressure, final int temperature,
			final int humidity, final int altitude, final int refVolume, final int averageAbsoluteFlow,
			final int absInspirationVolume, final int absExpirationVolume, final int relInspirationVolume,
			final int relExpirationVolume, final int inspirationGainCorrection, final int expirationGainCorrection,
			final int inspirationBTPSGainFactor, final int expirationBTPSGainFactor, final String deviceModel,
			final String deviceSerial, final String deviceVersion) {
		this.dateTime = dateTime;
		this.user = user;
		this.relPressure = relPressure;
		this.temperature = temperature;
		this.humidity = humidity;
		this.altitude = altitude;
		this.refVolume = refVolume;
		this.averageAbsoluteFlow = averageAbsoluteFlow;
		this.absInspirationVolume = absInspirationVolume;
		this.absExpirationVolume = absExpirationVolume;
		this.relInspirationVolume = relInspirationVolume;
		this.relExpirationVolume = relExpirationVolume;
		this.inspirationGainCorrection = inspirationGainCorrection;
		this.expirationGainCorrection = expirationGainCorrection;
		this.inspirationBTPSGainFactor = inspirationBTPSGainFactor;
		this.expirationBTPSGainFactor = expirationBTPSGainFactor;
		this.deviceModel = deviceModel;
		this.deviceSerial = deviceSerial;
		this.deviceVersion = deviceVersion;
	}

	public ZonedDateTime getDateTime() {
		return this.dateTime;
	}

	public String getUser() {
		return this.user;
	}

	public int getRelPressure() {
		return this.relPressure;
	}

	/**
	 * Returns the raw temperature value. Must be divided by 10 to
	 * get valid Celsius value.
	 */
	public int getTemperature() {
		return this.temperature;
	}

	public int getTemperature(final ETemperature unit) {
		// Dividing by 10.0f keeps the tenth for conversion, and the int cast then truncates toward
		// zero, so raw 235 gives 23 Celsius and raw -15 gives -1. A null unit makes the switch
		// throw NullPointerException before any case runs.
		final float temp = (this.temperature / 10.0f);
		switch(unit){
			case Celcius:
				return (int)temp;
			case Fahrenheit:
				// The Fahrenheit conversion runs on the unrounded Celsius float, and only its
				// result is truncated.
				return (int)ETemperature.celsiusToFahrenheit(temp);
		default:
			throw new IllegalStateException("Unhandled temperature unit: " + unit);
		}
	}

	public int getHumidity() {
		return this.humidity;
	}

	/**
	 * Returns the raw altitude. Must be divided by 10 to get
	 * valid meter value.
	 */
	public int getAltitude() {
		return this.altitude;
	}

	public int getAltitude(final EAltitude unit) {
		// Same scheme as temperature: raw 4505 becomes 450.5 and is returned as 450 meters, while
		// feet are converted from 450.5 before truncation.
		final float alt = (this.altitude / 10.0f);
		switch(unit){
			case Meter:
				return (int)alt;
			case Feet:
				return (int)EAltitude.meterToFeet(alt);
		default:
			throw new IllegalStateException("Unhandled altitude unit: " + unit);
		}
	}

	public int getRefVolume() {
		return this.refVolume;
	}

	public int getAverageAbsoluteFlow() {
		return this.averageAbsoluteFlow;
	}

	public int getAbsInspirationVolume() {
		return this.absInspirationVolume;
	}

	public int getAbsExpirationVolume() {
		return this.absExpirationVolume;
	}

	public int getRelInspirationVolume() {
		return this.relInspirationVolume;
	}

	public int getRelExpirationVolume() {
		return this.relExpirationVolume;
	}

	public int getInspirationGainCorrection() {
		return this.inspirationGainCorrection;
	}

	public int getExpirationGainCorrection() {
		return this.expirationGainCorrection;
	}

	public int getInspirationBTPSGainFactor() {
		return this.inspirationBTPSGainFactor;
	}

	public int getExpirationBTPSGainFactor() {
		return this.expirationBTPSGainFactor;
	}

	public String getDeviceModel() {
		return this.deviceModel;
	}

	public String getDeviceSerial() {
		return this.deviceSerial;
	}

	public String getDeviceVersion() {
		return this.deviceVersion;
	}

	@Override
	public int hashCode() {
		// Covers only dateTime and user, matching equals, so entries that differ only in their
		// measurements hash alike.
		int hash = 5;
		hash = 67 * hash + Objects.hashCode(this.dateTime);
		hash = 67 * hash + Objects.hashCode(this.user);
		return hash;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final CalibrationHistoryElement other = (CalibrationHistoryElement)obj;
		// Only user and timestamp decide equality, so a HashSet of entries, as in
		// CalibrationHistory, keeps just one of two runs by the same user at the same instant even
		// if their values differ. ZonedDateTime equality also compares the zone, so the same
		// instant in two zones counts as different.
		if (!Objects.equals(this.user, other.user)) {
			return false;
		}
		return Objects.equals(this.dateTime, other.dateTime);
	}

	/**
	 * Converts between ZonedDateTime and ISO_ZONED_DATE_TIME text, which carries the offset and
	 * zone id, so a round trip restores the zone.
	 */
	private static class ZonedDateTimeAdapter extends XmlAdapter<String, ZonedDateTime> {

		@Override
		public ZonedDateTime unmarshal(final String value) {
			// Text that Strings.isNotBlank rejects becomes null instead of being parsed, and
			// malformed non-blank text throws DateTimeParseException.
			return Strings.isNotBlank(value) ? ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME) : null;
		}

		@Override
		public String marshal(final ZonedDateTime value) {
			// A null timestamp marshals to null.
			return value != null ? value.format(DateTimeFormatter.ISO_ZONED_DATE_TIME) : null;
		}
	}

}

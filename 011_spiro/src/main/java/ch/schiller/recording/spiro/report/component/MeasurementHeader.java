/*
 * Draws a report header block of labels and values taken from the event list. It shows the record
 * config's translated getNormal value, the calibration humidity, pressure, altitude and
 * temperature, the smoking history (cigarettes per day, years and pack years) and, if configured,
 * the date of the last calibration. The constructor looks up the events once, and draw then writes
 * four text blocks at fixed offsets from getAbsX/getAbsY: bold labels, calibration values, a
 * second column of labels and the smoking values. Rows line up across the blocks only because each
 * block uses the same 9.6 leading and the same count of newLine calls. Absent data prints "-".
 */
package ch.schiller.recording.spiro.report.component;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.event.CalibrationEvent;
import ch.schiller.ecg.pdms.model.event.SmokingEvent;
import ch.schiller.ecg.pdms.model.event.spirometry.SpirometryRecordConfigEvent;
import ch.schiller.reporting.IGraphicsContext;
import ch.schiller.reporting.IGraphicsContext.EFontType;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.component.AbstractReportComponent;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.helper.EReportAlign;

import java.awt.Color;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;
import java.util.Optional;

public final class MeasurementHeader extends AbstractReportComponent {

	/**
	 * Divisor that turns cigarettes per day times years into pack years.
	 */
	private static final int CIGARETTES_PER_PACK = 20;
	/**
	 * Not wrapped in Optional: draw calls getNormal on it unconditionally, so a
	 * SPIROMETRY_RECORD_CONFIG event must exist before draw runs.
	 */
	private final SpirometryRecordConfigEvent spirometryRecordConfigEvent;
	private final Optional<CalibrationEvent> calibrationEvent;
	private final Optional<SmokingEvent> smokingEvent;

	public MeasurementHeader(final ReportConfig config,
			final IEventList eventList) {
		super(config, 105f, 150f, 60f, 30f);

		spirometryRecordConfigEvent = (SpirometryRecordConfigEvent) eventList
				.getSingleEvent(EEventType.SPIROMETRY_RECORD_CONFIG);
		// Empty when the list has no CALIBRATION event; each calibration value and the calibration
		// date then fall back to the absent case.
		calibrationEvent = Optional.ofNullable((CalibrationEvent) eventList
				.getSingleEvent(EEventType.CALIBRATION));
		smokingEvent = Optional.ofNullable((SmokingEvent) eventList
				.getSingleEvent(EEventType.SMOKING));
	}

	@Override
	public void draw(final IGraphicsContext contentStream,
			final ReportData reportData) throws IOException {
		contentStream.beginText();

		contentStream.setNonstrokingColor(Color.BLACK);
		contentStream.setTextMatrix(getAbsX(), getAbsY());
		contentStream.setLeading(9.6f);
		contentStream.setFont(EFontType.BOLD, 8);
		// All four blocks start 30 units above the origin, so their first rows share a baseline.
		contentStream.newLineAtOffset(0, 30);
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.normals.text", getConfig().getLocale()));

		// The blank row 1 places humidity on row 2, beside cigarettes per day in the second
		// column.
		contentStream.newLine();
		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.humidity.text", getConfig().getLocale()));

		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.pressure.text", getConfig().getLocale()));

		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.altitude.text", getConfig().getLocale()));

		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.temperature.text", getConfig().getLocale()));

		// Three newLines move from temperature on row 5 to row 8, the row on which the third block
		// prints the calibration date after its four newLines from pack years on row 4.
		if (reportData.getReportConfig().isShowSpirometryLastCalibration()) {
			contentStream.newLine();
			contentStream.newLine();
			contentStream.newLine();
			contentStream.showText(I18N.translate(MeasurementHeader.class,
					"measurements.lastcalib.text", getConfig().getLocale()));
		}

		contentStream.endText();

		contentStream.beginText();
		contentStream.setNonstrokingColor(Color.BLACK);
		contentStream.setTextMatrix(getAbsX(), getAbsY());
		contentStream.setLeading(9.6f);
		contentStream.setFont(EFontType.PLAIN, 8);
		// Value column sits 25 units right of the labels; the two newLines skip rows 0 and 1 so
		// humidity lands on row 2 beside its label.
		contentStream.newLineAtOffset(25, 30);
		contentStream.newLine();
		contentStream.newLine();
		// With no calibration event getMeas receives null and prints "-".
		contentStream.showText(
				getMeas(calibrationEvent.isPresent() ? calibrationEvent.get()
						.getCalibrationRelHumidity() : null, "%"),
				EReportAlign.RIGHT);
		contentStream.newLine();
		contentStream.showText(
				getMeas(calibrationEvent.isPresent() ? calibrationEvent.get()
						.getCalibrationAbsPressure() : null, "hPa"),
				EReportAlign.RIGHT);
		contentStream.newLine();
		contentStream.showText(
				getMeas(calibrationEvent.isPresent() ? calibrationEvent.get()
						.getCalibrationAltitude() : null, "m"),
				EReportAlign.RIGHT);
		contentStream.newLine();
		contentStream.showText(getMeas(calibrationEvent.isPresent() ? calibrationEvent.get()
				.getCalibrationTemperature() : null, "°C"),
				EReportAlign.RIGHT);

		contentStream.endText();

		contentStream.beginText();
		contentStream.setNonstrokingColor(Color.BLACK);
		// Second label column, 30 units right of the first; it still begins at row 0 with the
		// normal value.
		contentStream.setTextMatrix(getAbsX() + 30, getAbsY());
		contentStream.setLeading(9.6f);
		contentStream.setFont(EFontType.PLAIN, 8);
		contentStream.newLineAtOffset(0, 30);
		contentStream.showText(EnumTranslator.translate(spirometryRecordConfigEvent.getNormal(),
				getConfig().getLocale()));
		// Bold is set only after the normal value, so that value stays plain while the smoking
		// labels are bold.
		contentStream.setFont(EFontType.BOLD, 8);
		contentStream.newLine();
		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.cigarettesperday.text", getConfig().getLocale()));
		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.years.text", getConfig().getLocale()));
		contentStream.newLine();
		contentStream.showText(I18N.translate(MeasurementHeader.class,
				"measurements.packyears.text", getConfig().getLocale()));

		if (reportData.getReportConfig().isShowSpirometryLastCalibration()) {
			contentStream.newLine();
			contentStream.newLine();
			contentStream.newLine();
			contentStream.newLine();
			// Font is reset to plain because the smoking labels left it bold.
			contentStream.setFont(EFontType.PLAIN, 8);
			contentStream.showText(getConfig().formatDateTime(calibrationEvent
					.isPresent() ? calibrationEvent.get().getDateTime() : null));
		}
		contentStream.endText();

		contentStream.beginText();
		contentStream.setNonstrokingColor(Color.BLACK);
		contentStream.setTextMatrix(getAbsX() + 30, getAbsY());
		contentStream.setLeading(9.6f);
		contentStream.setFont(EFontType.PLAIN, 8);
		contentStream.newLineAtOffset(25, 30);
		contentStream.newLine();
		contentStream.newLine();
		// cigarettes per day
		contentStream.showText(
				smokingEvent.isPresent() ? String.valueOf(smokingEvent.get()
						.getCigarettesPerDay()) : "-",
				EReportAlign.RIGHT);
		contentStream.newLine();
		// years
		final Double years = smokingEvent.isPresent() ? Double
				.valueOf(smokingEvent.get()
						.getSmokingResolution()
						.convertToResolution(EResolution.NONE,
								smokingEvent.get().getSmokingYears())) : null;
		// The Double overload uses "#.#" as a DecimalFormat pattern, so 12.25 years prints as
		// "12.2" with the locale's decimal separator.
		contentStream.showText(getMeas(years, "#.#"), EReportAlign.RIGHT);
		contentStream.newLine();
		// pack years
		final Double packyears = smokingEvent.isPresent() ? smokingEvent.get()
				.getCigarettesPerDay() * years / CIGARETTES_PER_PACK : null;
		contentStream.showText(getMeas(packyears, "#.#"), EReportAlign.RIGHT);
		contentStream.endText();

	}

	private String getMeas(final Integer measurement, final String unit) {
		// A value of -1 counts as missing, just like null.
		if (Objects.isNull(measurement) || measurement.shortValue() == -1) {
			return "-";
		} else {
			return String.valueOf(measurement) + " " + unit;
		}
	}

	/**
	 * The second argument is a number pattern, not a unit; nothing is appended.
	 */
	private String getMeas(final Double meas, final String format) {
		if (Objects.isNull(meas)) {
			return "-";
		} else {
			// The locale supplies the separators, and applyPattern replaces only the digit layout.
			final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat
					.getNumberInstance(getConfig().getLocale());
			decimalFormat.applyPattern(format);
			return decimalFormat.format(meas);
		}
	}
}

/*
 * Holds exercise measurements with their protocol, type and break reason, and renders them in two
 * forms for GDT messages. createFormattedTable builds a fixed-width text table: a header, two info
 * lines, measurement rows in a hand-picked order, three mm:ss duration rows and the break reason.
 * formatAsReoccuringParamFields emits id-based fields in enum order and omits an absent protocol,
 * type or break reason. The table prints "--" for these instead.
 */
package ch.schiller.recording.exercise.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.gdt.message.formatter.AbstractGDTMeasurementFormatter;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;

import java.time.Duration;
import java.util.Formatter;

public final class GDTExerciseEcgMeasurements extends AbstractGDTMeasurementFormatter {

	/**
	 * Printed in the table wherever a measurement, the protocol, the type or the break reason is
	 * missing.
	 */
	private static final String INVALID_VALUE = "--";
	private static final String DELIMITER_LINE = "-----------------------------------------\n";
	/**
	 * Info lines hold a label left-aligned in 15 columns, a value right-aligned in 15, and 11
	 * spaces, for 41 columns in total. This matches MEAS_LINE's 20 + 10 + 1 + 10.
	 */
	private static final String INFO_LINE = "%1$-15s%2$15s           \n";
	/**
	 * Measurement lines hold the name left-aligned in 20 columns, the value right-aligned in 10, a
	 * space, and the unit in 10. Formatter widths are minimums, so longer text is not cut and
	 * pushes later columns right.
	 */
	private static final String MEAS_LINE = "%1$-20s%2$10s %3$-10s\n";

	private final EExerciseType exerciseType;
	private final String exerciseProtocol;
	private final IMeasurementSet measurements;
	private final String breakreason;

	public GDTExerciseEcgMeasurements(final EExerciseType exerciseType, final String protocol,
			final IMeasurementSet measurements, final String breakreason) {
		this.exerciseType = exerciseType;
		this.exerciseProtocol = protocol;
		// A null measurement set throws here, so callers must pass a set even when it holds no
		// values.
		this.measurements = measurements.cloneReadOnly();
		this.breakreason = breakreason;
	}

	protected String createFormattedTable() {
		final StringBuilder tableText = new StringBuilder();
		// The Formatter writes straight into tableText, so format calls and the direct appends
		// further down interleave in call order.
		final Formatter lineFormatter = new Formatter(tableText);

		addTableHeader(lineFormatter);

		final String protocolTitle =
				I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECPROT.ShortName");
		lineFormatter.format(INFO_LINE, protocolTitle, (exerciseProtocol != null) ? exerciseProtocol :
				INVALID_VALUE);
		final String typeTitle =
				I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECTYPE.ShortName");
		// An Undefined type prints "--" instead of a translated name.
		lineFormatter.format(INFO_LINE, typeTitle, (exerciseType != EExerciseType.Undefined) ? EnumTranslator
				.translate(exerciseType) : INVALID_VALUE);

		// The call order fixes the row order, which differs from the enum order; for example,
		// MAXMETS follows the load rows. Bicycle-only rows and the treadmill-only MAXMETS row drop
		// out for other exercise types.
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.RSTHR, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.RSTBP_S, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.RSTBP_D, measurements);

		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXHR, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXHRREL, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PREDHR, measurements);

		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXLOAD, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXLDREL, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PREDLOAD, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXMETS, measurements);

		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXBP_S, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXBP_D, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MAXBPXHR, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.MINBPXHR, measurements);

		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PWC150, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PWCREL150, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PWC170, measurements);
		addTableLine(lineFormatter, EGDTExerciseEcgMeasurement.PWCREL170, measurements);

		// addTimeTableLine does not check applicability, so all three duration rows appear for
		// every exercise type.
		addTimeTableLine(lineFormatter, EGDTExerciseEcgMeasurement.RECDUR, measurements);
		addTimeTableLine(lineFormatter, EGDTExerciseEcgMeasurement.EXECDUR, measurements);
		addTimeTableLine(lineFormatter, EGDTExerciseEcgMeasurement.RECOVDUR, measurements);

		final String breakreasonTitle =
				I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.BREAKREASON.ShortName");
		// The break reason is appended raw after a blank line, outside the column layout, so a
		// multi-line reason keeps its own line breaks.
		tableText.append('\n').append(breakreasonTitle).append(":\n");
		tableText.append((breakreason != null) ? breakreason : INVALID_VALUE);

		return tableText.toString();
	}

	private void addTableHeader(final Formatter tableFormatter) {
		final String nameLabel =
				I18N.translate(GDTExerciseEcgMeasurements.class, "PreformattedTable.Column.Name.Title");
		final String valueLabel =
				I18N.translate(GDTExerciseEcgMeasurements.class, "PreformattedTable.Column.Value.Title");
		final String unitLabel =
				I18N.translate(GDTExerciseEcgMeasurements.class, "PreformattedTable.Column.Unit.Title");
		tableFormatter.format(DELIMITER_LINE);
		tableFormatter.format(MEAS_LINE, nameLabel, valueLabel, unitLabel);
		tableFormatter.format(DELIMITER_LINE);
	}

	private void addTableLine(final Formatter tableFormatter, final EGDTExerciseEcgMeasurement measurement,
			final IMeasurementSet measurementSet) {

		// A row that does not apply to the current type is left out entirely, not shown as "--".
		if (!measurement.isApplicableFor(exerciseType)) {
			return;
		}

		String value = INVALID_VALUE;
		final Measurement measValue = measurementSet.get(measurement.getSignal());
		if (measValue != null) {
			// Each entry converts to its own resolution before printing. Every entry uses NONE, so
			// a PWCREL150 of 2000000 centi prints as 20000.
			value = String.valueOf(measValue.convert(measurement.getResolution()).getValue());
		}
		addTableLine(tableFormatter, measurement, value);
	}

	private void addTimeTableLine(final Formatter tableFormatter, final EGDTExerciseEcgMeasurement measurement,
			final IMeasurementSet measurementSet) {

		String value = INVALID_VALUE;
		final Measurement measValue = measurementSet.get(measurement.getSignal());
		if (measValue != null) {
			// The unit-resolution value is read as seconds, so 754 becomes 754 / 60 = 12 minutes
			// and 754 % 60 = 34 seconds.
			final Duration duration = Duration.ofSeconds(measValue.convert(EResolution.NONE).getValue());
			// Minutes are not wrapped into hours, so 3725 seconds prints as 62:05. %02d only pads
			// to two digits, so a three-digit minute count widens the field.
			value =
					String.format("%02d:%02d", duration.getSeconds() / 60, duration.getSeconds() % 60);
		}
		addTableLine(tableFormatter, measurement, value);
	}

	private void addTableLine(final Formatter tableFormatter, final EGDTExerciseEcgMeasurement measurement,
			final String value) {

		// The row label and unit come from the enum's ShortName and Unit translation keys.
		final String shortName = EnumTranslator.translate(measurement, "ShortName");
		final String unit = EnumTranslator.translate(measurement, "Unit");
		tableFormatter.format(MEAS_LINE, shortName, value, unit);
	}

	/**
	 * Fields are written in this order: protocol, then type, then the applicable measurements in
	 * enum declaration order, then the break reason.
	 */
	public void formatAsReoccuringParamFields(final GDTMessageFormatter formatter) {

		if (exerciseProtocol != null) {
			final String protocolId =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECPROT.Id");
			final String protocolName =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECPROT.Name");
			addMultilineParamField(formatter, protocolId, protocolName, exerciseProtocol);
		}
		// Unlike the table, this also checks for a null type; a null or Undefined type leaves the
		// type field out.
		if ((exerciseType != null) && (exerciseType != EExerciseType.Undefined)) {
			final String typeId =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECTYPE.Id");
			final String typeTitle =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.EXECTYPE.Name");
			addMultilineParamField(formatter, typeId, typeTitle, EnumTranslator.translate(exerciseType));
		}

		// This loop covers every enum constant, so a new EGDTExerciseEcgMeasurement shows up here
		// automatically. It must still be added to createFormattedTable by hand.
		for (final EGDTExerciseEcgMeasurement gdtMeasurement : EGDTExerciseEcgMeasurement.values()) {
			if (gdtMeasurement.isApplicableFor(exerciseType)) {
				addReoccuringParamFieldIfExists(formatter, gdtMeasurement, measurements);
			}
		}
		// An absent break reason writes no field here, whereas the table prints "--".
		if (breakreason != null) {
			final String breakreasonId =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.BREAKREASON.Id");
			final String breakreasonTitle =
					I18N.translate(GDTExerciseEcgMeasurements.class, "ExerciseEcgMeasurement.BREAKREASON.Name");
			addMultilineParamField(formatter, breakreasonId, breakreasonTitle, breakreason);
		}
	}
}

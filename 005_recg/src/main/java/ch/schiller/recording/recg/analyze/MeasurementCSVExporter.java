/*
 * Builds a semicolon-separated text report from one measurement set: a patient header line, then
 * "Intervals" and "Axis" blocks with one label and value per line, then a table with one column
 * per lead and one row per lead measurement type. export and exportAsString run the same four
 * section writers in the same order, one to a file and one to a string. Every lookup that finds
 * nothing writes the placeholder, read at the moment of the lookup, so
 * setMissingMeasurementPlaceholder must be called before exporting. Global values are written raw
 * with String.valueOf, while lead values are converted to milli resolution and formatted with the
 * default-locale NumberFormat.
 */
package ch.schiller.recording.recg.analyze;

import static ch.schiller.ecg.data.ECalculatedSignal.AXIS_P;
import static ch.schiller.ecg.data.ECalculatedSignal.AXIS_QRS;
import static ch.schiller.ecg.data.ECalculatedSignal.AXIS_T;
import static ch.schiller.ecg.data.ECalculatedSignal.ETM_HR;
import static ch.schiller.ecg.data.ECalculatedSignal.ETM_RR;
import static ch.schiller.ecg.data.ECalculatedSignal.PQ;
import static ch.schiller.ecg.data.ECalculatedSignal.P_DUR;
import static ch.schiller.ecg.data.ECalculatedSignal.QRS;
import static ch.schiller.ecg.data.ECalculatedSignal.QT;
import static ch.schiller.ecg.data.ECalculatedSignal.QTC;
import static ch.schiller.ecg.ELeadMeasurement.J_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.PNEG_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.PPOS_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.Q_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.Q_DUR;
import static ch.schiller.ecg.ELeadMeasurement.RPR_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.RPR_DUR;
import static ch.schiller.ecg.ELeadMeasurement.R_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.R_DUR;
import static ch.schiller.ecg.ELeadMeasurement.SPR_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.SPR_DUR;
import static ch.schiller.ecg.ELeadMeasurement.ST_INTEG;
import static ch.schiller.ecg.ELeadMeasurement.S_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.S_DUR;
import static ch.schiller.ecg.ELeadMeasurement.TNEG_AMPL;
import static ch.schiller.ecg.ELeadMeasurement.TPOS_AMPL;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.ELeadOrder;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.Patient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Exports the measurements to a semicolon separated CSV format.
 */
public final class MeasurementCSVExporter {
    /**
     * Separates the fields of every line, including the label from its value and the cells of the
     * lead table.
     */
    private static final String FIELD_DELIMITER = ";";

    private static final String DEFAULT_MISSING_MEASUREMENT_PLACEHOLDER = "-";

    /**
     * The platform's line separator, so line endings in the output depend on the operating system
     * the export runs on.
     */
    private static final String LINE_BREAK = System.getProperty("line.separator");

    private final Patient patient;
    private final ZonedDateTime startTime;
    private final ELeadConfiguration leadConfig;
    private final IMeasurementSet latestMeasurements;

    /**
     * Mutable per instance; it is used for global and lead values alike.
     */
    private String missingMeasurementPlaceholder = DEFAULT_MISSING_MEASUREMENT_PLACEHOLDER;

    /**
     * Only stores the references; patient, start time, lead configuration and measurements are
     * first read when an export method runs.
     */
    public MeasurementCSVExporter(final Patient patient, final ZonedDateTime startTime, final ELeadConfiguration leadConfig, final IMeasurementSet latestMeasurements) {
        this.patient = patient;
        this.startTime = startTime;
        this.leadConfig = leadConfig;
        this.latestMeasurements = latestMeasurements;
    }

    public void setMissingMeasurementPlaceholder(final String missingMeasurementPlaceholder) {
        this.missingMeasurementPlaceholder = missingMeasurementPlaceholder;
    }

    public void export(final Path outputFile) throws IOException {
        // Files.newBufferedWriter with default options creates or truncates the file, and the
        // output uses the platform default charset. The try-with-resources closes the file even if
        // a section throws.
        try (final BufferedWriter writer = Files.newBufferedWriter(outputFile, Charset.defaultCharset())) {
            addPatientSection(writer);
            addIntervalsSection(writer);
            addAxisSection(writer);
            addLeadSpecificMeasurementsSection(writer);
        }
    }

    public String exportAsString() {
        final StringWriter writer = new StringWriter();
        try {
            addPatientSection(writer);
            addIntervalsSection(writer);
            addAxisSection(writer);
            addLeadSpecificMeasurementsSection(writer);
        } catch (final IOException ex) {
            // StringWriter itself does not throw IOException; the catch exists only because the
            // section writers declare it.
            throw new IllegalStateException("StringWriter should never throw IOException", ex);
        }
        return writer.toString();
    }

    private void addPatientSection(final Writer builder) throws IOException {
        // Header line shape: patient id, day.month.year, hours:minutes:seconds, each separated by
        // the delimiter.
        builder.append(patient.getPatientId())
                .append(FIELD_DELIMITER);

        // The date and time are formatted in the zone carried by startTime, without conversion.
        builder.append(DateTimeFormatter.ofPattern("dd.MM.yyyy").format(startTime))
                .append(FIELD_DELIMITER);

        builder.append(DateTimeFormatter.ofPattern("HH:mm:ss").format(startTime))
                .append(LINE_BREAK);
    }

    private void addIntervalsSection(final Writer builder) throws IOException {
        addLine(builder, "Intervals");

        // HR uses the ETM heart rate when present, otherwise the numeric HR signal, otherwise the
        // placeholder.
        addLine(builder, "HR:", getHrMeasurementValue());

        addLine(builder, "RR:", getGlobalMeasurementValue(ETM_RR));
        addLine(builder, "P:", getGlobalMeasurementValue(P_DUR));
        addLine(builder, "PQ:", getGlobalMeasurementValue(PQ));

        addLine(builder, "QRS:", getGlobalMeasurementValue(QRS));
        addLine(builder, "QT:", getGlobalMeasurementValue(QT));
        addLine(builder, "QTc:", getGlobalMeasurementValue(QTC));
    }

    private void addAxisSection(final Writer builder) throws IOException {
        addLine(builder, "Axis");

        addLine(builder, "P:", getGlobalMeasurementValue(AXIS_P));
        addLine(builder, "QRS:", getGlobalMeasurementValue(AXIS_QRS));
        addLine(builder, "T:", getGlobalMeasurementValue(AXIS_T));
    }

    /**
     * Prefers ETM_HR; unlike the other global values, this path does not use the placeholder
     * itself but leaves that to getGlobalMeasurementValue.
     */
    private String getHrMeasurementValue() {
        final Measurement etmHr = latestMeasurements.get(ETM_HR);
        if (etmHr != null) {
            return String.valueOf(etmHr.getValue());
        }

        return getGlobalMeasurementValue(ENumericSignal.HR);
    }

    /**
     * A null result from the set means "not measured" and yields the placeholder; any other value
     * is written unconverted via String.valueOf.
     */
    private String getGlobalMeasurementValue(final ISignal measurement) {
        final Measurement globalMeasurement = latestMeasurements.get(measurement);
        if (globalMeasurement == null) {
            return missingMeasurementPlaceholder;
        }
        return String.valueOf(globalMeasurement.getValue());
    }

    private void addLeadSpecificMeasurementsSection(final Writer builder) throws IOException {
        // The same ordered list drives the header and every row, so each cell lines up under its
        // lead's column.
        final List<ISignal> leadSignals = leadConfig.getSignals(ELeadOrder.STANDARD);
        final StringBuilder measTypes = new StringBuilder("Meas types");
        for (final ISignal leadSignal : leadSignals) {
            measTypes.append(FIELD_DELIMITER).append(leadSignal.getDisplayName());
        }
        addLine(builder, measTypes.toString());

        addLeadMeasurements(builder, "PPos-Ampl", PPOS_AMPL, leadSignals);
        addLeadMeasurements(builder, "PNeg-Ampl", PNEG_AMPL, leadSignals);
        addLeadMeasurements(builder, "Q-Dur", Q_DUR, leadSignals);
        addLeadMeasurements(builder, "Q-Ampl", Q_AMPL, leadSignals);
        addLeadMeasurements(builder, "R-Dur", R_DUR, leadSignals);
        addLeadMeasurements(builder, "R-Ampl", R_AMPL, leadSignals);
        addLeadMeasurements(builder, "S-Dur", S_DUR, leadSignals);
        addLeadMeasurements(builder, "S-Ampl", S_AMPL, leadSignals);
        addLeadMeasurements(builder, "R'-Dur", RPR_DUR, leadSignals);
        addLeadMeasurements(builder, "R'-Ampl", RPR_AMPL, leadSignals);
        addLeadMeasurements(builder, "S'-Dur", SPR_DUR, leadSignals);
        addLeadMeasurements(builder, "S'-Ampl", SPR_AMPL, leadSignals);
        addLeadMeasurements(builder, "J-Ampl", J_AMPL, leadSignals);
        addLeadMeasurements(builder, "ST-Integ.", ST_INTEG, leadSignals);
        addLeadMeasurements(builder, "TPos-Ampl", TPOS_AMPL, leadSignals);
        addLeadMeasurements(builder, "TNeg-Ampl", TNEG_AMPL, leadSignals);
    }

    private void addLeadMeasurements(final Writer builder, final String measurementName, final ELeadMeasurement measurement, final List<ISignal> signals) throws IOException {
        final StringBuilder measTypes = new StringBuilder(measurementName);
        for (final ISignal leadSignal : signals) {
            // Turns the generic measurement type plus one lead into the lead-specific signal used
            // as the key in the measurement set.
            final ISignal signalForLead = measurement.getSignalForLead(leadSignal);
            measTypes.append(FIELD_DELIMITER)
                    .append(getLeadMeasurementValue(signalForLead));
        }
        addLine(builder, measTypes.toString());
    }

    private String getLeadMeasurementValue(final ISignal measurementSignal) {
        if (latestMeasurements.containsMeasurementFor(measurementSignal)) {
            final Measurement measurement = latestMeasurements.get(measurementSignal);
            // Scales the stored value to milli resolution through the measurement's own factor,
            // e.g. a duration stored in seconds as 0.096 becomes 96.
            final double measValue = measurement.getFactor().convertToResolution(EResolution.MILLI, measurement.getValue());

            // durations are written as whole milliseconds, other values with three decimals
            if (measurement.getSignal().getBaseUnit() == EUnit.Second) {
                // The integer instance rounds half-even, so 96.5 is written as "96" and 97.5 as
                // "98"; grouping separators follow the default locale.
                final NumberFormat format = NumberFormat.getIntegerInstance();
                return format.format(measValue);
            } else {
                // The same locale-dependent integer instance, but forced to exactly three fraction
                // digits, e.g. 1.25 becomes "1.250" in an English locale; a locale using a comma
                // decimal separator still works here because fields are split on semicolons.
                final NumberFormat format = NumberFormat.getIntegerInstance();
                format.setMinimumFractionDigits(3);
                format.setMaximumFractionDigits(3);
                return format.format(measValue);
            }
        } else {
            return missingMeasurementPlaceholder;
        }
    }

    /**
     * Joins the values with the delimiter and ends the line, e.g. ("QT:", "380") writes "QT:;380"
     * and a single value writes just that value as a heading line.
     */
    private void addLine(final Writer builder, final String... values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                builder.append(FIELD_DELIMITER);
            }
            builder.append(values[i]);
        }
        builder.append(LINE_BREAK);
    }
}

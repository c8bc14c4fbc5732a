/*
 * Turns a resting ECG measurement set into GDT output in two forms: a fixed-width text table and
 * repeated parameter fields. The set is held in the read-only form returned at construction, and
 * both outputs read from it. The table has a header between delimiter lines and one row per
 * EGDTRecgMeasurement in declaration order. The parameter fields walk the enum's values in that
 * same order.
 */
package ch.schiller.recording.recg.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.recording.gdt.message.formatter.AbstractGDTMeasurementFormatter;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;

import java.util.Formatter;

public final class GDTRestingEcgMeasurements extends AbstractGDTMeasurementFormatter {
    /**
     * Shown in the value column when neither the primary nor the fallback signal has a measurement
     * in the set.
     */
    private static final String INVALID_VALUE = "--";
    private static final String DELIMITER_LINE = "-----------------------------------------\n";
    /**
     * Name is left-aligned in 20 columns, value right-aligned in 10, then a space, then unit
     * left-aligned in 10. Together 20+10+1+10 = 41, the number of dashes in DELIMITER_LINE. For
     * example, value 72 is printed as 8 spaces followed by 72.
     */
    private static final String TABLE_LINE_FORMAT = "%1$-20s%2$10s %3$-10s\n";

    private final IMeasurementSet measurements;

    public GDTRestingEcgMeasurements(IMeasurementSet measurements) {
        this.measurements = measurements.cloneReadOnly();
    }

    /**
     * Rows are added in the enum's declaration order. A new enum constant appears in the parameter
     * fields, but it only appears in this table if a line for it is added here.
     */
    protected String createFormattedTable() {
        StringBuilder tableText = new StringBuilder();
        Formatter lineFormatter = new Formatter(tableText);

        addTableHeader(lineFormatter);
        
        addTableLine(lineFormatter, EGDTRecgMeasurement.HR, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.BP_S, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.BP_D, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.RR, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.P, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.PQ, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.QRS, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.QT, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.QTc, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.AxisP, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.AxisQRS, measurements);
        addTableLine(lineFormatter, EGDTRecgMeasurement.AxisT, measurements);

        return tableText.toString();
    }

    private void addTableHeader(Formatter tableFormatter) {
        String nameLabel = I18N.translate(GDTRestingEcgMeasurements.class, "PreformattedTable.Column.Name.Title");
        String valueLabel = I18N.translate(GDTRestingEcgMeasurements.class, "PreformattedTable.Column.Value.Title");
        String unitLabel = I18N.translate(GDTRestingEcgMeasurements.class, "PreformattedTable.Column.Unit.Title");

        tableFormatter.format(DELIMITER_LINE);
        tableFormatter.format(TABLE_LINE_FORMAT, nameLabel, valueLabel, unitLabel);
        tableFormatter.format(DELIMITER_LINE);
    }

    /**
     * Looks up the primary signal first, and the fallback only when the primary is absent. A found
     * measurement is converted to the constant's resolution and its value is printed with
     * String.valueOf; otherwise INVALID_VALUE stays.
     */
    private void addTableLine(Formatter tableFormatter, EGDTRecgMeasurement measurement, IMeasurementSet measurementSet) {
        String value = INVALID_VALUE;
        Measurement measValue = measurementSet.get(measurement.getSignal());
        if (measValue == null && measurement.getFallbackSignal() != null) {
            measValue = measurementSet.get(measurement.getFallbackSignal());
        }
        if (measValue != null) {
            value = String.valueOf(measValue.convert(measurement.getResolution()).getValue());
        }
        // Uses the same translation keys as EGDTRecgMeasurement.getShortName and getUnitName.
        String shortName = EnumTranslator.translate(measurement, "ShortName");
        String unit = EnumTranslator.translate(measurement, "Unit");

        tableFormatter.format(TABLE_LINE_FORMAT, shortName, value, unit);
    }

    /**
     * Hands every constant to the inherited addReoccuringParamFieldIfExists with the stored set;
     * which constants end up written is decided there.
     */
    public void formatAsReoccuringParamFields(GDTMessageFormatter formatter) {
        for (EGDTRecgMeasurement gdtMeasurement : EGDTRecgMeasurement.values()) {
            addReoccuringParamFieldIfExists(formatter, gdtMeasurement, measurements);
        }
    }
}

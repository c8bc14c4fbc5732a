/*
 * Serves as the base for measurement renderers. Interpretation output and result-table output
 * write the same table text, built by the subclass, as a multi-line field, and differ only in the
 * field label. The helpers write one test-parameter block, either id, name, value and unit, or id,
 * name and wrapped result text. The recurring-field rendering is left to subclasses.
 */
package ch.schiller.recording.gdt.message.formatter;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;

public abstract class AbstractGDTMeasurementFormatter implements IGDTRecordingMeasurements {

    @Override
    public void formatForInterpretation(GDTMessageFormatter formatter) {
        formatter.addMultilineValue(EGDTFieldLabel.INTERPRETATION, createFormattedTable());
    }

    @Override
    public void formatAsPreformattedResultTable(GDTMessageFormatter formatter) {
        formatter.addMultilineValue(EGDTFieldLabel.RESULTS_TABLE, createFormattedTable());
    }

    protected abstract String createFormattedTable();

    /**
     * Writes nothing when the set has no measurement for the signal. The value is converted to the
     * parameter's resolution before String.valueOf.
     */
    protected void addReoccuringParamFieldIfExists(GDTMessageFormatter formatter, IGDTMeasurement gdtMeasurement, IMeasurementSet measurements) {
        Measurement measurement = measurements.get(gdtMeasurement.getSignal());
        if (measurement != null) {
            formatter.addValue(EGDTFieldLabel.TESTPARAM_ID, gdtMeasurement.getId());
            formatter.addValue(EGDTFieldLabel.TESTPARAM_NAME, gdtMeasurement.getName());
            formatter.addValue(EGDTFieldLabel.TESTPARAM_VALUE, String.valueOf(measurement.convert(gdtMeasurement.getResolution()).getValue()));
            formatter.addValue(EGDTFieldLabel.TESTPARAM_UNIT, gdtMeasurement.getUnitName());
        }
    }

    /**
     * The value may span several lines and may be wrapped. The id and name are still written only
     * once, ahead of those lines.
     */
    protected void addMultilineParamField(GDTMessageFormatter formatter, String id, String name, String value) {
        formatter.addValue(EGDTFieldLabel.TESTPARAM_ID, id);
        formatter.addValue(EGDTFieldLabel.TESTPARAM_NAME, name);
        formatter.addMultilineValue(EGDTFieldLabel.TESTPARAM_RESULT_TEXT, value);
    }

}

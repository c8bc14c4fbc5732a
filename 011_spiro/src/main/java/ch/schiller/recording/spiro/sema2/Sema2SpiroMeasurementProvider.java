/*
 * Provides spirometry measurements to the Sema2 formatter. It claims only Spirometry recordings,
 * wraps the spirometry report model in a Sema2SpiroMeasurements object, and returns null for both
 * blood pressure values.
 */
package ch.schiller.recording.spiro.sema2;

import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.recording.sema2.message.formatter.ISema2RecordingMeasurements;
import ch.schiller.recording.spiro.report.ISpiroReportModel;

import java.util.EnumSet;
import java.util.Set;

public class Sema2SpiroMeasurementProvider implements ISema2MeasurementProvider<ISpiroReportModel> {

    /**
     * EnumSet.of builds a new mutable set on every call, so a caller that changes it affects no
     * other caller.
     */
    public Set<ERecordingType> getRecordingTypes() {
        return EnumSet.of(ERecordingType.Spirometry);
    }

    @Override
    public ISema2RecordingMeasurements getRecordingMeasurements(ISpiroReportModel spirometryData) {
        // A null model still yields a non-null result, built by the no-argument constructor, so
        // callers need no null check here.
        if (spirometryData == null) {
            return new Sema2SpiroMeasurements();
        } else {
            return new Sema2SpiroMeasurements(spirometryData);
        }
    }

    /**
     * Spirometry data carries no blood pressure, so this and getDiastolicBP always return null,
     * and callers must handle that.
     */
    @Override
    public Measurement getSystolicBP(ISpiroReportModel dataObject) {
        return null;
    }

    @Override
    public Measurement getDiastolicBP(ISpiroReportModel dataObject) {
        return null;
    }

}

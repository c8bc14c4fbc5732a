/*
 * Supplies GDT measurement output for resting ECG recordings only. It announces the RestingECG
 * type and wraps the report model's latest measurement set in a GDTRestingEcgMeasurements
 * formatter.
 */
package ch.schiller.recording.recg.gdt;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.gdt.message.formatter.IGDTRecordingMeasurements;
import ch.schiller.recording.recg.report.IRestingEcgReportModel;

import java.util.EnumSet;
import java.util.Set;

public class GDTRestingEcgMeasurementProvider implements IGDTMeasurementProvider<IRestingEcgReportModel> {

    public Set<ERecordingType> getRecordingTypes() {
        return EnumSet.of(ERecordingType.RestingECG);
    }
    
    @Override
    public IGDTRecordingMeasurements getRecordingMeasurements(IRestingEcgReportModel restingEcgData) {
        return new GDTRestingEcgMeasurements(restingEcgData.getLatestMeasurementSet());
    }    
}

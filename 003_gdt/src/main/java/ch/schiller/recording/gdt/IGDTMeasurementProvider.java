/*
 * A provider declares which recording types it handles and builds GDT measurements from report
 * data of type T.
 */
package ch.schiller.recording.gdt;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.gdt.message.formatter.IGDTRecordingMeasurements;
import ch.schiller.reporting.IReportDataModel;

import java.util.Set;

public interface IGDTMeasurementProvider<T extends IReportDataModel> {

  Set<ERecordingType> getRecordingTypes();

  IGDTRecordingMeasurements getRecordingMeasurements(T reportData);
}

/*
 * Registers the spirometry GDT export for the Spirometry recording type only. On each call it
 * wraps the given report model in a new GDTSpiroMeasurements that builds its own data provider.
 */
package ch.schiller.recording.spiro.gdt;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.gdt.message.formatter.IGDTRecordingMeasurements;
import ch.schiller.recording.spiro.report.ISpiroReportModel;

import java.util.EnumSet;
import java.util.Set;

public class GDTSpiroMeasurementProvider implements IGDTMeasurementProvider<ISpiroReportModel> {

	public Set<ERecordingType> getRecordingTypes() {
		return EnumSet.of(ERecordingType.Spirometry);
	}

	@Override
	public IGDTRecordingMeasurements getRecordingMeasurements(ISpiroReportModel data) {
		return new GDTSpiroMeasurements(data);
	}

}

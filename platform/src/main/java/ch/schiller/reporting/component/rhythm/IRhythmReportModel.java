/*
 * Extends the report data model with the whole recording's filtered rhythm, which RhythmLead reads
 * after casting its recording data to this type.
 */
package ch.schiller.reporting.component.rhythm;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.IReportDataModel;

/** A report model with the filtered rhythm of the whole recording. */
public interface IRhythmReportModel extends IReportDataModel {

    IImmutableSampleList2D getFilteredRhythmSampleList();
}

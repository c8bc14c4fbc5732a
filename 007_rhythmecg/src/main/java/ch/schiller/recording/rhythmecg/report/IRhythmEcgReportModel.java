/*
 * Report-side view of a rhythm ECG recording that combines rhythm and event-list access with a
 * list of trend sample lists.
 */
package ch.schiller.recording.rhythmecg.report;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.component.rhythm.IRhythmReportModel;

import java.util.List;

public interface IRhythmEcgReportModel extends IRhythmReportModel, IEventListReportModel
{
    List<IImmutableSampleList2D> getTrendSampleLists();
}

/*
 * Report-facing model of a rescue recording that extends the rhythm and event-list report models.
 * It adds trend sample lists and trend signals, the compression intervention, optional
 * defibrillator and impedance sample data, and whole-recording summaries: time spent in each
 * state, shock and analysis counts, average compression depth and rate, and time factors.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.reporting.component.rhythm.IEventListReportModel;
import ch.schiller.reporting.component.rhythm.IRhythmReportModel;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface IRescueReportModel extends IRhythmReportModel, IEventListReportModel {
    List<IImmutableSampleList2D> getTrendSampleLists();
    CCIntervention getCCIntervention();
    Optional<IImmutableSampleList2D> getDefiSampleData();
    Optional<IImmutableSampleList2D> getImpedanceSampleData();
    Duration getCompressionDuration();
    Duration getNoCompressionDuration();
    /**
     * These three durations carry the names of the three grades that CCInterval assigns to each
     * compression interval.
     */
    Duration getAdequateCompressionDuration();
    Duration getInaccurateCompressionDuration();
    Duration getBadCompressionDuration();
    Duration getAnalysisDuration();
    Duration getElectrodeDisconnectedDuration();
    Duration getTotalDuration();
    ZonedDateTime getAEDStartTime();
    Integer getShockAdvisedCount();
    Integer getShockDeliveredCount();
    Integer getInterruptedAnalysisCount();
    Integer getCompressionDepth();
    Integer getCompressionRate();
    Double getCompressionFactor();
    Double getNoCompressionFactor();
    Double getElectrodeDisconnectedFactor();
    Collection<ISignal> getTrendSignals();
}

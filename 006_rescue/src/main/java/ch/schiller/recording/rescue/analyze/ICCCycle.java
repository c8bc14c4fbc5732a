/*
 * Read-only view of one compression cycle within an intervention. It exposes durations, factors,
 * shock and analysis counts, the cycle's compression sub-intervals, an optional analysis interval,
 * its shocks and its electrode-disconnect intervals. The back-reference to the owning intervention
 * is written by CCIntervention's constructor and read through getCCIntervention.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

public interface ICCCycle extends Interval {

    int getIndex();
    int getCompressionDuration();
    int getNoCompressionDuration();
    int getElectrodeDisconnectedDuration();
    int getAnalyzeDuration();
    int getResuscitationDuration();
    int getCompressionFactor();
    int getNoCompressionFactor();
    int getShockAdvisedCount();
    int getShockDeliveredCount();
    int getAnalysisInterruptedCount();
    ZonedDateTime getAbsoluteStartTime();
    List<CCInterval> getCCIntervals();
    Optional<AedInterval> getAnalyzeInterval();
    List<ShockEvent> getShockEvents();
    List<AedInterval> getElectrodeDisconnectedIntervals();

    /**
     * Averages and per-category factors are OptionalInt, so a cycle can report that no value
     * exists instead of using a sentinel.
     */
    OptionalInt getCompressionRate();
    OptionalInt getCompressionDepth();
    OptionalInt getRecoilOkFactor();
    OptionalInt getRecoilNotOkFactor();
    OptionalInt getCcRateTooLowFactor();
    OptionalInt getCcRateOkFactor();
    OptionalInt getCcRateTooHighFactor();

    OptionalInt getCcDepthTooLowFactor();
    OptionalInt getCcDepthOkFactor();
    OptionalInt getCcDepthTooHighFactor();

    /**
     * Called by CCIntervention's constructor for each cycle it receives.
     */
    void setCCInvervention(CCIntervention invervention);
    CCIntervention getCCIntervention();
}

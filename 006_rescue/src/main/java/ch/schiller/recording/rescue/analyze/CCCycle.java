/*
 * Collects the data of one compression cycle and derives its statistics on demand. Callers fill
 * the cycle through the setters and add methods: compression intervals, electrode-disconnect
 * intervals, an optional analysis interval, shocks, interrupted analyses and the shock-advised
 * count. The getters then recompute durations, duration-weighted averages and percentage splits
 * from those lists on every call, without caching. The shared CCIntervention sets the time base:
 * when its resuscitation-interval list is empty the whole cycle counts, otherwise only time
 * overlapping those intervals does, through the filtered list and the overlap sum in getDuration.
 * Rate and depth are graded against the four thresholds given to the constructor.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.pdms.model.event.rescue.AnalysisInterruptedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * All times here are ints in milliseconds. The cycle's start and end are offsets that
 * getAbsoluteStartTime adds to the recording start, and the overlap sums compare them directly
 * with the interval times.
 */
public class CCCycle implements ICCCycle {

    private final List<AedInterval> electrodeDisconnectedIntervals = new ArrayList<>();

    private final List<CCInterval> ccIntervals = new ArrayList<>();

    private final List<ShockEvent> shockEvents = new ArrayList<>();

    private final List<AnalysisInterruptedEvent> analysisInterruptedEvents = new ArrayList<>();

    /**
     * Empty until setAnalyzeInterval receives a non-null interval; getAnalyzeDuration returns 0
     * while it is empty.
     */
    private Optional<AedInterval> analyzeInterval = Optional.empty();

    /**
     * These bound an inclusive acceptable band. A rate r counts as OK when lowerRateThreshold <= r
     * <= higherRateThreshold, too low below that band and too high above it. Depth uses the other
     * two thresholds the same way.
     */
    private final int lowerRateThreshold;
    private final int higherRateThreshold;
    private final int lowerDepthThreshold;
    private final int higherDepthThreshold;

    private int index = 0;
    /**
     * Raised only by increaseShockAdvisedCount and kept apart from shockEvents, so the advised and
     * delivered counts can differ.
     */
    private int shockAdvisedCount = 0;

    private ZonedDateTime recordingStartTime;
    private int startTimeInMs = 0;
    private int endTimeInMs = 0;

    /**
     * Replaced only through setCCInvervention, which rejects null, so every statistic can call
     * getResuscitationIntervals() on it without a null check.
     */
    private CCIntervention intervention = new CCIntervention();

    public CCCycle(int lowerRateThreshold, int higherRateThreshold,
            int lowerDepthThreshold, int higherDepthThreshold) {
        this.lowerRateThreshold = lowerRateThreshold;
        this.higherRateThreshold = higherRateThreshold;
        this.lowerDepthThreshold = lowerDepthThreshold;
        this.higherDepthThreshold = higherDepthThreshold;
    }

    @Override
    public void setCCInvervention(CCIntervention intervention) {
        Objects.requireNonNull(intervention, "Intervention must not be null");

        this.intervention = intervention;
    }

    public void setRecordingStartTime(ZonedDateTime recordingStartTime) {
        this.recordingStartTime = recordingStartTime;
    }

    /**
     * Millisecond offset of the cycle start from recordingStartTime; getAbsoluteStartTime adds it
     * to that time.
     */
    public void setStartTime(int startTimeInMs) {
        this.startTimeInMs = startTimeInMs;
    }

    public void setEndTime(int endTimeInMs) {
        this.endTimeInMs = endTimeInMs;
    }

    /**
     * Null clears the analysis interval by storing an empty Optional.
     */
    public void setAnalyzeInterval(@Nullable AedInterval analyzeInterval) {
        this.analyzeInterval = Optional.ofNullable(analyzeInterval);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void addCCInterval(CCInterval cprInterval) {
        this.ccIntervals.add(cprInterval);
    }

    public void addElectrodeDisconnectedInterval(AedInterval electrodeDisconnectedInterval) {
        this.electrodeDisconnectedIntervals.add(electrodeDisconnectedInterval);
    }

    public void addShockEvent(ShockEvent shockEvent) {
        this.shockEvents.add(shockEvent);
    }

    public void addAnalysisInterruptedEvent(AnalysisInterruptedEvent analysisInterruptedEvent) {
        this.analysisInterruptedEvents.add(analysisInterruptedEvent);
    }

    public void increaseShockAdvisedCount() {
        shockAdvisedCount++;
    }

    @Override
    public CCIntervention getCCIntervention() {
        return this.intervention;
    }

    @Override
    public int getShockAdvisedCount() {
        return shockAdvisedCount;
    }

    @Override
    public int getShockDeliveredCount() {
        return shockEvents.size();
    }

    @Override
    public int getAnalysisInterruptedCount() {
        return analysisInterruptedEvents.size();
    }

    /**
     * Returns null while no recording start is set. Otherwise it adds the offset in milliseconds,
     * the base unit of MILLI_OF_DAY. For example, a recording start of 10:00:00 and startTimeInMs
     * 90000 give 10:01:30 in the same zone.
     */
    @Override
    public ZonedDateTime getAbsoluteStartTime() {
        if (this.recordingStartTime == null) {
            return null;
        }
        return this.recordingStartTime.plus(startTimeInMs, ChronoField.MILLI_OF_DAY.getBaseUnit());
    }

    @Override
    public int getStartTime() {
        return startTimeInMs;
    }

    @Override
    public int getEndTime() {
        return endTimeInMs;
    }

    /**
     * Returns the internal list itself, not a copy, so anything a caller adds or removes changes
     * every statistic computed afterwards. The same holds for getShockEvents and
     * getElectrodeDisconnectedIntervals.
     */
    @Override
    public List<CCInterval> getCCIntervals() {
        return this.ccIntervals;
    }

    @Override
    public Optional<AedInterval> getAnalyzeInterval() {
        return this.analyzeInterval;
    }

    @Override
    public List<ShockEvent> getShockEvents() {
        return this.shockEvents;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public List<AedInterval> getElectrodeDisconnectedIntervals() {
        return electrodeDisconnectedIntervals;
    }

    /**
     * Computes a duration-weighted mean of the rates. It skips intervals whose rate is -1 and,
     * when resuscitation intervals exist, those with no resuscitation time; each remaining
     * interval is weighted by its full duration. Example: 10000 ms at 100 and 5000 ms at 120 give
     * 1600000 / 15000 = 106.67, rounded to 107. The result is empty when no interval qualifies.
     */
    @Override
    public OptionalInt getCompressionRate() {
        double totalCcFrequency = 0;
        int totalTime = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRate() != -1) {
                totalCcFrequency += (interval.getDuration() * interval.getRate());
                totalTime += interval.getDuration();
            }
        }
        if (totalTime == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(totalCcFrequency / totalTime));
    }

    /**
     * Uses all compression intervals, not the filtered list. With no resuscitation intervals each
     * one adds its full duration; otherwise each adds its getResuscitationDuration().
     */
    @Override
    public int getCompressionDuration() {
        int duration = 0;
        for (CCInterval interval : ccIntervals) {
            duration += this.intervention.getResuscitationIntervals().isEmpty() ?
                interval.getDuration() : interval.getResuscitationDuration();
        }
        return duration;
    }

    /**
     * Subtracts the compression time from the same base that the compression duration uses: the
     * cycle's own duration when there are no resuscitation intervals, else the resuscitation time
     * inside the cycle. Example: a 60000 ms base with 45000 ms of compression leaves 15000 ms.
     */
    @Override
    public int getNoCompressionDuration() {
        return (this.intervention.getResuscitationIntervals().isEmpty() ?
                getDuration() : getResuscitationDuration()) - getCompressionDuration();
    }

    /**
     * Counts the resuscitation intervals against a one-element list holding this cycle, so only
     * their overlap with the cycle is summed. With no resuscitation intervals the counted list is
     * empty and the result is 0.
     */
    @Override
    public int getResuscitationDuration() {
        return getDuration(this.intervention.getResuscitationIntervals(), Arrays.asList(this));
    }

    /**
     * With no resuscitation intervals the match list is empty, and getDuration returns the plain
     * sum of the disconnect durations. Otherwise only their overlap with resuscitation time
     * counts.
     */
    @Override
    public int getElectrodeDisconnectedDuration() {
        return getDuration(electrodeDisconnectedIntervals, this.intervention.getResuscitationIntervals());
    }

    /**
     * Returns 0 when no analysis interval is set. Otherwise it returns that interval's duration,
     * or only its overlap with resuscitation time when resuscitation intervals exist.
     */
    @Override
    public int getAnalyzeDuration() {
        return analyzeInterval.isPresent() ? getDuration(Arrays.asList(analyzeInterval.get()),
            this.intervention.getResuscitationIntervals()) : 0;
    }

    /**
     * Gives the percentage of compression time within the resuscitation time, falling back to the
     * cycle duration when that is 0, and returns 0 when both are 0. Example: 45000 ms of
     * compression in 60000 ms gives round(75.0) = 75.
     */
    @Override
    public int getCompressionFactor() {
        int duration = getResuscitationDuration();
        if (duration == 0) {
            duration = getDuration();
        }
        return duration == 0 ? 0 : (int) Math.round(getCompressionDuration() * 100d / duration);
    }

    /**
     * Complement of getCompressionFactor, so a cycle with zero duration reports 100 here.
     */
    @Override
    public int getNoCompressionFactor() {
        return 100 - getCompressionFactor();
    }

    /**
     * Only intervals whose recoil is Ok or Poor enter the denominator; other values are ignored.
     * The two recoil factors are rounded separately, so they may not add to 100: 1 Ok and 7 Poor
     * give round(12.5) = 13 and round(87.5) = 88, 101 in all.
     */
    @Override
    public OptionalInt getRecoilOkFactor() {
        int recoilOk = getRecoilOkCount();
        int recoilPoor = getRecoilPoorCount();
        if (recoilOk + recoilPoor == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * recoilOk / (recoilOk + recoilPoor)));
    }

    @Override
    public OptionalInt getRecoilNotOkFactor() {
        int recoilOk = getRecoilOkCount();
        int recoilPoor = getRecoilPoorCount();
        if (recoilOk + recoilPoor == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * recoilPoor / (recoilOk + recoilPoor)));
    }

    /**
     * The denominator counts every interval that falls into one of the three rate bands. All three
     * rate factors share it and are each rounded on their own, so they may not total 100: one
     * interval in each band gives 33 apiece, 99 in all.
     */
    @Override
    public OptionalInt getCcRateTooLowFactor() {
        int ccRateTooLow = getRateTooLowCount();
        int ccRateOk = getRateOkCount();
        int ccRateTooHigh = getRateTooHighCount();
        if (ccRateTooLow + ccRateOk + ccRateTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccRateTooLow / (ccRateTooLow + ccRateOk + ccRateTooHigh)));
    }

    @Override
    public OptionalInt getCcRateOkFactor() {
        int ccRateTooLow = getRateTooLowCount();
        int ccRateOk = getRateOkCount();
        int ccRateTooHigh = getRateTooHighCount();
        if (ccRateTooLow + ccRateOk + ccRateTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccRateOk / (ccRateTooLow + ccRateOk + ccRateTooHigh)));
    }

    @Override
    public OptionalInt getCcRateTooHighFactor() {
        int ccRateTooLow = getRateTooLowCount();
        int ccRateOk = getRateOkCount();
        int ccRateTooHigh = getRateTooHighCount();
        if (ccRateTooLow + ccRateOk + ccRateTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccRateTooHigh / (ccRateTooLow + ccRateOk + ccRateTooHigh)));
    }

    /**
     * Depth counterpart of the rate factors, graded against the depth thresholds, with -1 treated
     * as no depth.
     */
    @Override
    public OptionalInt getCcDepthTooLowFactor() {
        int ccDepthTooLow = getDepthTooLowCount();
        int ccDepthOk = getDepthOkCount();
        int ccDepthTooHigh = getDepthTooHighCount();
        if (ccDepthTooLow + ccDepthOk + ccDepthTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccDepthTooLow / (ccDepthTooLow + ccDepthOk + ccDepthTooHigh)));
    }

    @Override
    public OptionalInt getCcDepthOkFactor() {
        int ccDepthTooLow = getDepthTooLowCount();
        int ccDepthOk = getDepthOkCount();
        int ccDepthTooHigh = getDepthTooHighCount();
        if (ccDepthTooLow + ccDepthOk + ccDepthTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccDepthOk / (ccDepthTooLow + ccDepthOk + ccDepthTooHigh)));
    }

    @Override
    public OptionalInt getCcDepthTooHighFactor() {
        int ccDepthTooLow = getDepthTooLowCount();
        int ccDepthOk = getDepthOkCount();
        int ccDepthTooHigh = getDepthTooHighCount();
        if (ccDepthTooLow + ccDepthOk + ccDepthTooHigh == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(100d * ccDepthTooHigh / (ccDepthTooLow + ccDepthOk + ccDepthTooHigh)));
    }

    /**
     * Computes a duration-weighted mean depth the same way as getCompressionRate. A depth of -1
     * marks an interval without a measurement and is left out of both sums.
     */
    @Override
    public OptionalInt getCompressionDepth() {
        int totalDuration = 0;
        double totalDepth = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getDepth() != -1) {
                totalDuration += interval.getDuration();
                totalDepth += (interval.getDepth() * interval.getDuration());
            }
        }
        if (totalDuration == 0) {
            return OptionalInt.empty();
        }
        return OptionalInt.of((int) Math.round(totalDepth / totalDuration));
    }

    /**
     * Each counter re-filters ccIntervals on every call, so one factor makes several passes, but
     * each pass sees the current lists and intervention.
     */
    private int getRecoilOkCount() {
        int recoilOkCount = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRecoil() == ECCRecoil.Ok) {
                recoilOkCount++;
            }
        }
        return recoilOkCount;
    }

    private int getRecoilPoorCount() {
        int recoilPoorCount = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRecoil() == ECCRecoil.Poor) {
                recoilPoorCount++;
            }
        }
        return recoilPoorCount;
    }

    /**
     * Example with thresholds 100 and 120: a rate of 95 counts as too low, 100 and 120 as OK, 121
     * as too high, and -1 in none of the three.
     */
    private int getRateTooLowCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRate() != -1 && interval.getRate() < lowerRateThreshold) {
                rate++;
            }
        }
        return rate;
    }

    private int getRateOkCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRate() != -1 && interval.getRate() >= lowerRateThreshold
                    && interval.getRate() <= higherRateThreshold) {
                rate++;
            }
        }
        return rate;
    }

    private int getRateTooHighCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getRate() != -1 && interval.getRate() > higherRateThreshold) {
                rate++;
            }
        }
        return rate;
    }

    private int getDepthTooLowCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getDepth() != -1 && interval.getDepth() < lowerDepthThreshold) {
                rate++;
            }
        }
        return rate;
    }

    private int getDepthOkCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getDepth() != -1 && interval.getDepth() >= lowerDepthThreshold
                    && interval.getDepth() <= higherDepthThreshold) {
                rate++;
            }
        }
        return rate;
    }

    private int getDepthTooHighCount() {
        int rate = 0;
        for (CCInterval interval : getResuscitationFilteredCCIntervals()) {
            if (interval.getDepth() != -1 && interval.getDepth() > higherDepthThreshold) {
                rate++;
            }
        }
        return rate;
    }

    /**
     * Returns a new list: all compression intervals when the intervention has no resuscitation
     * intervals, otherwise only those with a positive resuscitation duration.
     */
    private List<CCInterval> getResuscitationFilteredCCIntervals() {
        return this.ccIntervals.stream()
                .filter(interval -> this.intervention.getResuscitationIntervals().isEmpty()
                        || interval.getResuscitationDuration() > 0)
                .collect(Collectors.toList());
    }

    /**
     * Sums the time of intervalsToCount. An empty intervalsToMatch means no restriction, so the
     * plain durations are added.
     */
    private int getDuration(List<? extends Interval> intervalsToCount, List<? extends Interval> intervalsToMatch) {
        if (intervalsToMatch.isEmpty()) {
            return intervalsToCount.stream().mapToInt(Interval::getDuration).sum();
        }

        // Otherwise it adds, for every counted/matching pair, the part of the counted interval
        // that lies inside the matching one. Intervals that only touch at an endpoint add nothing.
        // Example: counted 1000-5000 against matching 3000-8000 falls in the starts-before case
        // and adds 5000 - 3000 = 2000.
        int duration = 0;
        for (final Interval intervalToCount : intervalsToCount) {
            // Sum up the overlap of each counted interval with each matching interval
            for (final Interval intervalToMatch : intervalsToMatch) {
                if (intervalToCount.getStartTime() >= intervalToMatch.getEndTime()
                        || intervalToCount.getEndTime() <= intervalToMatch.getStartTime()) {
                    // no overlap => do nothing
                } else if (intervalToCount.getStartTime() >= intervalToMatch.getStartTime()
                        && intervalToCount.getEndTime() <= intervalToMatch.getEndTime()) {
                    // counted interval lies fully inside the matching one
                    duration += intervalToCount.getDuration();
                } else if (intervalToCount.getStartTime() < intervalToMatch.getStartTime()
                        && intervalToCount.getEndTime() > intervalToMatch.getEndTime()) {
                    // counted interval spans the whole matching one
                    duration += intervalToMatch.getDuration();
                } else if (intervalToCount.getStartTime() < intervalToMatch.getStartTime()
                        && intervalToCount.getEndTime() > intervalToMatch.getStartTime()) {
                    // counted interval starts before and ends inside the matching one
                    duration += (intervalToCount.getEndTime() - intervalToMatch.getStartTime());
                } else if (intervalToCount.getEndTime() > intervalToMatch.getEndTime()
                        && intervalToCount.getStartTime() < intervalToMatch.getEndTime()) {
                    // counted interval starts inside and ends after the matching one
                    duration += intervalToMatch.getEndTime() - intervalToCount.getStartTime();
                }
            }
        }
        return duration;
    }

}

/*
 * Builds a CCIntervention from a rescue event list by cutting the recording into numbered cycles
 * and attaching to each cycle the analysis, electrode-problem and chest-compression intervals that
 * fall inside it, clipped at cycle bounds. The constructor stores the list returned by
 * CCCycleEventListMigrator, and every later scan reads that stored list. transformEventList fixes
 * the order: validate, build cycles, clip intervals into them, then compute resuscitation time and
 * count shocks, shock advice and analysis interruptions by timestamp. The static helpers find the
 * AED start time and compute duration-weighted average compression depth and rate across cycles.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.fileformat.spi.EventListFormatException;
import ch.schiller.ecg.fileformat.spi.model.RescueEventListValidator;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisInterruptedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.CCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EAnalysisResult;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EOperatingModeState;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.LoggerFactory;

/**
 * Transforms an {@link IEventList} into an {@link CCIntervention} object.
 */
public class CCCycleProvider
{
    /**
     * Migrated event list that every create and calculate method scans; its int timestamps are
     * compared directly with cycle and interval bounds.
     */
    private final IEventList eventList;
    private final ZonedDateTime recordingStartTime;
    /**
     * The four thresholds are not used here; they are passed unchanged to every CCCycle and
     * CCInterval this class creates, including clipped copies.
     */
    private final int lowerRateThreshold;
    private final int higherRateThreshold;
    private final int lowerDepthThreshold;
    private final int higherDepthThreshold;

    public CCCycleProvider(@Nonnull IEventList eventList, @Nullable ZonedDateTime recordingStartTime, int lowerCCRateThreshold,
            int higherCCRateThreshold, int lowerDepthThreshold, int higherDepthThreshold)
    {
        // The migrated list is stored instead of the argument, so validation in transformEventList
        // and all interval scans see the events added by the migrator.
        this.eventList = new CCCycleEventListMigrator().addMissingEvents(eventList);
        this.recordingStartTime = recordingStartTime;
        lowerRateThreshold = lowerCCRateThreshold;
        higherRateThreshold = higherCCRateThreshold;
        this.lowerDepthThreshold = lowerDepthThreshold;
        this.higherDepthThreshold = higherDepthThreshold;
    }

    /**
     * Transform the {@link IEventList} which was given in the constructor into a {@link CCIntervention} object.
     * 
     * @return The transformed {@link IEventList} as {@link CCIntervention} object.
     */
    public CCIntervention transformEventList()
    {
        // An invalid list yields an empty intervention instead of letting the
        // IllegalStateExceptions in the create methods escape.
        if (!isValidForView(this.eventList)) {
            return new CCIntervention();
        }
        // Cycles must exist before any split step, because each split only attaches intervals to
        // cycles already in this list.
        List<CCCycle> cycles = createCCCycles();
        List<ResuscitationInterval> resuscitationIntervals = createResuscitationIntervals();
        splitAnalyzeIntervals(cycles, createAnalyzeIntervals());

        List<AedInterval> disconnectedIntervals = new ArrayList<>();
        disconnectedIntervals.addAll(createElectrodeDisconnectedIntervals());
        disconnectedIntervals.addAll(createElectrodeFailedIntervals());
        // Electrode-disconnect and electrode-failure intervals come from two separate scans, so
        // they are sorted by start here; mergeIntervals only joins neighbours and needs this
        // order. Example: disconnected [10,50] and failure [5,20] sort to [5,20],[10,50] and merge
        // into [5,50].
        disconnectedIntervals.sort((o1, o2) -> Integer.compare(o1.getStartTime(), o2.getStartTime()));
        disconnectedIntervals = mergeIntervals(disconnectedIntervals);
        splitDisconnectedIntervals(cycles, disconnectedIntervals);

        List<CCInterval> ccIntervals = createCCIntervals();
        // Consecutive CC segments share boundary timestamps, so runs with equal rate, depth and
        // recoil collapse into one interval before clipping.
        ccIntervals = mergeCCIntervals(ccIntervals);
        splitCCIntervals(cycles, ccIntervals);

        // Runs after splitCCIntervals because it reads the CC intervals attached to each cycle;
        // run earlier, it would find none.
        calculateResuscitationTime(cycles, resuscitationIntervals);
        calculateShockAdvised(cycles);
        calculateShockDelivered(cycles);
        calculateAnalysisInterrupted(cycles);

        return new CCIntervention(cycles, resuscitationIntervals);
    }

    /**
     * A START_RECORD event opens cycle 1, each ANALYSIS_START closes the open cycle at its
     * timestamp and opens the next index at the same time, and END_RECORD closes the last one and
     * returns. Example: START_RECORD 0, ANALYSIS_START 120000, END_RECORD 300000 give cycle 1
     * [0,120000] and cycle 2 [120000,300000]. If no END_RECORD follows, the open cycle is never
     * added.
     */
    private List<CCCycle> createCCCycles()
    {
        List<CCCycle> cycles = new ArrayList<>();

        CCCycle currentCycle = null;
        int cycleIdx = 1;
        if (!this.eventList.isEmpty()) {
            for (Event event : this.eventList.getAllEvents()) {
                switch (event.getEventType()) {
                case ANALYSIS_START:
                    if (currentCycle == null) {
                        throw new IllegalStateException("ANALYSIS_START event found before START_RECORD event was found");
                    }
                    currentCycle.setEndTime(event.getTimestamp());
                    cycles.add(currentCycle);
                    cycleIdx += 1;
                    currentCycle = new CCCycle(this.lowerRateThreshold, this.higherRateThreshold, this.lowerDepthThreshold,
                            this.higherDepthThreshold);
                    currentCycle.setStartTime(event.getTimestamp());
                    currentCycle.setIndex(cycleIdx);
                    currentCycle.setRecordingStartTime(this.recordingStartTime);
                    break;
                case END_RECORD:
                    if (currentCycle == null) {
                        throw new IllegalStateException("END_RECORD event found before START_RECORD event was found");
                    }
                    currentCycle.setEndTime(event.getTimestamp());
                    cycles.add(currentCycle);
                    return cycles;
                case START_RECORD:
                    // A START_RECORD replaces any open cycle without adding it and keeps the
                    // current index.
                    currentCycle = new CCCycle(this.lowerRateThreshold, this.higherRateThreshold, this.lowerDepthThreshold,
                            this.higherDepthThreshold);
                    currentCycle.setIndex(cycleIdx);
                    currentCycle.setStartTime(event.getTimestamp());
                    currentCycle.setRecordingStartTime(this.recordingStartTime);
                    break;
                default:
                    break;
                }
            }
        }
        return cycles;
    }

    /**
     * Pairs ANALYSIS_START with the following ANALYSIS_END. A second start before an end replaces
     * the open interval, and an interval still open at the end of the list is dropped; an end with
     * no open start throws.
     */
    private List<AedInterval> createAnalyzeIntervals()
    {
        List<AedInterval> intervals = new ArrayList<>();
        AedInterval interval = null;
        for (Event event : this.eventList.getAllEvents()) {
            switch (event.getEventType()) {
            case ANALYSIS_START:
                interval = new AedInterval();
                interval.setStartTime(event.getTimestamp());
                break;
            case ANALYSIS_END:
                if (interval == null) {
                    throw new IllegalStateException("ANALYSIS_END event found with no starting ANALYSIS_START event before");
                }
                interval.setEndTime(event.getTimestamp());
                intervals.add(interval);
                interval = null;
                break;
            default:
                break;
            }
        }
        return intervals;
    }

    /**
     * Same pairing as createAnalyzeIntervals for electrode-failure events, including the exception
     * for an end without a start.
     */
    private List<AedInterval> createElectrodeFailedIntervals()
    {
        List<AedInterval> intervals = new ArrayList<>();
        AedInterval interval = null;
        for (Event event : this.eventList.getAllEvents()) {
            switch (event.getEventType()) {
            case ELECTRODES_FAILURE_START:
                interval = new AedInterval();
                interval.setStartTime(event.getTimestamp());
                break;
            case ELECTRODES_FAILURE_END:
                if (interval == null) {
                    throw new IllegalStateException("ELECTRODES_FAILURE_END event found with no starting ELECTRODES_FAILURE_START event before");
                }
                interval.setEndTime(event.getTimestamp());
                intervals.add(interval);
                interval = null;
                break;
            default:
                break;
            }
        }
        return intervals;
    }

    /**
     * Pairs DEFI_ELECTRODE_DISCONNECTED with the next DEFI_ELECTRODE_CONNECTED. A connect with no
     * open disconnect is skipped instead of throwing, and a disconnect never followed by a connect
     * produces no interval.
     */
    private List<AedInterval> createElectrodeDisconnectedIntervals()
    {
        List<AedInterval> intervals = new ArrayList<>();
        AedInterval interval = null;
        for (Event event : this.eventList.getAllEvents()) {
            switch (event.getEventType()) {
            case DEFI_ELECTRODE_DISCONNECTED:
                interval = new AedInterval();
                interval.setStartTime(event.getTimestamp());
                break;
            case DEFI_ELECTRODE_CONNECTED:
                if (interval == null) {
                    // Inside the switch, continue moves on to the next event of the for loop.
                    continue;
                }
                interval.setEndTime(event.getTimestamp());
                intervals.add(interval);
                interval = null;
                break;
            default:
                break;
            }

        }
        return intervals;
    }

    /**
     * Splits each START_CC…END_CC span into segments ending at each CC event; a segment takes the
     * values of the CC event that closes it. Example: START_CC 0, CC at 500 (rate 110, depth 55),
     * CC at 1000 (rate 105, depth 50), END_CC 1200 give [0,500] 110/55, [500,1000] 105/50 and
     * [1000,1200] 105/50.
     */
    private List<CCInterval> createCCIntervals()
    {
        List<CCInterval> ccIntervals = new ArrayList<>();
        CCInterval ccInterval = null;
        CCEvent lastCCEvent = null;
        for (Event event : this.eventList.getAllEvents()) {
            switch (event.getEventType()) {
            case START_CC:
                ccInterval = new CCInterval(this.lowerRateThreshold, this.higherRateThreshold, this.lowerDepthThreshold,
                        this.higherDepthThreshold);
                ccInterval.setStartTime(event.getTimestamp());
                break;
            case CC:
                if (ccInterval == null) {
                    // CC events outside a START_CC span are ignored.
                    continue;
                }

                ccInterval.setEndTime(event.getTimestamp());
                CCEvent ccEvent = (CCEvent) event;
                ccInterval.setRate(ccEvent.getCompressionRate());
                ccInterval.setDepth(ccEvent.getCompressionDepth());
                ccInterval.setRecoil(ccEvent.getRecoil());
                ccIntervals.add(ccInterval);
                // The next segment starts at this CC's timestamp, so segments touch end to start,
                // which mergeCCIntervals relies on.
                ccInterval = new CCInterval(this.lowerRateThreshold, this.higherRateThreshold, this.lowerDepthThreshold,
                        this.higherDepthThreshold);
                ccInterval.setStartTime(event.getTimestamp());
                lastCCEvent = (CCEvent) event;
                break;
            case END_CC:
                if (ccInterval == null) {
                    throw new IllegalStateException("END_CC event found with no starting START_CC event before");
                }
                EndCCEvent endEvent = (EndCCEvent) event;
                ccInterval.setEndTime(event.getTimestamp());
                // The END_CC rate is kept only when no CC event arrived since START_CC; otherwise
                // it is overwritten below with the last CC's values.
                ccInterval.setRate(endEvent.getCCRate());

                if (lastCCEvent == null) {
                    // Depth -1 marks a span without any CC measurement; the static averaging
                    // helpers skip such intervals.
                    ccInterval.setDepth(-1);
                    ccInterval.setRecoil(ECCRecoil.Undefined);
                } else {
                    ccInterval.setRate(lastCCEvent.getCompressionRate());
                    ccInterval.setDepth(lastCCEvent.getCompressionDepth());
                    ccInterval.setRecoil(lastCCEvent.getRecoil());
                }

                ccIntervals.add(ccInterval);
                ccInterval = null;
                lastCCEvent = null;
                break;
            default:
                break;
            }

        }
        return ccIntervals;
    }

    /**
     * Pairs each RESUSCITATION_START with the next RESUSCITATION_END found from its timestamp. A
     * start is skipped when no end follows or when the next start found comes before that end, so
     * of several starts before one end only the last forms an interval. Example: starts at 10 and
     * 20, end at 30 give only [20,30].
     */
    private List<ResuscitationInterval> createResuscitationIntervals()
    {
        List<ResuscitationInterval> intervals = new ArrayList<>();

        for (Event startEvent : this.eventList.getEvents(EEventType.RESUSCITATION_START)) {
            Event endEvent = this.eventList.getNextEvent(EEventType.RESUSCITATION_END, startEvent.getTimestamp());
            Event nextStartEvent = this.eventList.getNextEvent(EEventType.RESUSCITATION_START, startEvent.getTimestamp());

            if (endEvent == null) {
                continue;
            }

            if (nextStartEvent != null && nextStartEvent.getTimestamp() < endEvent.getTimestamp()) {
                continue;
            }

            ResuscitationInterval interval = new ResuscitationInterval(startEvent.getTimestamp(), endEvent.getTimestamp());
            intervals.add(interval);
        }
        return intervals;
    }

    /**
     * Expects intervals sorted by start time. A new entry begins only when the next start lies
     * strictly after the current end, so touching intervals such as [0,10] and [10,20] merge into
     * [0,20]. Ends are extended on the createCopy results, never on the input objects.
     */
    private List<AedInterval> mergeIntervals(List<AedInterval> intervals)
    {
        List<AedInterval> mergedIntervals = new ArrayList<>();
        AedInterval mergeInterval = null;
        for (AedInterval interval : intervals) {
            if (mergeInterval == null) {
                mergeInterval = interval.createCopy();
                mergedIntervals.add(mergeInterval);
                continue;
            }

            if (interval.getStartTime() > mergeInterval.getEndTime()) {
                mergeInterval = interval.createCopy();
                mergedIntervals.add(mergeInterval);
                continue;
            }

            if (interval.getEndTime() > mergeInterval.getEndTime()) {
                mergeInterval.setEndTime(interval.getEndTime());
            }
        }
        return mergedIntervals;
    }

    /**
     * Joins an interval into the previous merged one only when it overlaps or touches it and has
     * the same rate, depth and recoil; any difference starts a new entry. Example: [0,500] and
     * [500,1000], both 110/55, become [0,1000]. Input order is used as is, with no sorting.
     */
    private List<CCInterval> mergeCCIntervals(List<CCInterval> intervals)
    {
        List<CCInterval> mergedIntervals = new ArrayList<>();
        CCInterval mergeInterval = null;
        for (CCInterval interval : intervals) {
            if (mergeInterval == null) {
                mergeInterval = interval.createCopy();
                mergedIntervals.add(mergeInterval);
                continue;
            }
            if (interval.getStartTime() <= mergeInterval.getEndTime() && interval.getRate() == mergeInterval.getRate()
                    && interval.getDepth() == mergeInterval.getDepth() && interval.getRecoil() == mergeInterval.getRecoil()) {
                if (interval.getEndTime() > mergeInterval.getEndTime()) {
                    mergeInterval.setEndTime(interval.getEndTime());
                }
                continue;
            }
            mergeInterval = interval.createCopy();
            mergedIntervals.add(mergeInterval);
        }
        return mergedIntervals;
    }

    /**
     * Only Fibrillation results count. Cycles are treated as half-open [start,end), so a result at
     * an ANALYSIS_START timestamp goes to the cycle that starts there; one at the final END_RECORD
     * time falls in no cycle.
     */
    private void calculateShockAdvised(List<CCCycle> cycles)
    {
        for (Event event : this.eventList.getEvents(EEventType.ANALYSIS_RESULT)) {
            AnalysisResultEvent result = (AnalysisResultEvent) event;
            if (result.getAnalysisResult() == EAnalysisResult.Fibrillation) {
                for (CCCycle cycle : cycles) {
                    if (result.getTimestamp() >= cycle.getStartTime() && result.getTimestamp() < cycle.getEndTime()) {
                        cycle.increaseShockAdvisedCount();
                    }
                }
            }

        }
    }

    /**
     * Each SHOCK event is attached to the cycle whose half-open range contains its timestamp;
     * cycles share only boundary points, so at most one cycle matches.
     */
    private void calculateShockDelivered(List<CCCycle> cycles)
    {
        for (Event event : this.eventList.getEvents(EEventType.SHOCK)) {
            for (CCCycle cycle : cycles) {
                if (event.getTimestamp() >= cycle.getStartTime() && event.getTimestamp() < cycle.getEndTime()) {
                    cycle.addShockEvent((ShockEvent) event);
                }
            }
        }
    }

    /**
     * Same half-open assignment as calculateShockDelivered, for ANALYSIS_INTERRUPTED events.
     */
    private void calculateAnalysisInterrupted(List<CCCycle> cycles)
    {
        for (Event event : this.eventList.getEvents(EEventType.ANALYSIS_INTERRUPTED)) {
            for (CCCycle cycle : cycles) {
                if (event.getTimestamp() >= cycle.getStartTime() && event.getTimestamp() < cycle.getEndTime()) {
                    cycle.addAnalysisInterruptedEvent((AnalysisInterruptedEvent) event);
                }
            }
        }
    }

    /**
     * Adds to each CC interval the time it overlaps each resuscitation interval. A CC interval
     * lying wholly inside sets its value to its own duration; one covering the resuscitation
     * interval adds that interval's duration; partial overlaps add only the shared part. Example:
     * CC [100,300] with resuscitation [200,500] adds 300-200=100.
     */
    private void calculateResuscitationTime(List<CCCycle> cycles, List<ResuscitationInterval> resuscitationIntervals)
    {
        for (ICCCycle cycle : cycles) {
            for (CCInterval ccInterval : cycle.getCCIntervals()) {
                for (ResuscitationInterval resuscitationInterval : resuscitationIntervals) {
                    // No overlap, including intervals that only touch at one end.
                    if (ccInterval.getStartTime() >= resuscitationInterval.getEndTime()
                            || ccInterval.getEndTime() <= resuscitationInterval.getStartTime()) {
                        continue;
                    }

                    if (ccInterval.getStartTime() >= resuscitationInterval.getStartTime()
                            && ccInterval.getEndTime() <= resuscitationInterval.getEndTime()) {
                        ccInterval.setResuscitationDuration(ccInterval.getDuration());
                    } else if (ccInterval.getStartTime() < resuscitationInterval.getStartTime()
                            && ccInterval.getEndTime() > resuscitationInterval.getEndTime()) {
                        ccInterval.setResuscitationDuration(ccInterval.getResuscitationDuration() + resuscitationInterval.getDuration());
                    } else if (ccInterval.getStartTime() < resuscitationInterval.getStartTime()
                            && ccInterval.getEndTime() > resuscitationInterval.getStartTime()) {
                        ccInterval.setResuscitationDuration(
                                ccInterval.getResuscitationDuration() + (ccInterval.getEndTime() - resuscitationInterval.getStartTime()));
                    } else if (ccInterval.getEndTime() > resuscitationInterval.getEndTime()
                            && ccInterval.getStartTime() < resuscitationInterval.getEndTime()) {
                        ccInterval.setResuscitationDuration(
                                ccInterval.getResuscitationDuration() + (resuscitationInterval.getEndTime() - ccInterval.getStartTime()));
                    }
                }
            }
        }
    }

    /**
     * Clips each analysis interval to every cycle it overlaps; an interval wholly inside a cycle
     * is copied, and one crossing a boundary is cut to the shared part. Because analysis intervals
     * begin at the ANALYSIS_START that also starts a cycle, an interval [120000,135000] skips
     * cycle [0,120000] and is copied whole into cycle [120000,300000].
     */
    private void splitAnalyzeIntervals(List<CCCycle> ccCycles, List<AedInterval> intervalsToSplit)
    {
        for (CCCycle cycle : ccCycles) {
            for (AedInterval intervalToSplit : intervalsToSplit) {

                if (intervalToSplit.getStartTime() >= cycle.getEndTime() || intervalToSplit.getEndTime() <= cycle.getStartTime()) {
                    continue; // not intersecting at all
                }

                if (intervalToSplit.getStartTime() >= cycle.getStartTime() && intervalToSplit.getEndTime() <= cycle.getEndTime()) {
                    // Interval is completely inside
                    cycle.setAnalyzeInterval(intervalToSplit.createCopy());
                    continue;
                }

                // otherwise, just intersecting outside
                int startTime = Math.max(intervalToSplit.getStartTime(), cycle.getStartTime());
                int endTime = Math.min(intervalToSplit.getEndTime(), cycle.getEndTime());

                AedInterval splittedInterval = new AedInterval();
                splittedInterval.setStartTime(startTime);
                splittedInterval.setEndTime(endTime);
                cycle.setAnalyzeInterval(splittedInterval);
            }

        }
    }

    /**
     * Same clipping as splitAnalyzeIntervals for the merged electrode intervals, except that a
     * cycle can receive several pieces, one per overlapping interval.
     */
    private void splitDisconnectedIntervals(List<CCCycle> ccCycles, List<AedInterval> intervalsToSplit)
    {
        for (CCCycle cycle : ccCycles) {
            for (AedInterval intervalToSplit : intervalsToSplit) {

                if (intervalToSplit.getStartTime() >= cycle.getEndTime() || intervalToSplit.getEndTime() <= cycle.getStartTime()) {
                    continue; // not intersecting at all
                }

                if (intervalToSplit.getStartTime() >= cycle.getStartTime() && intervalToSplit.getEndTime() <= cycle.getEndTime()) {
                    // Interval is completely inside
                    cycle.addElectrodeDisconnectedInterval(intervalToSplit.createCopy());
                    continue;
                }

                // otherwise, just intersecting outside
                int startTime = Math.max(intervalToSplit.getStartTime(), cycle.getStartTime());
                int endTime = Math.min(intervalToSplit.getEndTime(), cycle.getEndTime());

                AedInterval splittedInterval = new AedInterval();
                splittedInterval.setStartTime(startTime);
                splittedInterval.setEndTime(endTime);
                cycle.addElectrodeDisconnectedInterval(splittedInterval);
            }

        }
    }

    /**
     * Clips CC intervals to cycles like the other split methods; clipped pieces keep the original
     * rate, depth and recoil. Example: CC [118000,121000] at rate 100 becomes [118000,120000] in
     * cycle 1 and [120000,121000] in cycle 2, both rate 100. Resuscitation duration is not set
     * here; calculateResuscitationTime computes it on the attached pieces.
     */
    private void splitCCIntervals(List<CCCycle> ccCycles, List<CCInterval> intervalsToSplit)
    {
        for (CCCycle cycle : ccCycles) {
            for (CCInterval intervalToSplit : intervalsToSplit) {

                if (intervalToSplit.getStartTime() >= cycle.getEndTime() || intervalToSplit.getEndTime() <= cycle.getStartTime()) {
                    continue; // not intersecting at all
                }

                if (intervalToSplit.getStartTime() >= cycle.getStartTime() && intervalToSplit.getEndTime() <= cycle.getEndTime()) {
                    // Interval is completely inside
                    cycle.addCCInterval(intervalToSplit.createCopy());
                    continue;
                }

                // otherwise, just intersecting outside
                int startTime = Math.max(intervalToSplit.getStartTime(), cycle.getStartTime());
                int endTime = Math.min(intervalToSplit.getEndTime(), cycle.getEndTime());

                CCInterval splittedInterval = new CCInterval(this.lowerRateThreshold, this.higherRateThreshold,
                        this.lowerDepthThreshold, this.higherDepthThreshold);
                splittedInterval.setStartTime(startTime);
                splittedInterval.setEndTime(endTime);
                splittedInterval.setRate(intervalToSplit.getRate());
                splittedInterval.setDepth(intervalToSplit.getDepth());
                splittedInterval.setRecoil(intervalToSplit.getRecoil());
                cycle.addCCInterval(splittedInterval);

            }

        }
    }

    /**
     * Check if an event list is valid to generate an {@link ICCCycle}. The validation is done with the
     * {@link RescueEventListValidator}.
     * 
     * @param eventList The events to validate.
     * @return <code>true</code> if the event list can be converted into an {@link ICCCycle}.
     */
    public static boolean isValidForView(IEventList eventList)
    {
        // Only EventListFormatException is turned into false and logged at info level; any other
        // exception from the validator propagates. The argument is validated as given, without the
        // migration the constructor applies.
        try {
            RescueEventListValidator validator = new RescueEventListValidator();
            validator.validateEventsConsistency(eventList);
            return true;
        } catch (EventListFormatException e) {
            LoggerFactory.getLogger(CCCycleProvider.class).info("Event list not valid to generate cc cycle data", e);
            return false;
        }

    }

    /**
     * Returns the timestamp of the first OPERATING_MODE event found from time 0, but only if its
     * state is one of the AED modes listed; otherwise, or with a null list or no such event, it
     * returns null. A later OPERATING_MODE event is never examined.
     */
    public static Integer readAedStartTime(IEventList eventList)
    {
        if (eventList == null) {
            return null;
        }

        OperatingModeEvent event = (OperatingModeEvent) eventList.getNextEvent(EEventType.OPERATING_MODE, 0);
        if (event == null) {
            return null;
        }

        Collection<EOperatingModeState> aedStartupModes = EnumSet.of(EOperatingModeState.DSA_1, EOperatingModeState.DSA_2,
                EOperatingModeState.DSA_3, EOperatingModeState.DSA_4, EOperatingModeState.DA, EOperatingModeState.AED,
                EOperatingModeState.Full_AED);

        if (!aedStartupModes.contains(event.getState())) {
            return null;
        }

        return event.getTimestamp();
    }

    /**
     * Converts the offset from readAedStartTime into an absolute time by treating it as
     * milliseconds after recordingStartTime; for example, a start of 08:00:00 and an offset of
     * 90000 give 08:01:30. Returns null if either value is missing.
     */
    public static ZonedDateTime readAedStartTime(IEventList eventList, ZonedDateTime recordingStartTime)
    {
        Integer readAedStartTime = readAedStartTime(eventList);
        if (readAedStartTime == null || recordingStartTime == null) {
            return null;
        }

        return recordingStartTime.plus(Duration.ofMillis(readAedStartTime));
    }

    /**
     * Duration-weighted mean depth over the CC intervals of all given cycles, skipping depth -1.
     * Example: depth 50 for 1000 and depth 60 for 500 give (50000+30000)/1500 = 53.33, rounded to
     * 53. Returns 0 when no interval contributes duration.
     */
    public static int calcCompressionDepth(Collection<ICCCycle> ccCycles)
    {
        int totalDuration = 0;
        double totalDepth = 0;

        for (ICCCycle cycle : ccCycles) {
            for (CCInterval interval : cycle.getCCIntervals()) {
                if (interval.getDepth() != -1) {
                    totalDuration += interval.getDuration();
                    totalDepth += interval.getDepth() * interval.getDuration();
                }
            }
        }

        if (totalDuration == 0) {
            return 0;
        }
        return (int) Math.round(totalDepth / totalDuration);
    }

    /**
     * Duration-weighted mean rate over all CC intervals, skipping rate -1. Example: rate 110 for
     * 2000 and rate 100 for 1000 give (220000+100000)/3000 = 106.67, rounded to 107. Returns 0
     * when no interval contributes time.
     */
    public static int calcCompressionRate(Collection<ICCCycle> ccCycles)
    {
        double totalCcFrequency = 0;
        int totalTime = 0;

        for (ICCCycle ccCycle : ccCycles) {
            for (CCInterval interval : ccCycle.getCCIntervals()) {
                if (interval.getRate() != -1) {
                    // The product duration × rate is computed in int arithmetic before it is added
                    // to the double total.
                    totalCcFrequency += interval.getDuration() * interval.getRate();
                    totalTime += interval.getDuration();
                }
            }
        }

        if (totalTime == 0) {
            return 0;
        }
        return (int) Math.round((totalCcFrequency / totalTime));
    }

}

/*
 * Checks the cycle, compression, resuscitation and electrode rules that CCCycleProvider derives
 * from event lists, the totals of CCCycleAnalyzer, and the repairs made by
 * CCCycleEventListMigrator. Each test builds its events with the RescueTestData helpers and passes
 * them to intervention, which fixes the thresholds and the start time, so absolute times are START
 * plus event offsets. bounds flattens intervals into start and end pairs, so a whole list of spans
 * compares in one assertion.
 */
package ch.schiller.recording.rescue.analyze;

import static ch.schiller.recording.rescue.RescueTestData.at;
import static ch.schiller.recording.rescue.RescueTestData.cc;
import static ch.schiller.recording.rescue.RescueTestData.endCc;
import static ch.schiller.recording.rescue.RescueTestData.events;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisInterruptedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.DefiElectrodeConnectedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EAnalysisResult;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EElectrodeType;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EOperatingModeState;
import ch.schiller.recording.rescue.RescueTestData;

import java.time.Duration;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The rules of the CPR analysis on event lists built here; thresholds rate 100-120 /min, depth 50-60 mm. */
class CprAnalysisTest {

    /**
     * A new provider is built on every call, so tests share no state.
     */
    private static CCIntervention intervention(Event... events) {
        return new CCCycleProvider(events(events), RescueTestData.START, 100, 120, 50, 60).transformEventList();
    }

    /**
     * E.g. the spans [0, 10 000] and [10 000, 70 000] give [0, 10 000, 10 000, 70 000].
     */
    private static List<Integer> bounds(List<? extends Interval> intervals) {
        return intervals.stream().flatMap(i -> List.of(i.getStartTime(), i.getEndTime()).stream()).collect(Collectors.toList());
    }

    @Test
    void eachAnalysisStartClosesACycleAndOpensTheNextUpToTheEndOfTheRecording() {
        // END_RECORD at 100 000 closes the last cycle; the MANUAL event after it adds no cycle.
        CCIntervention intervention = intervention(at(0, EEventType.START_RECORD), at(10_000, EEventType.ANALYSIS_START),
                new AnalysisResultEvent(12_000, EAnalysisResult.Fibrillation), at(20_000, EEventType.ANALYSIS_END),
                new ShockEvent(22_000, (short) 150, (short) 70), at(70_000, EEventType.ANALYSIS_START),
                new AnalysisResultEvent(70_000, EAnalysisResult.Fibrillation), new AnalysisInterruptedEvent(72_000, "Motion"),
                at(80_000, EEventType.ANALYSIS_END), at(100_000, EEventType.END_RECORD), at(120_000, EEventType.MANUAL));
        List<ICCCycle> cycles = intervention.getCCCycles();
        // The first cycle runs from the recording start to the first ANALYSIS_START, and each
        // later cycle from an ANALYSIS_START to the next one or to END_RECORD.
        assertEquals(List.of(0, 10_000, 10_000, 70_000, 70_000, 100_000), bounds(cycles));
        assertEquals(List.of(1, 2, 3), cycles.stream().map(ICCCycle::getIndex).collect(Collectors.toList()));
        // A cycle's analyze duration is the span of the analysis that opens it: 0 for the first
        // cycle, then 20 000 − 10 000 and 80 000 − 70 000.
        assertEquals(List.of(0, 10_000, 10_000), cycles.stream().map(ICCCycle::getAnalyzeDuration).collect(Collectors.toList()));
        // a result at a cycle's start counts for that cycle, not the one before
        assertEquals(List.of(0, 1, 1), cycles.stream().map(ICCCycle::getShockAdvisedCount).collect(Collectors.toList()));
        // The shock at 22 000 falls in the second cycle, and the interruption at 72 000 falls in
        // the third.
        assertEquals(List.of(0, 1, 0), cycles.stream().map(ICCCycle::getShockDeliveredCount).collect(Collectors.toList()));
        assertEquals(List.of(0, 0, 1), cycles.stream().map(ICCCycle::getAnalysisInterruptedCount).collect(Collectors.toList()));
        // The absolute start is START plus the 70 000 ms offset.
        assertEquals(RescueTestData.START.plusSeconds(70), cycles.get(2).getAbsoluteStartTime());
        // Checks identity, not equality: each cycle refers back to the very intervention that
        // holds it.
        assertTrue(cycles.stream().allMatch(c -> c.getCCIntervention() == intervention));
    }

    @Test
    void anInconsistentEventListGivesNoCycles() {
        // Two ANALYSIS_START events with no ANALYSIS_END between them give an empty cycle list
        // rather than partial cycles.
        assertTrue(intervention(at(0, EEventType.START_RECORD), at(5000, EEventType.ANALYSIS_START),
                at(6000, EEventType.ANALYSIS_START), at(9000, EEventType.END_RECORD)).getCCCycles().isEmpty());
        // A list without START_RECORD also gives no cycles.
        assertTrue(intervention(at(1000, EEventType.ANALYSIS_START), at(9000, EEventType.END_RECORD)).getCCCycles().isEmpty());
    }

    @Test
    void compressionsAreAdequateInaccurateOrBadByTheInclusiveThresholds() {
        // A new interval with no values set counts as adequate.
        CCInterval fresh = new CCInterval(100, 120, 50, 60);
        assertTrue(fresh.isAdequateCC());
        // The bounds are inclusive, so 120 and 60 are adequate, and Undefined recoil is treated
        // like Ok.
        assertEquals(List.of(true, false, false), classes(120, 60, ECCRecoil.Ok));
        assertEquals(List.of(true, false, false), classes(100, 50, ECCRecoil.Undefined));
        // With depth in range, rate 121 or poor recoil makes a compression inaccurate rather than
        // bad.
        assertEquals(List.of(false, true, false), classes(121, 55, ECCRecoil.Ok));
        assertEquals(List.of(false, true, false), classes(110, 55, ECCRecoil.Poor));
        // depth alone decides "bad", whatever the rate
        assertEquals(List.of(false, false, true), classes(130, 49, ECCRecoil.Ok));
        // Depth 61 above the upper bound is bad, just as 49 below the lower bound is.
        assertEquals(List.of(false, false, true), classes(110, 61, ECCRecoil.Ok));
    }

    /**
     * Returns adequate, inaccurate and bad in that order for one compression; in every case
     * tested, exactly one of them is true.
     */
    private static List<Boolean> classes(int rate, int depth, ECCRecoil recoil) {
        CCInterval interval = new CCInterval(100, 120, 50, 60);
        interval.setRate(rate);
        interval.setDepth(depth);
        interval.setRecoil(recoil);
        return List.of(interval.isAdequateCC(), interval.isInaccurateCC(), interval.isBadCC());
    }

    @Test
    void compressionSegmentsOfEqualValuesJoinAndTheAnalyzerSumsThemByClass() {
        // A phase from START_CC at 0 to END_CC at 10 000 with compressions at 2, 4, 6 and 8 s,
        // then no compressions until END_RECORD at 20 000.
        CCIntervention intervention = intervention(at(0, EEventType.START_RECORD), at(0, EEventType.START_CC),
                cc(2000, 110, 55, ECCRecoil.Ok), cc(4000, 110, 55, ECCRecoil.Ok), cc(6000, 130, 55, ECCRecoil.Ok),
                cc(8000, 110, 40, ECCRecoil.Ok), endCc(10_000), at(20_000, EEventType.END_RECORD));
        ICCCycle cycle = intervention.getCCCycles().get(0);
        // the closing segment takes the values of the last compression
        assertEquals(List.of(0, 4000, 4000, 6000, 6000, 10_000), bounds(cycle.getCCIntervals()));
        // Each segment is weighted by its length: 114 = (110·4000 + 130·2000 + 110·4000) / 10 000,
        // and depth 49 = (55·4000 + 55·2000 + 40·4000) / 10 000.
        assertEquals(OptionalInt.of(114), cycle.getCompressionRate());
        assertEquals(OptionalInt.of(49), cycle.getCompressionDepth());
        // These shares follow the count of segments rather than their time: 1 of 3 segments too
        // fast is 33 and 2 of 3 is 67, whereas time weights would give 20 and 80.
        assertEquals(List.of(0, 67, 33), List.of(cycle.getCcRateTooLowFactor().getAsInt(),
                cycle.getCcRateOkFactor().getAsInt(), cycle.getCcRateTooHighFactor().getAsInt()));
        assertEquals(List.of(33, 67, 0), List.of(cycle.getCcDepthTooLowFactor().getAsInt(),
                cycle.getCcDepthOkFactor().getAsInt(), cycle.getCcDepthTooHighFactor().getAsInt()));
        // 10 s of compression in the 20 s cycle gives 50.
        assertEquals(50, cycle.getCompressionFactor());

        CCCycleAnalyzer analyzer = new CCCycleAnalyzer();
        analyzer.analyze(intervention);
        // 10 s with and 10 s without compressions; 4 s adequate (0–4000), 2 s inaccurate (the 130
        // segment) and 4 s bad (depth 40).
        assertEquals(List.of(Duration.ofSeconds(10), Duration.ofSeconds(10), Duration.ofSeconds(4), Duration.ofSeconds(2),
                        Duration.ofSeconds(4)),
                List.of(analyzer.getCompressionDuration(), analyzer.getNoCompressionDuration(),
                        analyzer.getAdequateCompressionDuration(), analyzer.getInaccurateCompressionDuration(),
                        analyzer.getBadCompressionDuration()));
        // The analyzer gives a fraction, 0.5, where the cycle gives a percentage, 50.
        assertEquals(0.5, analyzer.getCompressionFactor(), 1e-9);
        // The static calculators over a list of cycles give the same weighted values as the single
        // cycle.
        assertEquals(114, CCCycleProvider.calcCompressionRate(intervention.getCCCycles()));
        assertEquals(49, CCCycleProvider.calcCompressionDepth(intervention.getCCCycles()));
    }

    @Test
    void withResuscitationIntervalsOnlyTheTimeInsideThemCounts() {
        // endCc(30 000) comes after RESUSCITATION_END at 25 000, so only time from 5000 to 25 000
        // counts.
        CCIntervention intervention = intervention(at(0, EEventType.START_RECORD),
                at(5000, EEventType.RESUSCITATION_START), at(10_000, EEventType.START_CC), cc(20_000, 110, 55, ECCRecoil.Ok),
                endCc(30_000), at(25_000, EEventType.RESUSCITATION_END), at(40_000, EEventType.END_RECORD));
        ICCCycle cycle = intervention.getCCCycles().get(0);
        assertEquals(List.of(5000, 25_000), bounds(intervention.getResuscitationIntervals()));
        assertEquals(20_000, cycle.getResuscitationDuration());
        // The compressions from 10 000 to 25 000 count, the 25 000–30 000 tail does not, and the
        // 5000–10 000 gap is the time without compressions.
        assertEquals(15_000, cycle.getCompressionDuration());
        assertEquals(5000, cycle.getNoCompressionDuration());
        // 15 000 / 20 000 = 75: the base is the resuscitation time, not the 40 000 ms cycle.
        assertEquals(75, cycle.getCompressionFactor());
        CCCycleAnalyzer analyzer = new CCCycleAnalyzer();
        analyzer.analyze(intervention);
        assertEquals(0.75, analyzer.getCompressionFactor(), 1e-9);
        assertEquals(Duration.ofSeconds(20), analyzer.getResuscitationDuration());
    }

    @Test
    void disconnectedAndFailedElectrodeTimesJoinWhereTheyOverlap() {
        // Disconnected from 10 to 20 s overlaps failure from 15 to 25 s; the ANALYSIS_START at 30
        // s splits the recording into two cycles.
        CCIntervention intervention = intervention(at(0, EEventType.START_RECORD),
                at(10_000, EEventType.DEFI_ELECTRODE_DISCONNECTED), at(15_000, EEventType.ELECTRODES_FAILURE_START),
                new DefiElectrodeConnectedEvent(20_000, EElectrodeType.Adult), at(25_000, EEventType.ELECTRODES_FAILURE_END),
                at(30_000, EEventType.ANALYSIS_START), at(31_000, EEventType.ANALYSIS_END),
                at(40_000, EEventType.ELECTRODES_FAILURE_START), at(50_000, EEventType.ELECTRODES_FAILURE_END),
                at(60_000, EEventType.END_RECORD));
        // The two overlapping spans merge into one, 10 000–25 000.
        assertEquals(List.of(10_000, 25_000), bounds(intervention.getCCCycles().get(0).getElectrodeDisconnectedIntervals()));
        assertEquals(List.of(40_000, 50_000), bounds(intervention.getCCCycles().get(1).getElectrodeDisconnectedIntervals()));
        CCCycleAnalyzer analyzer = new CCCycleAnalyzer();
        analyzer.analyze(intervention);
        // 15 s in the first cycle plus 10 s in the second.
        assertEquals(Duration.ofSeconds(25), analyzer.getElectrodeDisconnectedDuration());
    }

    @Test
    void theMigratorClosesOpenPhasesAtTheEndOfTheRecording() {
        // START_CC and RESUSCITATION_START are left open with no end.
        IEventList repaired = new CCCycleEventListMigrator().addMissingEvents(events(at(0, EEventType.START_RECORD),
                at(5000, EEventType.START_CC), cc(7000, 110, 55, ECCRecoil.Ok), at(8000, EEventType.RESUSCITATION_START),
                at(9000, EEventType.END_RECORD)));
        // The missing ends are inserted with END_CC before RESUSCITATION_END, both before
        // END_RECORD.
        assertEquals(List.of(EEventType.START_RECORD, EEventType.START_CC, EEventType.CC, EEventType.RESUSCITATION_START,
                EEventType.END_CC, EEventType.RESUSCITATION_END, EEventType.END_RECORD), types(repaired));
        // The inserted end takes the END_RECORD time.
        assertEquals(9000, repaired.getSingleEvent(EEventType.END_CC).getTimestamp());
        assertTrue(CCCycleProvider.isValidForView(repaired));
    }

    @Test
    void theMigratorOpensPhasesThatEndWithoutStartAtTimeZero() {
        // ANALYSIS_END at 4000 has no start, and the disconnection follows no connection.
        IEventList repaired = new CCCycleEventListMigrator().addMissingEvents(events(at(0, EEventType.START_RECORD),
                at(4000, EEventType.ANALYSIS_END), at(6000, EEventType.DEFI_ELECTRODE_DISCONNECTED),
                at(9000, EEventType.END_RECORD)));
        // The missing starts are added after START_RECORD, with DEFI_ELECTRODE_CONNECTED ahead of
        // ANALYSIS_START.
        assertEquals(List.of(EEventType.START_RECORD, EEventType.DEFI_ELECTRODE_CONNECTED, EEventType.ANALYSIS_START,
                EEventType.ANALYSIS_END, EEventType.DEFI_ELECTRODE_DISCONNECTED, EEventType.END_RECORD), types(repaired));
        assertEquals(0, repaired.getSingleEvent(EEventType.ANALYSIS_START).getTimestamp());
    }

    @Test
    void theMigratorDropsALoneEndAtTimeZero() {
        IEventList repaired = new CCCycleEventListMigrator().addMissingEvents(events(at(0, EEventType.START_RECORD),
                at(0, EEventType.END_CC), at(0, EEventType.ANALYSIS_END), at(9000, EEventType.END_RECORD)));
        // Ends at time 0 are removed rather than given a start.
        assertEquals(List.of(EEventType.START_RECORD, EEventType.END_RECORD), types(repaired));
    }

    private static List<EEventType> types(IEventList events) {
        return events.getAllEvents().stream().map(Event::getEventType).collect(Collectors.toList());
    }

    @Test
    void theAedStartIsTheFirstOperatingModeWhenItIsAnAedMode() {
        // DSA_2 counts as an AED mode, so the start is START plus 1 s.
        assertEquals(RescueTestData.START.plusSeconds(1), CCCycleProvider.readAedStartTime(events(at(0, EEventType.START_RECORD),
                new OperatingModeEvent(1000, EOperatingModeState.DSA_2)), RescueTestData.START));
        // The first operating mode is Monitor, so the result is null even though an AED mode
        // follows; this overload takes no start time.
        assertNull(CCCycleProvider.readAedStartTime(events(at(0, EEventType.START_RECORD),
                new OperatingModeEvent(1000, EOperatingModeState.Monitor), new OperatingModeEvent(2000, EOperatingModeState.AED))));
        // A list with only END_RECORD fails the view check.
        assertFalse(CCCycleProvider.isValidForView(events(at(0, EEventType.END_RECORD))));
    }
}

/*
 * Holds rescue data with the same null-to-empty and copy-on-set rules as the exercise data. The
 * wave data is one list of sample lists, and the find methods pick a list by the signals it holds,
 * not by its place. checkConsistency adds the event list validator's result to the parent's
 * problems.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.EventListFormatException;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * The data of a rescue recording (from a defibrillator): its wave data (the ECG, the ECG through the pads and the
 * pad impedance, each in one of the sample lists), its trends, and its events as recorded with each later edit of them
 * by its time. The latest events are those of the last edit, or the recorded ones.
 */
public class RescueData extends AbstractEcgData {
    private static final long serialVersionUID = 1L;

    /** An edit of the events of a rescue recording. */
    public static class RescueReinterpretation extends EventListRevision {
        private static final long serialVersionUID = 1L;

        public RescueReinterpretation(IEventList eventList) {
            super(eventList);
        }
    }

    /**
     * The setter allows null entries, and find skips them.
     */
    private ArrayList<IImmutableSampleList2D> sampleLists = new ArrayList<>();
    private ArrayList<IImmutableSampleList2D> trendDataLists = new ArrayList<>();
    private IEventList eventList = EventListUtils.EMPTY_EVENTLIST;
    private TreeMap<ZonedDateTime, RescueReinterpretation> reinterpretationMap = new TreeMap<>();

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.Rescue;
    }

    /** The wave data. */
    public List<IImmutableSampleList2D> getSampleLists() {
        return sampleLists;
    }

    public void setSampleLists(List<IImmutableSampleList2D> sampleLists) {
        this.sampleLists = sampleLists == null ? new ArrayList<>() : new ArrayList<>(sampleLists);
    }

    /** The first wave data with an ECG lead other than the pads. */
    public Optional<IImmutableSampleList2D> findEcgSampleList() {
        // A list counts as soon as any of its signals matches, so a list holding ECG_DEFI together
        // with another lead is still found, while a list holding only ECG_DEFI is not.
        return find(signal -> signal instanceof EECGSignal && ((EECGSignal) signal).isLead()
                && signal != EECGSignal.ECG_DEFI);
    }

    /** The first wave data with the ECG through the pads. */
    public Optional<IImmutableSampleList2D> findDefiSampleList() {
        return find(signal -> signal == EECGSignal.ECG_DEFI);
    }

    /** The first wave data with the pad impedance. */
    public Optional<IImmutableSampleList2D> findImpedanceSampleList() {
        return find(signal -> signal == EECGSignal.DEFI_DELTA_Z1);
    }

    private Optional<IImmutableSampleList2D> find(Predicate<ISignal> signal) {
        // Searches in list order and returns the first match; empty when no list matches or there
        // is no wave data.
        return sampleLists.stream()
                .filter(list -> list != null && list.getMetaData().getSignalIds().stream().anyMatch(signal))
                .findFirst();
    }

    public List<IImmutableSampleList2D> getTrendDataLists() {
        return trendDataLists;
    }

    public void setTrendDataLists(List<IImmutableSampleList2D> trendDataLists) {
        // Copies, so later changes to the caller's list do not reach the data.
        this.trendDataLists = trendDataLists == null ? new ArrayList<>() : new ArrayList<>(trendDataLists);
    }

    /** The events as recorded. */
    public IEventList getEventList() {
        return eventList;
    }

    public void setEventList(IEventList eventList) {
        this.eventList = eventList == null ? EventListUtils.EMPTY_EVENTLIST : eventList;
    }

    /** The edits of the events by time, oldest first. */
    public SortedMap<ZonedDateTime, RescueReinterpretation> getReinterpretationMap() {
        return reinterpretationMap;
    }

    public void setReinterpretationMap(SortedMap<ZonedDateTime, RescueReinterpretation> reinterpretationMap) {
        // The TreeMap(SortedMap) constructor keeps the given map's ordering.
        this.reinterpretationMap = reinterpretationMap == null ? new TreeMap<>() : new TreeMap<>(reinterpretationMap);
    }

    /** The events of the last edit, or the recorded ones. */
    public IEventList getLatestEventList() {
        // lastKey is the latest edit time; e.g. with edits at 09:00 and 09:30 the 09:30 list comes
        // back, and with none the recorded events do.
        return reinterpretationMap.isEmpty() ? eventList
                : reinterpretationMap.get(reinterpretationMap.lastKey()).getEventList();
    }

    /** Also checks the recorded events with the {@link RescueEventListValidator}. */
    @Override
    public List<String> checkConsistency() {
        List<String> problems = super.checkConsistency();
        try {
            // Only the recorded events are checked, not those of the edits; a new validator is
            // made on each call.
            new RescueEventListValidator().validateEventsConsistency(eventList);
        } catch (EventListFormatException e) {
            // The exception's message becomes one problem text, so the load error quotes it.
            problems.add(e.getMessage());
        }
        return problems;
    }
}

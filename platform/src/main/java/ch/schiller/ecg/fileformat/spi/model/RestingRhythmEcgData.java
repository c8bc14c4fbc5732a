/*
 * Holds a rhythm ECG's samples, trends and recorded events, plus event edits in a TreeMap keyed by
 * time. getLatestEventList reads the edit at lastKey and falls back to the recorded list when
 * there are no edits. The setters copy collections and replace null with empty values, so the
 * getters never return null collections.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.EventListUtils;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The data of a rhythm ECG: the rhythm of all leads, the trends, and the events as recorded with each later edit of
 * them by its time. The latest events are those of the last edit, or the recorded ones.
 */
public class RestingRhythmEcgData extends AbstractEcgData {
    private static final long serialVersionUID = 1L;

    /** An edit of the events of a rhythm ECG. */
    public static class RhythmRemeasure extends EventListRevision {
        private static final long serialVersionUID = 1L;

        /**
         * The edited event list is held by EventListRevision and read back through getEventList.
         */
        public RhythmRemeasure(IEventList eventList) {
            super(eventList);
        }
    }

    private IImmutableSampleList2D rhythmSampleList;
    /**
     * The setter replaces this with a copy, so later changes to the caller's list are not seen
     * here.
     */
    private ArrayList<IImmutableSampleList2D> trendSampleLists = new ArrayList<>();
    /**
     * Starts as EMPTY_EVENTLIST, and its setter maps null to that value.
     */
    private IEventList eventList = EventListUtils.EMPTY_EVENTLIST;
    private TreeMap<ZonedDateTime, RhythmRemeasure> reinterpretMap = new TreeMap<>();

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.RestingRhythm;
    }

    public IImmutableSampleList2D getRhythmSampleList() {
        return rhythmSampleList;
    }

    public void setRhythmSampleList(IImmutableSampleList2D rhythmSampleList) {
        this.rhythmSampleList = rhythmSampleList;
    }

    public List<IImmutableSampleList2D> getTrendSampleLists() {
        return trendSampleLists;
    }

    public void setTrendSampleLists(List<IImmutableSampleList2D> trendSampleLists) {
        this.trendSampleLists = trendSampleLists == null ? new ArrayList<>() : new ArrayList<>(trendSampleLists);
    }

    /** The events as recorded. */
    public IEventList getEventList() {
        return eventList;
    }

    public void setEventList(IEventList eventList) {
        this.eventList = eventList == null ? EventListUtils.EMPTY_EVENTLIST : eventList;
    }

    /** The edits of the events by time, oldest first. */
    public SortedMap<ZonedDateTime, RhythmRemeasure> getReinterpretMap() {
        return reinterpretMap;
    }

    public void setReinterpretMap(SortedMap<ZonedDateTime, RhythmRemeasure> reinterpretMap) {
        // A SortedMap argument makes the TreeMap copy keep that map's ordering.
        this.reinterpretMap = reinterpretMap == null ? new TreeMap<>() : new TreeMap<>(reinterpretMap);
    }

    /** The events of the last edit, or the recorded ones. */
    public IEventList getLatestEventList() {
        // Reads the newest edit's events, or the recorded events when no edit exists.
        return reinterpretMap.isEmpty() ? eventList : reinterpretMap.get(reinterpretMap.lastKey()).getEventList();
    }

    @Override
    public List<String> checkConsistency() {
        List<String> problems = super.checkConsistency();
        // Only the rhythm is required; trends and events may be empty.
        if (rhythmSampleList == null) {
            problems.add("no rhythm");
        }
        return problems;
    }
}

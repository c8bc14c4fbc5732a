/*
 * Wraps a sample list so that samples outside resuscitation intervals read as invalid. All other
 * calls delegate unchanged to the wrapped list. The constructor turns RESUSCITATION_START and
 * RESUSCITATION_END timestamps into sample-index intervals, and getState, and through it
 * isSampleValid, checks each sample against them.
 */
package ch.schiller.recording.rescue.report.component;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IMutableSampleList;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;

import java.util.ArrayList;
import java.util.List;

public final class ResuscitationSampleListView implements ISampleList {

	private final ISampleList samples;

	/**
	 * Inclusive sample-index ranges, with the key as start and the value as end; filled once in
	 * the constructor.
	 */
	private final List<Pair<Integer, Integer>> intervals = new ArrayList<>();

	public ResuscitationSampleListView(final ISampleList samples, final IEventList eventList) {
		this.samples = samples;

		final List<Event> startEvents = eventList.getEvents(EEventType.RESUSCITATION_START);
		final List<Event> endEvents = eventList.getEvents(EEventType.RESUSCITATION_END);

		// With no start events or unequal start and end counts, one interval covers the whole
		// list. Otherwise the n-th start pairs with the n-th end; for example, 2000 to 4000 ms at
		// 500 Hz becomes samples 1000 to 2000.
		if (startEvents.isEmpty() || startEvents.size() != endEvents.size()) {
			intervals.add(Pair.of(0, samples.getSampleCount()));
		} else {
			for (int idx = 0; idx < startEvents.size(); idx++) {
				intervals.add(Pair.of(//
						(int) samples.getSignalMetaData().getSamplingFrequency().getSamplesForMilliseconds(startEvents.get(idx).getTimestamp()), //
						(int) samples.getSignalMetaData().getSamplingFrequency().getSamplesForMilliseconds(endEvents.get(idx).getTimestamp())));
			}
		}
	}

	@Override
	public SignalMetaData getSignalMetaData() {
		return samples.getSignalMetaData();
	}

	@Override
	public int getValue(final int sampleIdx) {
		return samples.getValue(sampleIdx);
	}

	@Override
	public byte getState(final int sampleIdx) {
		final byte origState = samples.getState(sampleIdx);
		// samples already flagged with an error keep their state
		if ((origState & 0x3f) != 0) {
			return origState;
		}
		// check if in resuscitation interval
		for (final Pair<Integer, Integer> interval : intervals) {
			// Both ends are inclusive, and the first interval that matches ends the search.
			if (sampleIdx >= interval.getKey() && sampleIdx <= interval.getValue()) {
				return origState;
			}
		}
		// not in any resuscitation interval: mark as invalid
		return 1;
	}

	@Override
	public boolean isSampleValid(final int sampleIdx) {
		// Goes through the filtered state, so a sample outside every interval is invalid even if
		// the wrapped list calls it valid.
		return (getState(sampleIdx) & 0x3f) == 0;
	}

	@Override
	public int getMarkerValue(final int sampleIdx) {
		return samples.getMarkerValue(sampleIdx);
	}

	@Override
	public boolean isMarkerSet(final int sampleIdx, final EMarker marker) {
		return samples.isMarkerSet(sampleIdx, marker);
	}

	@Override
	public ISampleList get(final int sampleIdx, final int numberOfSamples) {
		// Sub-lists, clones, comparisons and formatting come straight from the wrapped list,
		// without interval filtering.
		return samples.get(sampleIdx, numberOfSamples);
	}

	@Override
	public int getSampleCount() {
		return samples.getSampleCount();
	}

	@Override
	public IMutableSampleList cloneMutable() {
		return samples.cloneMutable();
	}

	@Override
	public boolean compareData(final ISampleList other) {
		return samples.compareData(other);
	}

	@Override
	public String formatAsList() {
		return samples.formatAsList();
	}
}

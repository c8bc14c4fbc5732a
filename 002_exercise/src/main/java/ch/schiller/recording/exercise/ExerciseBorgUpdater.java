/*
 * Sets or clears the Borg rating of one exercise step, identified by the step's start time.
 * StepDataProvider turns that start time into a step index and an end time using stepMap and the
 * current eventList. The edited copy of the list replaces the eventList property.
 */
package ch.schiller.recording.exercise;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.event.BorgEvent;
import ch.schiller.recording.exercise.analyze.StepDataProvider;

import java.util.List;
import java.util.SortedMap;
import java.util.function.BiConsumer;

import javafx.beans.property.ObjectProperty;

public class ExerciseBorgUpdater implements BiConsumer<Integer, Short> {

	private final StepDataProvider provider = new StepDataProvider();
	private final ObjectProperty<IEventList> eventList;
	private final ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap;

	public ExerciseBorgUpdater(ObjectProperty<IEventList> eventList, ObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap) {
		this.eventList = eventList;
		this.stepMap = stepMap;
	}

	@Override
	public void accept(Integer stepStartTime, Short borgValue) {
		// A null value means the rating was cleared, so every Borg event in the step is removed.
		if (borgValue == null) {
			removeAllStepBorgEvents(stepStartTime);
		} else {
			replaceBorgValue(stepStartTime, borgValue);
		}
	}

	private void removeAllStepBorgEvents(int stepStartTime) {
		int stepEndTime = provider.getStepEndTime(stepMap.get(),
				provider.convertTimeKeyToStepIndex(stepMap.get(), stepStartTime), eventList.get());
		IMutableEventList newEventList = eventList.get().cloneMutable();
		for (Event borgEvent : eventList.get().getEvents(EEventType.BORG)) {
			// The range is inclusive at both ends, so it also covers the event that
			// replaceBorgValue places one unit before the step end.
			if (borgEvent.getTimestamp() >= stepStartTime && borgEvent.getTimestamp() <= stepEndTime) {
				newEventList.remove(borgEvent);
			}
		}
		// The property is only replaced when something was removed, which avoids a change
		// notification for a no-op.
		if (newEventList.getAllEvents().size() != eventList.get().getAllEvents().size()) {
			eventList.set(newEventList.cloneImmutable());
		}
	}

	private void replaceBorgValue(int stepStartTime, short borgValue) {
		int stepIdx = provider.convertTimeKeyToStepIndex(stepMap.get(), stepStartTime);
		// The rating is placed one unit before the step end, for example end 180000 gives
		// timestamp 179999. Existing Borg events returned for that timestamp are dropped first, so
		// repeated edits do not stack up.
		int stepEndTime = provider.getStepEndTime(stepMap.get(), stepIdx, eventList.get()) - 1;
		List<Event> events = eventList.get().getEvents(stepEndTime, EEventType.BORG);
		IMutableEventList newEventList = eventList.get().cloneMutable();
		for (Event borgEvent : events) {
			newEventList.remove(borgEvent);
		}
		newEventList.add(new BorgEvent(stepEndTime, borgValue, null));
		eventList.set(newEventList.cloneImmutable());
	}
}

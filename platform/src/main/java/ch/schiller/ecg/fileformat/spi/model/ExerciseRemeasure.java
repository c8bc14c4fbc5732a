/*
 * Adds only a type to its parent; the exercise data keeps these by edit time.
 */
package ch.schiller.ecg.fileformat.spi.model;

import ch.schiller.ecg.data.event.IEventList;

/** An edit of the events of an exercise test. */
public class ExerciseRemeasure extends EventListRevision {
    private static final long serialVersionUID = 1L;

    public ExerciseRemeasure(IEventList eventList) {
        super(eventList);
    }
}

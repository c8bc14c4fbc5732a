/*
 * Marks the END_SUBRECORD point of a part and keeps the part's file index; the renderer has no
 * branch for it, so both of its detail texts are empty.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** The end of a part (subrecord) of a recording, for example of an exercise step; the file index names the part. */
public class EndSubrecordEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final int fileIndex;

    public EndSubrecordEvent(int timestamp, int fileIndex) {
        super(EEventType.END_SUBRECORD, timestamp);
        this.fileIndex = fileIndex;
    }
}

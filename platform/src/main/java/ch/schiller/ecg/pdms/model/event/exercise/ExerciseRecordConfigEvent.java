/*
 * Records an EXERCISE_RECORD_CONFIG event with the last J point value, the ergometer kind and the
 * protocol name, all stored as given. The renderer has no branch for this event, so it shows only
 * the time and the type, with empty detail texts.
 */
package ch.schiller.ecg.pdms.model.event.exercise;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EJPoint;

/** How an exercise test was set up: the J point last used for ST, the ergometer and the protocol. */
public class ExerciseRecordConfigEvent extends Event {
    private static final long serialVersionUID = 1L;

    /**
     * Kept as the raw short and not as an EJPoint constant; getLastJPoint returns it unchanged.
     */
    private final short lastJPoint;
    private final EExerciseType exerciseType;
    private final String protocol;

    public ExerciseRecordConfigEvent(int timestamp, short lastJPoint, EExerciseType exerciseType, String protocol) {
        super(EEventType.EXERCISE_RECORD_CONFIG, timestamp);
        this.lastJPoint = lastJPoint;
        this.exerciseType = exerciseType;
        this.protocol = protocol;
    }

    /** The value (milliseconds after J) of the J point last used, see {@link EJPoint#getType(int)}. */
    public short getLastJPoint() {
        return lastJPoint;
    }

    public EExerciseType getExerciseType() {
        return exerciseType;
    }

    /** The name of the protocol. */
    public String getProtocol() {
        return protocol;
    }
}

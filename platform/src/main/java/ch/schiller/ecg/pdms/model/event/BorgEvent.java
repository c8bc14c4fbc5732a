/*
 * Records a BORG event with the rated level and an optional description. The renderer shows the
 * level as "Borg n", for example "Borg 13", and shows the description as the second text, with
 * null shown as empty.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** The patient's rating of perceived exertion on the Borg scale. */
public class BorgEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short borgLevel;
    private final String description;

    public BorgEvent(int timestamp, short borgLevel, String description) {
        super(EEventType.BORG, timestamp);
        this.borgLevel = borgLevel;
        this.description = description;
    }

    public short getBorgLevel() {
        return borgLevel;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Records an ABORT_CRITERIA event at a timestamp, holding the codes of the criteria that were met,
 * their count and a free-text description; the event renderer shows only the description.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** Why an exercise test was stopped: the criteria that were met and a description. */
public class AbortCriteriaEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final short criteriaCount;
    private final short[] criteria;
    private final String description;

    public AbortCriteriaEvent(int timestamp, short criteriaCount, short[] criteria, String description) {
        super(EEventType.ABORT_CRITERIA, timestamp);
        this.criteriaCount = criteriaCount;
        // Cloning keeps later changes to the caller's array out of this event, and a null array
        // becomes an empty one, so the field is never null.
        this.criteria = criteria == null ? new short[0] : criteria.clone();
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

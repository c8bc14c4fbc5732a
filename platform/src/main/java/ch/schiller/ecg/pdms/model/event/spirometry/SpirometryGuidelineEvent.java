/*
 * Records the guideline a spirometry followed as an event of the fixed type SPIROMETRY_GUIDELINE.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;

/** The guideline a spirometry followed. */
public class SpirometryGuidelineEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ESpirometryGuideline guideline;

    public SpirometryGuidelineEvent(int timestamp, ESpirometryGuideline guideline) {
        super(EEventType.SPIROMETRY_GUIDELINE, timestamp);
        // Stored as given: unlike the rescue events, a null guideline is not replaced by
        // Undefined, so getGuideline can return null.
        this.guideline = guideline;
    }

    public ESpirometryGuideline getGuideline() {
        return guideline;
    }
}

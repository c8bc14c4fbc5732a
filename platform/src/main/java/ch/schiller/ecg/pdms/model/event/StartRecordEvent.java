/*
 * Records a START_RECORD event with the wall-clock start of the recording and its settings; only
 * the start time has a getter. The renderer has no branch for this event, so both detail texts are
 * empty.
 */
package ch.schiller.ecg.pdms.model.event;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.pdms.model.ERecordingType;

import java.time.ZonedDateTime;

/** The start of a recording: when it started, what it records, with which leads and which powerline filter. */
public class StartRecordEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ZonedDateTime dateTime;
    private final ERecordingType recordingType;
    private final ELeadConfiguration leadConfiguration;
    private final EPowerlineFilter powerlineFilter;

    /**
     * All four values are stored as given and none is replaced when null, so getDateTime can
     * return null.
     */
    public StartRecordEvent(int timestamp, ZonedDateTime dateTime, ERecordingType recordingType,
            ELeadConfiguration leadConfiguration, EPowerlineFilter powerlineFilter) {
        super(EEventType.START_RECORD, timestamp);
        this.dateTime = dateTime;
        this.recordingType = recordingType;
        this.leadConfiguration = leadConfiguration;
        this.powerlineFilter = powerlineFilter;
    }

    /** The date and time the recording started. */
    public ZonedDateTime getDateTime() {
        return dateTime;
    }
}

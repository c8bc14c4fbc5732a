/*
 * Immutable summary of a stored recording: id, type, start time, state and interpretation
 * category. Identity rests on the id alone.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;

/** A short summary of a stored recording, for lists of related recordings. */
public class SimpleRecording implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final ERecordingType recordingType;
    private final ZonedDateTime startTime;
    private final ERecordingState recordingState;
    private final EInterpretationCategory category;

    public SimpleRecording(String id, ERecordingType recordingType, ZonedDateTime startTime,
            ERecordingState recordingState, EInterpretationCategory category) {
        this.id = id;
        this.recordingType = recordingType;
        this.startTime = startTime;
        this.recordingState = recordingState;
        this.category = category;
    }

    /**
     * instanceof is false for null, so equals(null) gives false. Two summaries with the same id
     * are equal even when their state or category differ, so a set keeps only the first one added.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof SimpleRecording && Objects.equals(id, ((SimpleRecording) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}

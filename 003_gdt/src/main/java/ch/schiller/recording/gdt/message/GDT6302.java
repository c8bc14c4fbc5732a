/*
 * Set 6302 message that pairs patient data with a recording type and an optional visit id.
 * formatMessage appends the exam type id and, when present, the visit id after the inherited
 * patient fields. Both fields are final, and equals and hashCode cover them together with the
 * inherited state.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTEthnicity;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

import java.time.LocalDate;
import java.util.Objects;

/**
 * GDT Message for scheduling/reserving a recording
 */
public final class GDT6302 extends GDTPatientMessage {
    public static final String SET_ID = "6302";
    private final EGDTRecordingType recordingType;
    private final String visitId;

    /**
     * Sets only the recording type and the visit id; no set id or patient data is passed to the
     * parent.
     */
    public GDT6302(EGDTRecordingType recordingType, String visitId) {
        this.recordingType = recordingType;
        this.visitId = visitId;
    }

    public GDT6302(String receiverId, String senderId, String patientId, String lastname, String firstname,
                   LocalDate birthdate, EGDTGender gender, EGDTEthnicity ethnicity, Integer height, Integer weight,
                   EGDTRecordingType recordingType, String visitId) {

        super(SET_ID, receiverId, senderId, patientId, lastname, firstname, birthdate, gender, ethnicity, height, weight);
        this.recordingType = recordingType;
        this.visitId = visitId;
    }

    public EGDTRecordingType getRecordingType() {
        return recordingType;
    }

    public String getVisitId() {
        return visitId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GDT6302 other = (GDT6302) obj;
        // The recording type is compared by reference, and the visit id by value with null
        // matching null.
        if (this.recordingType != other.recordingType) {
            return false;
        }
        if (!Objects.equals(this.visitId, other.visitId)) {
            return false;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Uses the multiplier 41 over the inherited hash and adds 0 for null fields.
        hash = 41 * hash + (this.recordingType != null ? this.recordingType.hashCode() : 0);
        hash = 41 * hash + (this.visitId != null ? this.visitId.hashCode() : 0);
        return hash;
    }

    @Override
    protected void formatMessage(final GDTMessageFormatter formatter) {
        super.formatMessage(formatter);

        // The recording type must be non-null here, because getId is called without a check.
        formatter.addValue(EGDTFieldLabel.EXAM_TYPE, recordingType.getId());
        // The visit id is optional and is skipped when null.
        if (visitId != null) {
            formatter.addValue(EGDTFieldLabel.VISIT_ID, visitId);
        }
    }

}

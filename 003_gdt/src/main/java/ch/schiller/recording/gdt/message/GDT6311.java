/*
 * Set 6311 message that carries patient data, an optional acquisition timestamp and a recording
 * type held in the field named ignored; it is one of the sets the import reader accepts.
 * formatMessage writes the inherited patient fields, then the acquisition date and time, then the
 * exam type id.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

import java.time.LocalDate;
import java.time.ZonedDateTime;

/**
 * GDT Message for patient 'send cancel' messages.
 */
public final class GDT6311 extends GDTPatientMessage {
    public static final String SET_ID = "6311";
    private final ZonedDateTime acquisitionDateTime;
    private final EGDTRecordingType ignored;

    public GDT6311(String receiverId, String senderId, String patientId, String lastname, String firstname, LocalDate birthdate,
            EGDTGender gender, Integer height, Integer weight, ZonedDateTime acquisitionDateTime, EGDTRecordingType ignored) {

        // Ethnicity is always passed to the parent as null by this constructor.
        super(SET_ID, receiverId, senderId, patientId, lastname, firstname, birthdate, gender, null, height, weight);
        this.ignored = ignored;
        this.acquisitionDateTime = acquisitionDateTime;
    }

    public ZonedDateTime getAcquisitionDateTime() {
        return acquisitionDateTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GDT6311 other = (GDT6311) obj;
        // Null acquisition times match each other; the ignored type is compared by reference.
        if ((acquisitionDateTime == null) ? (other.acquisitionDateTime != null) : !acquisitionDateTime.equals(other.acquisitionDateTime)) {
            return false;
        }
        if (this.ignored != other.ignored) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // Null fields contribute 0, which keeps the hash consistent with equals.
        hash = 41 * hash + (acquisitionDateTime != null ? acquisitionDateTime.hashCode() : 0);
        hash = 41 * hash + (ignored != null ? ignored.hashCode() : 0);
        return hash;
    }

    @Override
    protected void formatMessage(final GDTMessageFormatter formatter) {
        super.formatMessage(formatter);
        // Without an acquisition time, neither the date field nor the time field is written.
        if (acquisitionDateTime != null) {
            formatter.addDateValue(EGDTFieldLabel.ACQUISITION_DATE, acquisitionDateTime);
            formatter.addTimeValue(EGDTFieldLabel.ACQUISITION_TIME, acquisitionDateTime);
        }

        // Requires ignored to be non-null, because its id is read without a check.
        formatter.addValue(EGDTFieldLabel.EXAM_TYPE, ignored.getId());
    }

}

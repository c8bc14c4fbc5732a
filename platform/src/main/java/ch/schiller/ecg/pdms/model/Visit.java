/*
 * Mutable visit record: the practice's visit id, location, start time, three physicians, a
 * comment, a data source flag, the patient and the recordings. addRecording and removeRecording
 * keep both ends of the visit–recording link in step, so a recording added through them belongs to
 * one visit, and moving it takes it out of the old visit first. Identity rests on the store id, a
 * random UUID made at construction that setId may replace.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A visit of a patient (an encounter or case) with the recordings made in it. The id is the store's unique id
 * (UUID); the visit id is the id the practice or hospital gives the visit.
 */
public class Visit implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * equals and hashCode use this id, so calling setId while the visit sits in a hash set or map
     * leaves it under its old hash, where lookups no longer find it.
     */
    private String id = UUID.randomUUID().toString();
    private String visitId;
    private String location;
    private ZonedDateTime startTime;
    /**
     * The physicians start as empty persons rather than null, so the getters return an object that
     * can be edited until a setter passes null.
     */
    private ResponsiblePerson referringPhysician = new ResponsiblePerson();
    private ResponsiblePerson attendingPhysician = new ResponsiblePerson();
    /**
     * Has no setter; it is changed by editing the object the getter returns.
     */
    private ResponsiblePerson consultingPhysician = new ResponsiblePerson();
    private String comment;
    private int dataSourceFlag;
    /**
     * Final, and the getter returns the list itself, so adding to it directly skips the back link
     * that addRecording sets.
     */
    private final List<Recording> recordings = new ArrayList<>();
    private Patient patient;

    /** The store's unique id of the visit (UUID). */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id the practice or hospital gives the visit. */
    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public ResponsiblePerson getReferringPhysician() {
        return referringPhysician;
    }

    public void setReferringPhysician(ResponsiblePerson referringPhysician) {
        this.referringPhysician = referringPhysician;
    }

    public ResponsiblePerson getAttendingPhysician() {
        return attendingPhysician;
    }

    public void setAttendingPhysician(ResponsiblePerson attendingPhysician) {
        this.attendingPhysician = attendingPhysician;
    }

    public ResponsiblePerson getConsultingPhysician() {
        return consultingPhysician;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** Where the visit data came from (0: entered on the station; other values name an import). */
    public int getDataSourceFlag() {
        return dataSourceFlag;
    }

    public void setDataSourceFlag(int dataSourceFlag) {
        this.dataSourceFlag = dataSourceFlag;
    }

    public Patient getPatient() {
        return patient;
    }

    /** Sets the patient without adding the visit to it; {@link Patient#addVisit(Visit)} does both. */
    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    /** The recordings, oldest first; changed through {@link #addRecording(Recording)}. */
    public List<Recording> getRecordings() {
        return recordings;
    }

    /** Adds a recording and makes this visit its visit. */
    public void addRecording(Recording recording) {
        Objects.requireNonNull(recording);
        // The old visit must let go first: its removeRecording sets the recording's visit to null,
        // and doing that after setVisit(this) would undo the new link.
        if (recording.getVisit() != null && recording.getVisit() != this) {
            recording.getVisit().removeRecording(recording);
        }
        // Keeps the list free of duplicates (by Recording equality) when a recording already in
        // this visit is added again.
        if (!recordings.contains(recording)) {
            recordings.add(recording);
        }
        // Runs even when the recording was already listed, so the back link is set in either case.
        recording.setVisit(this);
    }

    public void removeRecording(Recording recording) {
        // The back link is cleared only if the recording was in this list, so removing a recording
        // that belongs to another visit leaves its link alone.
        if (recordings.remove(recording)) {
            recording.setVisit(null);
        }
    }

    /** The recording with the given id, or null. */
    public Recording getRecordingByUUID(String uuid) {
        // Linear search in list order; Objects.equals means a null uuid finds the first recording
        // whose id is null.
        for (Recording recording : recordings) {
            if (Objects.equals(recording.getId(), uuid)) {
                return recording;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Visit)) {
            return false;
        }
        return Objects.equals(id, ((Visit) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Visit[" + id + ", " + visitId + "]";
    }
}

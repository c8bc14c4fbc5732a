/*
 * Holds the patient's master data and owns the list of visits. addVisit and removeVisit keep each
 * visit's back-reference to its patient in step with that list. Lookups search the visits one by
 * one, by store id or by visit id. clone copies the whole object graph through Java serialization,
 * using the package-level deepCopy that Recording also uses, so all ids are kept. equals and
 * hashCode use the store id alone.
 */
package ch.schiller.ecg.pdms.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A patient with the visits made for them. The id is the store's unique id (UUID); the patient id is the id the
 * practice or hospital gives the patient.
 */
public class Patient implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Drawn for each new instance; deserialization restores the stored value instead, which
     * deepCopy relies on to keep ids.
     */
    private String id = UUID.randomUUID().toString();
    private String patientId;
    private String alternatePatientId;
    private String firstname;
    private String lastname;
    private String maidenname;
    private String initials;
    private LocalDate birthdate;
    /**
     * Height and weight may be null, meaning not recorded. Formulas.calculateBSADubois returns
     * null for null, zero or negative values.
     */
    private Integer height;
    private Integer weight;
    private EGender gender = EGender.Undefined;
    private EEthnicity ethnicity = EEthnicity.Undefined;
    private EPacemaker pacemaker = EPacemaker.Unknown;
    private int dataSourceFlag;
    private String accountNumber;
    private String anamnese;
    private String socialSecurityNumber;
    private String comment;
    /**
     * Final and handed out live by getVisits. Adding to it directly skips the back-reference that
     * addVisit sets.
     */
    private final List<Visit> visits = new ArrayList<>();

    /** The store's unique id of the patient (UUID). */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id the practice or hospital gives the patient. */
    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getAlternatePatientId() {
        return alternatePatientId;
    }

    public void setAlternatePatientId(String alternatePatientId) {
        this.alternatePatientId = alternatePatientId;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getMaidenname() {
        return maidenname;
    }

    public void setMaidenname(String maidenname) {
        this.maidenname = maidenname;
    }

    public String getInitials() {
        return initials;
    }

    public void setInitials(String initials) {
        this.initials = initials;
    }

    public LocalDate getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(LocalDate birthdate) {
        this.birthdate = birthdate;
    }

    /** The height in tenths of a millimetre (see {@link EHeight}). */
    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    /** The weight in tenths of a gram (see {@link EWeight}). */
    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public EGender getGender() {
        return gender;
    }

    public void setGender(EGender gender) {
        this.gender = gender;
    }

    public EEthnicity getEthnicity() {
        return ethnicity;
    }

    public void setEthnicity(EEthnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    public EPacemaker getPacemaker() {
        return pacemaker;
    }

    public void setPacemaker(EPacemaker pacemaker) {
        this.pacemaker = pacemaker;
    }

    /** Where the patient data came from (0: entered on the station; other values name an import). */
    public int getDataSourceFlag() {
        return dataSourceFlag;
    }

    public void setDataSourceFlag(int dataSourceFlag) {
        this.dataSourceFlag = dataSourceFlag;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAnamnese() {
        return anamnese;
    }

    public void setAnamnese(String anamnese) {
        this.anamnese = anamnese;
    }

    public String getSocialSecurityNumber() {
        return socialSecurityNumber;
    }

    public void setSocialSecurityNumber(String socialSecurityNumber) {
        this.socialSecurityNumber = socialSecurityNumber;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /** The visits, oldest first; the list may be read but is changed through {@link #addVisit(Visit)}. */
    public List<Visit> getVisits() {
        return visits;
    }

    /** Adds a visit and makes this patient its patient. */
    public void addVisit(Visit visit) {
        // Null is rejected before any state changes.
        Objects.requireNonNull(visit);
        // A visit owned by another patient is first taken out of that patient's list. That call
        // sets the visit's patient to null, which is why setPatient(this) must come last.
        if (visit.getPatient() != null && visit.getPatient() != this) {
            visit.getPatient().removeVisit(visit);
        }
        // The contains check, which uses Visit's equals, keeps a re-added visit from appearing
        // twice; re-adding only refreshes the back-reference.
        if (!visits.contains(visit)) {
            visits.add(visit);
        }
        visit.setPatient(this);
    }

    public void removeVisit(Visit visit) {
        // The back-reference is cleared only when the visit was in this list, so removing a visit
        // owned by another patient leaves it untouched.
        if (visits.remove(visit)) {
            visit.setPatient(null);
        }
    }

    /** The visit with the given store id (UUID), or null. */
    public Visit getVisitByUUID(String uuid) {
        // Searches in list order and returns the first match. Objects.equals lets a null uuid
        // match a visit whose id is null.
        for (Visit visit : visits) {
            if (Objects.equals(visit.getId(), uuid)) {
                return visit;
            }
        }
        return null;
    }

    /** The visit with the given visit id, or null. */
    public Visit getVisitByVisitId(String visitId) {
        // Uses the same scan on the visit id; if two visits share an id, the first in list order
        // is returned.
        for (Visit visit : visits) {
            if (Objects.equals(visit.getVisitId(), visitId)) {
                return visit;
            }
        }
        return null;
    }

    /** A deep copy: the patient with copies of all its visits and their recordings, with the same ids. */
    @Override
    public Patient clone() {
        // Goes through deepCopy, so everything reachable from the patient is copied in one pass.
        return deepCopy(this);
    }

    /** A deep copy of a serializable object graph. */
    @SuppressWarnings("unchecked")
    static <T extends Serializable> T deepCopy(T object) {
        try {
            // Writes the graph to a byte array in memory and reads it back. Serialization keeps
            // shared references and cycles, such as back-references, pointing within the copy.
            // Constructors and field initializers of the serializable classes do not run on
            // reading, so ids stay the same.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                // Every object reached must be Serializable. One that is not makes writeObject
                // throw an IOException, which is rethrown unchecked.
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (T) in.readObject();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            // ClassNotFoundException is a checked exception, so it is wrapped in an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Patient)) {
            return false;
        }
        // Only the store id counts, so two objects with the same id are equal whatever their
        // names. Changing the id of a patient held in a hash set or hash map hides it there.
        return Objects.equals(id, ((Patient) obj).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return "Patient[" + id + ", " + patientId + ", " + lastname + ", " + firstname + "]";
    }
}

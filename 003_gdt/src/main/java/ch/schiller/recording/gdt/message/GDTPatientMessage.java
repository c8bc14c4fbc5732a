/*
 * Holds the patient data shared by GDT messages that carry a patient, turns it into a Patient
 * model, and writes it as GDT lines. Gender and ethnicity are stored as GDT types: getPatient maps
 * them back through getGender and getEthnicity, and formatMessage writes their ids. formatMessage
 * lets the superclass write its fields first and then appends the patient lines in a fixed order.
 * equals and hashCode use the same eight fields and chain to the superclass, so they stay
 * consistent.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTEthnicity;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTGender;
import ch.schiller.recording.gdt.util.GDTUtils;

import java.time.LocalDate;
import java.util.Objects;

/**
 * Base class for messages containing patient data.
 */
public abstract class GDTPatientMessage extends GDTMessage {

    private String patientId;
    private String lastname;
    private String firstname;
    private LocalDate birthdate;
    private EGDTGender gender;
    private EGDTEthnicity ethnicity;
    private Integer height;
    private Integer weight;

    /**
     * Leaves every patient field null, so the setters must fill in at least the patient id before
     * formatting.
     */
    public GDTPatientMessage() {
        super();
    }

    /**
     * Package-private, so only code in this package can set all fields at once.
     */
    GDTPatientMessage(String messageId, String receiverId, String senderId, String patientId, String lastname, String firstname, LocalDate birthdate, EGDTGender gender, EGDTEthnicity ethnicity, Integer height, Integer weight) {
        super(messageId, receiverId, senderId);
        this.patientId = patientId;
        this.lastname = lastname;
        this.firstname = firstname;
        this.birthdate = birthdate;
        this.gender = gender;
        this.ethnicity = ethnicity;
        this.height = height;
        this.weight = weight;
    }

    /**
     * Builds a new Patient on each call, so changes to the returned object do not reach this
     * message. Null gender or ethnicity skips the setter and leaves the Patient's own default in
     * place.
     */
    public Patient getPatient() {
        Patient patient = new Patient();
        patient.setPatientId(patientId);
        patient.setLastname(lastname);
        patient.setFirstname(firstname);
        patient.setBirthdate(birthdate);
        if (gender != null) {
            patient.setGender(gender.getGender());
        }
        if (ethnicity != null) {
            patient.setEthnicity(ethnicity.getEthnicity());
        }
        patient.setHeight(height);
        patient.setWeight(weight);
        return patient;
    }

    public void setBirthdate(LocalDate birthdate) {
        this.birthdate = birthdate;
    }

    public LocalDate getBirthdate() {
        return birthdate;
    }

    public void setEthnicity(EGDTEthnicity ethnicity) {
        this.ethnicity = ethnicity;
    }

    public EGDTEthnicity getEthnicity() {
        return ethnicity;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getFirstname() {
        return firstname;
    }

    /**
     * Converts the model gender to its GDT form through EGDTGender.fromGender, so getGender
     * returns the GDT type and not the value passed in.
     */
    public void setGender(EGender gender) {
        this.gender = EGDTGender.fromGender(gender);
    }

    public void setGender(EGDTGender gender) {
        this.gender = gender;
    }

    public EGDTGender getGender() {
        return gender;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getHeight() {
        return height;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getWeight() {
        return weight;
    }

    /**
     * The getClass check makes two different subclasses unequal even when their patient data
     * matches. The superclass fields are compared last.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final GDTPatientMessage other = (GDTPatientMessage) obj;
        if (!Objects.equals(this.patientId, other.patientId)) {
            return false;
        }
        if (!Objects.equals(this.lastname, other.lastname)) {
            return false;
        }
        if (!Objects.equals(this.firstname, other.firstname)) {
            return false;
        }
        if (!Objects.equals(this.birthdate, other.birthdate)) {
            return false;
        }
        if (this.gender != other.gender) {
            return false;
        }
        if (this.ethnicity != other.ethnicity) {
            return false;
        }
        if (!Objects.equals(this.height, other.height)) {
            return false;
        }
        if (!Objects.equals(this.weight, other.weight)) {
            return false;
        }
        return super.equals(obj);
    }

    /**
     * A null field adds 0. For example, with superclass hash h and only patientId set, with hash
     * p, the result is 41^8·h + 41^7·p, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        int hash = super.hashCode();
        hash = 41 * hash + (this.patientId != null ? this.patientId.hashCode() : 0);
        hash = 41 * hash + (this.lastname != null ? this.lastname.hashCode() : 0);
        hash = 41 * hash + (this.firstname != null ? this.firstname.hashCode() : 0);
        hash = 41 * hash + (this.birthdate != null ? this.birthdate.hashCode() : 0);
        hash = 41 * hash + (this.gender != null ? this.gender.hashCode() : 0);
        hash = 41 * hash + (this.ethnicity != null ? this.ethnicity.hashCode() : 0);
        hash = 41 * hash + (this.height != null ? this.height.hashCode() : 0);
        hash = 41 * hash + (this.weight != null ? this.weight.hashCode() : 0);
        return hash;
    }

    /**
     * Line order in the output follows call order, so the superclass header lines always come
     * before the patient lines.
     */
    @Override
    protected void formatMessage(GDTMessageFormatter formatter) {
        super.formatMessage(formatter);

        // This is the only field written unconditionally. addValue rejects null with a
        // NullPointerException, so patientId must be set before the message is formatted.
        formatter.addValue(EGDTFieldLabel.PAT_ID, patientId);
        if (lastname != null) {
            formatter.addValue(EGDTFieldLabel.PAT_LASTNAME, lastname);
        }
        if (firstname != null) {
            formatter.addValue(EGDTFieldLabel.PAT_FIRSTNAME, firstname);
        }
        // The date goes through the LocalDate overload, which formats it with GDTUtils.DATEFORMAT.
        if (birthdate != null) {
            formatter.addDateValue(EGDTFieldLabel.PAT_BIRTHDATE, birthdate);
        }
        if (gender != null) {
            formatter.addValue(EGDTFieldLabel.PAT_GENDER, gender.getId());
        }
        if (ethnicity != null) {
            formatter.addValue(EGDTFieldLabel.PAT_ETHNIC, ethnicity.getId());
        }
        // Height and weight are converted to text by GDTUtils before being written, rather than
        // with String.valueOf.
        if (height != null) {
            formatter.addValue(EGDTFieldLabel.PAT_HEIGHT, GDTUtils.heightToString(height));
        }
        if (weight != null) {
            formatter.addValue(EGDTFieldLabel.PAT_WEIGHT, GDTUtils.weightToString(weight));
        }
    }

}

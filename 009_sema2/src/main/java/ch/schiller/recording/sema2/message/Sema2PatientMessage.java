/*
 * Holds the patient and visit data of one Sema2 message, filled in one of two ways: copied from a
 * Visit and its Patient, or set field by field by Sema2MessageParser through the no-argument
 * constructor and setters. To write a message, Sema2Message.convertToString creates a formatter,
 * calls formatMessage to emit every field, and store saves the resulting text to a file.
 * getPatient goes the other way, rebuilding a Patient that holds a single Visit. Equality and
 * hashing use only the twelve message fields, so two messages with different file paths can still
 * be equal.
 */
package ch.schiller.recording.sema2.message;

import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2Ethnicity;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;
import ch.schiller.recording.sema2.model.ESema2Gender;
import ch.schiller.recording.sema2.util.Sema2Utils;

import java.time.LocalDate;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Contains the patient and visit data of a Sema2 message.
 *
 */
public class Sema2PatientMessage extends Sema2Message {

  /**
   * Any of these fields may be null; formatMessage writes a null as an empty value rather than
   * leaving the label out.
   */
  private String patientId;
  private String firstName;
  private String lastName;
  private LocalDate dateOfBirth;
  private ESema2Gender gender;
  private ESema2Ethnicity ethnicity;
  /**
   * Height and weight are kept as Integers, with null meaning unknown; Sema2Utils converts them to
   * text on output and parses them back in the parser.
   */
  private Integer patientHeight;
  private Integer patientWeight;
  //Patient remark
  private String remark1;
  //Case number
  private String caseNumber;
  //Patient room
  private String room;
  //Referring physician
  private String referringPhysicianName;

  /**
   * Sema2MessageParser.parseReader uses this constructor and then fills the fields through
   * setters; it never sets remark1, so a parsed message keeps remark1 as null.
   */
  public Sema2PatientMessage() {
  }

  /**
   * The visit must carry a patient, because a null patient makes the next line throw a
   * NullPointerException; gender and ethnicity are mapped into Sema2 enums through fromGender and
   * fromEthnicity.
   */
  public Sema2PatientMessage(@Nonnull final Visit visit) {
    final Patient patient = visit.getPatient();
    this.patientId = patient.getPatientId();
    this.firstName = patient.getFirstname();
    this.lastName = patient.getLastname();
    this.dateOfBirth = patient.getBirthdate();
    this.gender = ESema2Gender.fromGender(patient.getGender());
    this.ethnicity = ESema2Ethnicity.fromEthnicity(patient.getEthnicity());
    this.patientHeight = patient.getHeight();
    this.patientWeight = patient.getWeight();
    this.remark1 = patient.getComment();

    // The visit id becomes the Sema2 case number and the visit location becomes the room.
    setCaseNumber(visit.getVisitId());
    setRoom(visit.getLocation());
    final ResponsiblePerson referringPhysician = visit.getReferringPhysician();
    // A referring physician is optional; when it is missing, the name stays null and is later
    // written as an empty value.
    if (referringPhysician != null) {
      setReferringPhysicianName(referringPhysician.getName());
    }
  }

  public final String getPatientId() {
    return patientId;
  }

  public final void setPatientId(final String patientId) {
    this.patientId = patientId;
  }

  public final String getFirstName() {
    return firstName;
  }

  public final void setFirstName(final String firstName) {
    this.firstName = firstName;
  }

  public final String getLastName() {
    return lastName;
  }

  public final void setLastName(final String lastName) {
    this.lastName = lastName;
  }

  public final LocalDate getDateOfBirth() {
    return dateOfBirth;
  }

  public final void setDateOfBirth(final LocalDate dateOfBirth) {
    this.dateOfBirth = dateOfBirth;
  }

  public final ESema2Gender getGender() {
    return gender;
  }

  public final void setGender(final ESema2Gender gender) {
    this.gender = gender;
  }

  public final ESema2Ethnicity getEthnicity() {
    return ethnicity;
  }

  public final void setEthnicity(final ESema2Ethnicity ethnicity) {
    this.ethnicity = ethnicity;
  }

  public final Integer getPatientHeight() {
    return patientHeight;
  }

  public final void setPatientHeight(final Integer patientHeight) {
    this.patientHeight = patientHeight;
  }

  public final Integer getPatientWeight() {
    return patientWeight;
  }

  public final void setPatientWeight(final Integer patientWeight) {
    this.patientWeight = patientWeight;
  }

  /**
   * Gets the Sema2 patient remark.
   *
   * @return value of the Sema2 patient remark.
   */
  public String getRemark1() {
    return remark1;
  }

  /**
   * Sets the Sema2 patient remark.
   *
   * @param remark1 value of the Sema2 patient remark.
   */
  public void setRemark1(final String remark1) {
    this.remark1 = remark1;
  }

  public final String getCaseNumber() {
    return caseNumber;
  }

  public final void setCaseNumber(final String caseNumber) {
    this.caseNumber = caseNumber;
  }

  public final String getRoom() {
    return room;
  }

  public final void setRoom(final String room) {
    this.room = room;
  }

  public final String getReferringPhysicianName() {
    return referringPhysicianName;
  }

  public final void setReferringPhysicianName(final String referringPhysicianName) {
    this.referringPhysicianName = referringPhysicianName;
  }

  @Override
  protected void formatMessage(final Sema2MessageFormatter formatter) {
    // Every label is always added, so a null patient id, for example, yields the PAT_ID label with
    // an empty value.
    formatter.addValue(ESema2FieldLabel.PAT_ID, patientId == null ? "" : patientId);
    formatter.addValue(ESema2FieldLabel.PAT_FIRSTNAME, firstName == null ? "" : firstName);
    formatter.addValue(ESema2FieldLabel.PAT_LASTNAME, lastName == null ? "" : lastName);
    // A date can only go through addDateValue when present, so a missing birth date falls back to
    // an empty plain value.
    if (dateOfBirth == null) {
      formatter.addValue(ESema2FieldLabel.PAT_BIRTHDATE, "");
    } else {
      formatter.addDateValue(ESema2FieldLabel.PAT_BIRTHDATE, dateOfBirth);
    }
    formatter.addValue(ESema2FieldLabel.PAT_GENDER, gender == null ? "" : gender.getId());
    formatter.addValue(ESema2FieldLabel.PAT_ETHNIC, ethnicity == null ? "" : ethnicity.getId());
    formatter.addValue(ESema2FieldLabel.PAT_HEIGHT, patientHeight == null ? "" : Sema2Utils.heightToString(
        patientHeight));
    formatter.addValue(ESema2FieldLabel.PAT_WEIGHT, patientWeight == null ? "" : Sema2Utils.weightToString(
        patientWeight));
    // The remark and the room are passed to addMultilineValue, while every other field goes to
    // addValue.
    formatter.addMultilineValue(ESema2FieldLabel.PAT_REMARK1, remark1 == null ? "" : remark1);
    formatter.addValue(ESema2FieldLabel.REF_PHYS_NAME, referringPhysicianName == null ? "" : referringPhysicianName);
    formatter.addMultilineValue(ESema2FieldLabel.VIS_ROOM, room == null ? "" : room);
    formatter.addValue(ESema2FieldLabel.VIS_CASE_NUMBER, caseNumber == null ? "" : caseNumber);
  }

  /**
   * Each call builds a fresh Patient holding one new Visit, so changes made to the result do not
   * reach this message.
   */
  public final Patient getPatient() {
    final Patient patient = new Patient();
    patient.setPatientId(patientId);
    patient.setFirstname(firstName);
    patient.setLastname(lastName);
    patient.setBirthdate(dateOfBirth);
    // A null Sema2 gender or ethnicity becomes Undefined instead of null in the Patient.
    patient.setGender(gender != null ? gender.getGender() : EGender.Undefined);
    patient.setEthnicity(ethnicity != null ? ethnicity.getEthnicity() : EEthnicity.Undefined);
    patient.setHeight(patientHeight);
    patient.setWeight(patientWeight);
    patient.setComment(remark1);

    final Visit visit = new Visit();
    visit.setVisitId(caseNumber);
    visit.setLocation(room);
    // A ResponsiblePerson is always attached here, even when the name is null, unlike the
    // constructor, which skips a missing physician.
    final ResponsiblePerson referringPhysician = new ResponsiblePerson();
    referringPhysician.setName(referringPhysicianName);
    visit.setReferringPhysician(referringPhysician);

    patient.addVisit(visit);
    return patient;
  }

  /**
   * The hash starts at 5 and each of the twelve fields is folded in as 37 * hash + fieldHash; it
   * covers the same fields that equals compares.
   */
  @Override
  public int hashCode() {
    int hash = 5;
    hash = 37 * hash + Objects.hashCode(this.patientId);
    hash = 37 * hash + Objects.hashCode(this.firstName);
    hash = 37 * hash + Objects.hashCode(this.lastName);
    hash = 37 * hash + Objects.hashCode(this.dateOfBirth);
    hash = 37 * hash + Objects.hashCode(this.gender);
    hash = 37 * hash + Objects.hashCode(this.ethnicity);
    hash = 37 * hash + Objects.hashCode(this.patientHeight);
    hash = 37 * hash + Objects.hashCode(this.patientWeight);
    hash = 37 * hash + Objects.hashCode(this.remark1);
    hash = 37 * hash + Objects.hashCode(this.caseNumber);
    hash = 37 * hash + Objects.hashCode(this.room);
    hash = 37 * hash + Objects.hashCode(this.referringPhysicianName);
    return hash;
  }

  /**
   * Only objects of exactly the same runtime class can be equal, and the base-class filePath is
   * not compared because super.equals is never called.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Sema2PatientMessage other = (Sema2PatientMessage) obj;
    if (!Objects.equals(this.patientId, other.patientId)) {
      return false;
    }
    if (!Objects.equals(this.firstName, other.firstName)) {
      return false;
    }
    if (!Objects.equals(this.lastName, other.lastName)) {
      return false;
    }
    if (!Objects.equals(this.dateOfBirth, other.dateOfBirth)) {
      return false;
    }
    // Gender and ethnicity are enums, so comparing them by identity is the same as comparing them
    // by value, and a null on both sides counts as equal.
    if (this.gender != other.gender) {
      return false;
    }
    if (this.ethnicity != other.ethnicity) {
      return false;
    }
    if (!Objects.equals(this.patientHeight, other.patientHeight)) {
      return false;
    }
    if (!Objects.equals(this.patientWeight, other.patientWeight)) {
      return false;
    }
    if (!Objects.equals(this.remark1, other.remark1)) {
      return false;
    }
    if (!Objects.equals(this.caseNumber, other.caseNumber)) {
      return false;
    }
    if (!Objects.equals(this.room, other.room)) {
      return false;
    }
    return Objects.equals(this.referringPhysicianName, other.referringPhysicianName);
  }

}

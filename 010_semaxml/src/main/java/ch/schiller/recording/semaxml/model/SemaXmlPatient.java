/*
 * Binds the patient element and turns it into a domain Patient. The birthdate is read through
 * AdapterDate, and height and weight are scaled when the Patient is built.
 */
package ch.schiller.recording.semaxml.model;

import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.Patient;

import java.time.LocalDate;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class SemaXmlPatient {
  private static final long serialVersionUID = 1L;

  private String patientId;
  private String alternatePatientId;
  private EGender gender;
  private EEthnicity ethnicity;
  private String firstname;
  private String lastname;
  /**
   * AdapterDate lets a "" value become the delete sentinel, which getPatient passes through as the
   * birthdate.
   */
  @XmlJavaTypeAdapter(AdapterDate.class)
  private LocalDate birthdate;
  private EPacemaker pacemaker;
  private Integer height;
  private Integer weight;
  private String comment;

  public SemaXmlPatient() {
  }

  public SemaXmlPatient(String patientId, String alternatePatientId, EGender gender,
      EEthnicity ethnicity, String firstname, String lastname, LocalDate birthdate,
      EPacemaker pacemaker, Integer height, Integer weight, String comment) {
    this.patientId = patientId;
    this.alternatePatientId = alternatePatientId;
    this.gender = gender;
    this.ethnicity = ethnicity;
    this.firstname = firstname;
    this.lastname = lastname;
    this.birthdate = birthdate;
    this.pacemaker = pacemaker;
    this.height = height;
    this.weight = weight;
    this.comment = comment;
  }

  /**
   * Builds a new Patient on each call. Gender, ethnicity and pacemaker are set only when present,
   * so absent values keep whatever the new Patient holds. Ids, names, birthdate and comment are
   * copied even when null.
   */
  public Patient getPatient() {
    Patient patient = new Patient();

    patient.setPatientId(this.patientId);
    patient.setAlternatePatientId(this.alternatePatientId);
    if (gender != null) {
      patient.setGender(this.gender);
    }
    if (ethnicity != null) {
      patient.setEthnicity(this.ethnicity);
    }
    patient.setFirstname(this.firstname);
    patient.setLastname(this.lastname);
    patient.setBirthdate(this.birthdate);
    if (pacemaker != null) {
      patient.setPacemaker(pacemaker);
    }
    // A missing value sets null explicitly. A value of 175 is stored as 1750.
    if (height == null) {
      patient.setHeight(null);
    } else {
      // the domain model stores the height scaled by 10
      patient.setHeight(this.height * 10);
    }

    // Same scaling as height: a weight of 80 becomes 800.
    if (weight == null) {
      patient.setWeight(null);
    } else {
      // the domain model stores the weight scaled by 10
      patient.setWeight(this.weight * 10);
    }

    patient.setComment(this.comment);

    return patient;
  }

}

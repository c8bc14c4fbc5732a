/*
 * Root of a SemaXml document, bound by field. The type comes from an XML attribute, and the
 * patient, visit and examinationrequest child elements are bound to their own classes. Patient and
 * visit are handed out as freshly built domain objects, while the examination request is returned
 * as parsed.
 */
package ch.schiller.recording.semaxml.model;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Visit;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "semaxml")
@XmlAccessorType(XmlAccessType.FIELD)
public class SemaXml {

  @XmlAttribute
  private ESemaXmlType type;
  /**
   * With field access the element name is the field name, so the XML element must be spelled
   * examinationrequest.
   */
  private SemaXmlExaminationRequest examinationrequest;
  private SemaXmlPatient patient;
  private SemaXmlVisit visit;

  public SemaXml() {
  }

  public SemaXml(ESemaXmlType type, SemaXmlPatient patient, SemaXmlVisit visit,
      SemaXmlExaminationRequest examinationrequest) {
    this.type = type;
    this.patient = patient;
    this.visit = visit;
    this.examinationrequest = examinationrequest;
  }

  public ESemaXmlType getType() {
    return type;
  }

  /**
   * Builds a new Patient on every call, so changes to one result are not seen by the next. Returns
   * null when the element was absent.
   */
  public Patient getPatient() {
    return Objects.nonNull(this.patient) ? patient.getPatient() : null;
  }

  /**
   * Likewise builds a new Visit per call, or returns null without a visit element.
   */
  public Visit getVisit() {
    return Objects.nonNull(this.visit) ? visit.getVisit() : null;
  }

  public SemaXmlExaminationRequest getExamination() {
    return examinationrequest;
  }

}

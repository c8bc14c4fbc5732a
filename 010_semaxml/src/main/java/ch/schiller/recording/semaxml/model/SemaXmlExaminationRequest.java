/*
 * Holds the examination request element of a SemaXml document as parsed. Each field is bound by
 * name to a child element, such as genericData1, and the getters return the values without
 * conversion or checks.
 */
package ch.schiller.recording.semaxml.model;

import ch.schiller.ecg.pdms.model.ERecordingType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class SemaXmlExaminationRequest {
  private static final long serialVersionUID = 1L;

  /**
   * Unlike the root's type attribute, this is a child element and is unmarshalled into
   * ERecordingType.
   */
  private ERecordingType type;
  private String genericData1;
  private String genericData2;
  private String genericData3;
  /**
   * A missing element leaves its field null, and that null is passed on unchanged by the getter.
   */
  private String comment;

  public SemaXmlExaminationRequest() {
  }

  public SemaXmlExaminationRequest(ERecordingType type, String genericData1, String genericData2,
      String genericData3, String comment) {
    this.type = type;
    this.genericData1 = genericData1;
    this.genericData2 = genericData2;
    this.genericData3 = genericData3;
    this.comment = comment;
  }

  public ERecordingType getType() {
    return type;
  }

  public String getGenericData1() {
    return genericData1;
  }

  public String getGenericData2() {
    return genericData2;
  }

  public String getGenericData3() {
    return genericData3;
  }

  public String getComment() {
    return comment;
  }

}

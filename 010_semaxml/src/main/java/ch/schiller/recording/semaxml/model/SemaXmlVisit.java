/*
 * Binds the visit element and turns it into a domain Visit. The start time is read through
 * AdapterDateTime, and physician names are written into the physician objects the new Visit
 * already holds.
 */
package ch.schiller.recording.semaxml.model;

import ch.schiller.ecg.pdms.model.Visit;

import java.time.ZonedDateTime;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class SemaXmlVisit {
  private static final long serialVersionUID = 1L;

  private String visitId;
  private String location;
  private String attendingPhysician;
  private String referringPhysician;
  private String consultingPhysician;
  /**
   * Converted by AdapterDateTime.
   */
  @XmlJavaTypeAdapter(AdapterDateTime.class)
  private ZonedDateTime startTime;
  private String comment;

  public SemaXmlVisit() {
  }

  public SemaXmlVisit(String visitId, String location, String attendingPhysician,
      String referringPhysician, String consultingPhysician, ZonedDateTime startTime,
      String comment) {
    this.visitId = visitId;
    this.location = location;
    this.attendingPhysician = attendingPhysician;
    this.referringPhysician = referringPhysician;
    this.consultingPhysician = consultingPhysician;
    this.startTime = startTime;
    this.comment = comment;
  }

  /**
   * Builds a new Visit on each call. visitId, location and comment are copied even when null.
   */
  public Visit getVisit() {
    Visit visit = new Visit();

    visit.setVisitId(this.visitId);
    visit.setLocation(this.location);
    // Only the name of the physician object returned by the getter is set, so a new Visit must
    // already supply these objects. A missing name leaves them untouched.
    if (this.attendingPhysician != null) {
      visit.getAttendingPhysician().setName(this.attendingPhysician);
    }
    if (this.referringPhysician != null) {
      visit.getReferringPhysician().setName(this.referringPhysician);
    }
    if (this.consultingPhysician != null) {
      visit.getConsultingPhysician().setName(this.consultingPhysician);
    }
    // A missing start time leaves the Visit's own value in place instead of setting null.
    if (this.startTime != null) {
      visit.setStartTime(this.startTime);
    }
    visit.setComment(this.comment);

    return visit;
  }

}

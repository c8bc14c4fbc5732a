/*
 * Builds a new resting-ECG Recording from an existing rhythm recording. The new recording covers a
 * ten-second window that starts timeOffset milliseconds after the rhythm recording's start. It is
 * attached to the matching visit of a cloned patient, copies most of the rhythm recording's
 * metadata, and gets a generated interpretation naming the rhythm recording's start date. The
 * constructor only stores its three inputs, and getRestingEcgRecording builds a fresh Recording on
 * every call.
 */
package ch.schiller.recording.rhythmecg;

import ch.schiller.commons.I18N;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.security.simple.ISecuritySubject;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

/**
 * Creates a default recording for a given rhythm-recording.
 * Puts note about the rhythm in the interpretation, which is generated.
 */
public class RestingEcgCreator {

  private final Recording rhythmEcgRecording;
  /**
   * Offset in milliseconds from the rhythm recording's start to the start of the resting window;
   * for example, 25000 moves a 10:00:00 start to 10:00:25.
   */
  private final int timeOffset;
  /**
   * Used only to render the date inside the generated interpretation text.
   */
  private final DateTimeFormatter formatter;

  public RestingEcgCreator(Recording rhythmEcgRecording, int timeOffset, DateTimeFormatter formatter) {
    this.rhythmEcgRecording = rhythmEcgRecording;
    this.timeOffset = timeOffset;
    this.formatter = formatter;
  }

  public Recording getRestingEcgRecording() {
    //create recording of same visit
    Recording newRecgRecording = new Recording();
    newRecgRecording.setRecordingType(ERecordingType.RestingECG);

    // The visit is looked up by id in the patient returned by clone(), not taken from the rhythm
    // recording. If that patient has no visit with this id, the recording is returned without a
    // visit.
    Patient patient  = rhythmEcgRecording.getVisit().getPatient().clone();
    Visit visit = patient.getVisitByUUID(rhythmEcgRecording.getVisit().getId());
    if (visit != null) {
      visit.addRecording(newRecgRecording);
    }

    //adjust timespan of recording
    ZonedDateTime startTime = rhythmEcgRecording.getStartTime().plus(Duration.ofMillis(timeOffset));
    // The end is always start plus 10 seconds; for example, an offset of 25000 on a 10:00:00 start
    // gives a window from 10:00:25 to 10:00:35.
    newRecgRecording.setStartTime(startTime);
    newRecgRecording.setEndTime(startTime.plusSeconds(10));

    //transfer general data
    newRecgRecording.setParentId(rhythmEcgRecording.getId());
    newRecgRecording.setAdditionalDisease1(rhythmEcgRecording.getAdditionalDisease1());
    newRecgRecording.setAdditionalDisease2(rhythmEcgRecording.getAdditionalDisease2());
    newRecgRecording.setApplicationId(rhythmEcgRecording.getApplicationId());
    newRecgRecording.setAge(rhythmEcgRecording.getAge());
    newRecgRecording.setCardioVascularDisease(rhythmEcgRecording.getCardioVascularDisease());
    newRecgRecording.setCategory(rhythmEcgRecording.getCategory());
    newRecgRecording.setComment(rhythmEcgRecording.getComment());
    newRecgRecording.setConsciousness(rhythmEcgRecording.getConsciousness());
    newRecgRecording.setDeviceId(rhythmEcgRecording.getDeviceId());
    newRecgRecording.setDeviceModel(rhythmEcgRecording.getDeviceModel());
    newRecgRecording.setDeviceSerialNr(rhythmEcgRecording.getDeviceSerialNr());
    newRecgRecording.setDeviceVersion(rhythmEcgRecording.getDeviceVersion());
    // Each document is copied with createCopy only when it is non-null; a missing document stays
    // unset on the new recording.
    if (rhythmEcgRecording.getDiagnosisDocument() != null) {
      newRecgRecording.setDiagnosisDocument(rhythmEcgRecording.getDiagnosisDocument().createCopy());
    }
    newRecgRecording.setEmergency(rhythmEcgRecording.getEmergency());
    newRecgRecording.setHeight(rhythmEcgRecording.getHeight());
    if (rhythmEcgRecording.getIndicationDocument() != null) {
      newRecgRecording.setIndicationDocument(rhythmEcgRecording.getIndicationDocument().createCopy());
    }
    // Job, study and order identifiers are explicitly set to null rather than copied from the
    // rhythm recording.
    newRecgRecording.setJobId(null);
    newRecgRecording.setStudyId(null);
    newRecgRecording.setStudyDescription(null);
    newRecgRecording.setOrderId(null);
    // Each medication is cloned and given a new random UUID, so the two recordings never carry the
    // same medication id.
    for (Medication medication : rhythmEcgRecording.getMedications()) {
      Medication clonedMedication = medication.clone();
      clonedMedication.setId(UUID.randomUUID().toString());
      newRecgRecording.addMedication(clonedMedication);
    }
    newRecgRecording.setOrderingProvider(rhythmEcgRecording.getOrderingProvider());
    newRecgRecording.setPacemaker(rhythmEcgRecording.getPacemaker());
    newRecgRecording.setPain(rhythmEcgRecording.getPain());
    // The derived recording starts in the Edited state rather than inheriting the rhythm
    // recording's state.
    newRecgRecording.setRecordingState(ERecordingState.Edited);
    newRecgRecording.setRoom(rhythmEcgRecording.getRoom());
    if (rhythmEcgRecording.getRiskfactorDocument() != null) {
      newRecgRecording.setRiskfactorDocument(rhythmEcgRecording.getRiskfactorDocument().createCopy());
    }
    newRecgRecording.setSkin(rhythmEcgRecording.getSkin());
    newRecgRecording.setWeight(rhythmEcgRecording.getWeight());

    //set acquiring technician, related instituion and related department
    newRecgRecording.setAcquiringTechnician(rhythmEcgRecording.getAcquiringTechnician());
    newRecgRecording.setRelatedDepartment(rhythmEcgRecording.getRelatedDepartment());
    newRecgRecording.setRelatedInstitute(rhythmEcgRecording.getRelatedInstitute());

    //add current interpretation
    ISecuritySubject securitySubject = ServiceLookup.lookup(ISecuritySubject.class);
    // ServiceLookup must provide an ISecuritySubject. Its principal, department and institute form
    // the person who is credited both as technician and as author of the interpretation.
    ResponsiblePerson responsiblePerson = new ResponsiblePerson(
        securitySubject.getPrincipal(),
        securitySubject.getDepartment(),
        securitySubject.getInstitute());
    // This replaces the technician that was copied from the rhythm recording a few lines earlier.
    newRecgRecording.setAcquiringTechnician(responsiblePerson);
    Interpretation interpretation = new Interpretation();
    interpretation.setDescribedBy(responsiblePerson);
    // The interpretation is stamped with the time of creation, not with any recording time.
    interpretation.setDescribedDateTime(ZonedDateTime.now());
    TextBlockDocument textBlockDocument = new TextBlockDocument();
    // The date is the rhythm recording's own start converted to the system default zone, not the
    // offset start of the new recording.
    String dateText = formatter.format(rhythmEcgRecording.getStartTime().withZoneSameInstant(ZoneId.systemDefault()));
    // The formatted date is passed as the argument of the translated template
    // "GeneratedInterpretation.Text".
    String interpretationText = I18N.translate(RestingEcgCreator.class, "GeneratedInterpretation.Text", dateText);
    textBlockDocument.setText(interpretationText);
    interpretation.setDocument(textBlockDocument);
    newRecgRecording.addInterpretation(interpretation);

    return newRecgRecording;
  }

}

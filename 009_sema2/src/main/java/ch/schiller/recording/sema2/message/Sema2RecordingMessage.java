/*
 * Collects the recording-level data of a message that extends the patient message, and writes it
 * to a formatter in a fixed field order. The Recording constructor copies values from a recording;
 * the setters can then override any of them. formatMessage first lets the parent write its fields,
 * then adds one entry per recording field, writing an empty string where a value is missing. It
 * ends with the attached PDF path, which can throw. equals and hashCode cover the recording fields
 * declared in this class only.
 */
package ch.schiller.recording.sema2.message;

import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.ResponsiblePerson;
import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.message.formatter.ISema2RecordingMeasurements;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;
import ch.schiller.recording.sema2.model.ESema2Pacemaker;
import ch.schiller.recording.sema2.model.ESema2RecordingType;
import ch.schiller.recording.sema2.util.Sema2Utils;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class Sema2RecordingMessage extends Sema2PatientMessage {

  /**
   * An absolute PDF path is accepted only if it is shorter than this many characters: a
   * 259-character path passes, while a 260-character path throws.
   */
  private static final int MAX_PATH_LENGTH = 260;
  private ESema2RecordingType recordingType;
  private ESema2Pacemaker pacemaker;
  private ZonedDateTime examinationDateTime;
  private Integer recordingHeight;
  private Integer recordingWeight;
  private String acquiringInstitute;
  private String acquiringDepartment;
  private Interpretation interpretation;
  private String remark3;
  private String remark4;
  private String orderId;
  /**
   * Final, so the setter replaces its contents instead of swapping the reference. As a HashSet it
   * merges medications that are equal, and it gives no stable iteration order when they are
   * formatted.
   */
  private final Set<Medication> medications = new HashSet<>();
  private Path pdfFilePath;
  /**
   * Defaults to false, so only the PDF's file name is written unless a caller opts in.
   */
  private boolean useAbsolutePath = false;
  private ISema2RecordingMeasurements measurements;
  /**
   * Starts empty, not null, so formatMessage can call isPresent without a null check. Once set it
   * cannot be cleared through the setter, because the setter ignores null.
   */
  private Optional<Measurement> systolicBP = Optional.empty();
  private Optional<Measurement> diastolicBP = Optional.empty();

  /**
   * Leaves every recording field null or empty; formatMessage then writes an empty value for each
   * one.
   */
  public Sema2RecordingMessage() {}

  /**
   * Fills the fields from the recording and its visit. When onlyValidatedInterpretation is true,
   * an interpretation whose validated flag is 0 is dropped, so the interpretation fields are
   * written empty.
   */
  public Sema2RecordingMessage(Recording recording, boolean onlyValidatedInterpretation) {
    super(recording.getVisit());
    this.recordingType = ESema2RecordingType.fromRecordingType(recording.getRecordingType());
    pacemaker = ESema2Pacemaker.fromPacemaker(recording.getPacemaker());
    examinationDateTime = recording.getStartTime();
    recordingHeight = recording.getHeight();
    recordingWeight = recording.getWeight();
    ResponsiblePerson acquiringTechnician = recording.getAcquiringTechnician();
    // Without an acquiring technician, institute and department stay null and are later written as
    // empty strings.
    if (acquiringTechnician != null) {
      acquiringInstitute = acquiringTechnician.getInstitute();
      acquiringDepartment = acquiringTechnician.getDepartment();
    }
    interpretation = recording.getLatestInterpretation();
    // A validated value of 0 means not validated, which is the same test formatInterpretation uses
    // to decide whether to write validator details.
    if (onlyValidatedInterpretation && interpretation != null && interpretation.getValidated() == 0) {
      interpretation = null;
    }
    // The device id goes into remark3 and the recording comment into remark4, so they appear under
    // the REC_REMARK3 and REC_REMARK4 labels.
    remark3 = recording.getDeviceId();
    remark4 = recording.getComment();
    orderId = recording.getOrderId();
    // The recording's medication collection must be non-null, because HashSet.addAll rejects null.
    medications.addAll(recording.getMedications());
  }

  /**
   * @return the recordingType
   */
  public ESema2RecordingType getRecordingType() {
    return recordingType;
  }

  /**
   * @param recordingType the recordingType to set
   */
  public void setRecordingType(ESema2RecordingType recordingType) {
    this.recordingType = recordingType;
  }

  /**
   * @return the pacemaker
   */
  public ESema2Pacemaker getPacemaker() {
    return pacemaker;
  }

  /**
   * @param pacemaker the pacemaker to set
   */
  public void setPacemaker(ESema2Pacemaker pacemaker) {
    this.pacemaker = pacemaker;
  }

  /**
   * @return the examinationDateTime
   */
  public ZonedDateTime getExaminationDateTime() {
    return examinationDateTime;
  }

  /**
   * @param examinationDateTime the examinationDateTime to set
   */
  public void setExaminationDateTime(ZonedDateTime examinationDateTime) {
    this.examinationDateTime = examinationDateTime;
  }

  /**
   * @return the recordingHeight
   */
  public Integer getRecordingHeight() {
    return recordingHeight;
  }

  /**
   * @param recordingHeight the recordingHeight to set
   */
  public void setRecordingHeight(Integer recordingHeight) {
    this.recordingHeight = recordingHeight;
  }

  /**
   * @return the recordingWeight
   */
  public Integer getRecordingWeight() {
    return recordingWeight;
  }

  /**
   * @param recordingWeight the recordingWeight to set
   */
  public void setRecordingWeight(Integer recordingWeight) {
    this.recordingWeight = recordingWeight;
  }

  /**
   * @return the acquiringInstitute
   */
  public String getAcquiringInstitute() {
    return acquiringInstitute;
  }

  /**
   * @param acquiringInstitute the acquiringInstitute to set
   */
  public void setAcquiringInstitute(String acquiringInstitute) {
    this.acquiringInstitute = acquiringInstitute;
  }

  /**
   * @return the acquiringDepartment
   */
  public String getAcquiringDepartment() {
    return acquiringDepartment;
  }

  /**
   * @param acquiringDepartment the acquiringDepartment to set
   */
  public void setAcquiringDepartment(String acquiringDepartment) {
    this.acquiringDepartment = acquiringDepartment;
  }

  /**
   * @return the interpretation
   */
  public Interpretation getInterpretation() {
    return interpretation;
  }

  /**
   * @param interpretation the interpretation to set
   */
  public void setInterpretation(Interpretation interpretation) {
    this.interpretation = interpretation;
  }

  /**
   * @return the remark3
   */
  public String getRemark3() {
    return remark3;
  }

  /**
   * @param remark3 the remark3 to set
   */
  public void setRemark3(String remark3) {
    this.remark3 = remark3;
  }

  /**
   * @return the remark4
   */
  public String getRemark4() {
    return remark4;
  }

  /**
   * @param remark4 the remark4 to set
   */
  public void setRemark4(String remark4) {
    this.remark4 = remark4;
  }

  /**
   * @return the orderId
   */
  public String getOrderId() {
    return orderId;
  }

  /**
   * @param orderId the orderId to set
   */
  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public Set<Medication> getMedications() {
    // Returns a read-only view of the live set, so it reflects later setMedications calls but
    // cannot be used to change the set.
    return Collections.unmodifiableSet(medications);
  }

  /**
   * Replaces the current medications rather than merging with them. Later changes to the passed
   * set do not affect this message, because its elements are copied.
   */
  public void setMedications(Set<Medication> medications) {
    this.medications.clear();
    this.medications.addAll(medications);
  }

  /**
   * @return the pdfFilePath
   */
  public Path getPdfFilePath() {
    return pdfFilePath;
  }

  /**
   * @param pdfFilename the pdfFilePath to set
   */
  public void setPdfFilePath(Path pdfFilename) {
    this.pdfFilePath = pdfFilename;
  }

  /**
   * When set to false, a local path without any directories is used when the PDF file is
   * attached.
   *
   * @param useAbsolutePath File path mode
   */
  public void setUseAbsolutePath(boolean useAbsolutePath) {
    this.useAbsolutePath = useAbsolutePath;
  }

  public ISema2RecordingMeasurements getRecordingMeasurements() {
    return measurements;
  }

  public void setRecordingMeasurements(ISema2RecordingMeasurements measurements) {
    this.measurements = measurements;
  }

  public Optional<Measurement> getSystolicBP() {
    return systolicBP;
  }

  /**
   * A null argument leaves the previous value in place instead of clearing it.
   */
  public void setSystolicBP(Measurement systolicBP) {
    if (systolicBP != null) {
      this.systolicBP = Optional.of(systolicBP);
    }
  }

  public Optional<Measurement> getDiastolicBP() {
    return diastolicBP;
  }

  /**
   * Like setSystolicBP, this ignores null.
   */
  public void setDiastolicBP(Measurement diastolicBP) {
    if (diastolicBP != null) {
      this.diastolicBP = Optional.of(diastolicBP);
    }
  }

  @Override
  protected void formatMessage(Sema2MessageFormatter formatter) {
    // Calling the parent first puts the patient fields ahead of the recording fields in the
    // output.
    super.formatMessage(formatter);
    // Each label from here on is added even when its value is missing, using an empty string; only
    // the measurements block can be skipped entirely.
    formatter.addValue(ESema2FieldLabel.REC_TYPE, recordingType == null ? "" : recordingType.getId());
    formatter.addValue(ESema2FieldLabel.REC_PACEMAKER, pacemaker == null ? "" : pacemaker.getId());
    // Date and time are both taken from the same ZonedDateTime, so they never disagree, and both
    // are written empty together.
    if (examinationDateTime != null) {
      formatter.addDateValue(ESema2FieldLabel.REC_EXAMINATION_DATE, examinationDateTime);
      formatter.addTimeValue(ESema2FieldLabel.REC_EXAMINATION_TIME, examinationDateTime);
    } else { // No exam date and time
      formatter.addValue(ESema2FieldLabel.REC_EXAMINATION_DATE, "");
      formatter.addValue(ESema2FieldLabel.REC_EXAMINATION_TIME, "");
    }
    formatter.addValue(ESema2FieldLabel.REC_HEIGHT, recordingHeight == null ? "" : Sema2Utils.heightToString(recordingHeight));
    formatter.addValue(ESema2FieldLabel.REC_WEIGHT, recordingWeight == null ? "" : Sema2Utils.weightToString(recordingWeight));
    // The measurement is converted with EResolution.NONE and its value is written through
    // String.valueOf.
    formatter.addValue(ESema2FieldLabel.REC_SYSTOLIC_BP, systolicBP.isPresent()
            ? String.valueOf(systolicBP.get().convert(EResolution.NONE).getValue()) : "");
    formatter.addValue(ESema2FieldLabel.REC_DIASTOLIC_BP, diastolicBP.isPresent()
            ? String.valueOf(diastolicBP.get().convert(EResolution.NONE).getValue()) : "");
    // Institute, department and remark4 go through addMultilineValue, while remark3 and the order
    // id are written as single-line values.
    formatter.addMultilineValue(ESema2FieldLabel.REC_AQR_INST, acquiringInstitute == null ? "" : acquiringInstitute);
    formatter.addMultilineValue(ESema2FieldLabel.REC_AQR_DEP, acquiringDepartment == null ? "" : acquiringDepartment);
    formatter.addValue(ESema2FieldLabel.REC_REMARK3, remark3 == null ? "" : remark3);
    formatter.addMultilineValue(ESema2FieldLabel.REC_REMARK4, remark4 == null ? "" : remark4);
    formatter.addValue(ESema2FieldLabel.VIS_ORDER_ID, orderId == null ? "" : orderId);
    formatInterpretation(formatter);
    formatMedication(formatter);
    // When measurements is null, no measurement fields are written at all, unlike the other
    // fields, which fall back to empty values.
    if (measurements != null) {
      measurements.format(formatter);
    }
    // Written last; this can throw Sema2Exception from getPdfFilePathAsString and abort formatting
    // after the earlier fields were added.
    formatter.addValue(ESema2FieldLabel.ATTACHED_FILE, getPdfFilePathAsString());
  }

  /**
   * Example: for the path reports/a.pdf in relative mode this returns a.pdf. In absolute mode the
   * path is resolved against the current working directory by Path.toAbsolutePath and then checked
   * against MAX_PATH_LENGTH.
   */
  private String getPdfFilePathAsString() {
    if (pdfFilePath == null) {
      return "";
    }
    if (useAbsolutePath) {
      String absolutePath = pdfFilePath.toAbsolutePath().toString();
      if (absolutePath.length() >= MAX_PATH_LENGTH) {
        throw new Sema2Exception(
                String.format("Absolute path %s exceeds maximum of %d characters", absolutePath, MAX_PATH_LENGTH));
      }
      return absolutePath;
    } else {
      return pdfFilePath.getFileName().toString();
    }
  }

  @Override
  public int hashCode() {
    int hash = 3;
    hash = 67 * hash + Objects.hashCode(this.recordingType);
    hash = 67 * hash + Objects.hashCode(this.pacemaker);
    hash = 67 * hash + Objects.hashCode(this.examinationDateTime);
    hash = 67 * hash + Objects.hashCode(this.recordingHeight);
    hash = 67 * hash + Objects.hashCode(this.recordingWeight);
    hash = 67 * hash + Objects.hashCode(this.acquiringInstitute);
    hash = 67 * hash + Objects.hashCode(this.acquiringDepartment);
    hash = 67 * hash + Objects.hashCode(this.interpretation);
    hash = 67 * hash + Objects.hashCode(this.remark3);
    hash = 67 * hash + Objects.hashCode(this.remark4);
    hash = 67 * hash + Objects.hashCode(this.orderId);
    hash = 67 * hash + Objects.hashCode(this.medications);
    hash = 67 * hash + Objects.hashCode(this.pdfFilePath);
    hash = 67 * hash + Objects.hashCode(this.measurements);
    hash = 67 * hash + Objects.hashCode(this.systolicBP);
    hash = 67 * hash + Objects.hashCode(this.diastolicBP);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    // The exact class must match, so an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Sema2RecordingMessage other = (Sema2RecordingMessage) obj;
    // The enum fields are compared by identity, which is sufficient for enum constants.
    if (this.recordingType != other.recordingType) {
      return false;
    }
    if (this.pacemaker != other.pacemaker) {
      return false;
    }
    if (!Objects.equals(this.examinationDateTime, other.examinationDateTime)) {
      return false;
    }
    if (!Objects.equals(this.recordingHeight, other.recordingHeight)) {
      return false;
    }
    if (!Objects.equals(this.recordingWeight, other.recordingWeight)) {
      return false;
    }
    if (!Objects.equals(this.acquiringInstitute, other.acquiringInstitute)) {
      return false;
    }
    if (!Objects.equals(this.acquiringDepartment, other.acquiringDepartment)) {
      return false;
    }
    if (!Objects.equals(this.interpretation, other.interpretation)) {
      return false;
    }
    if (!Objects.equals(this.remark3, other.remark3)) {
      return false;
    }
    if (!Objects.equals(this.remark4, other.remark4)) {
      return false;
    }
    if (!Objects.equals(this.orderId, other.orderId)) {
      return false;
    }
    if (!Objects.equals(this.medications, other.medications)) {
      return false;
    }
    if (!Objects.equals(this.pdfFilePath, other.pdfFilePath)) {
      return false;
    }
    if (!Objects.equals(this.systolicBP, other.systolicBP)) {
      return false;
    }
    if (!Objects.equals(this.diastolicBP, other.diastolicBP)) {
      return false;
    }
    return Objects.equals(this.measurements, other.measurements);
  }

  /**
   * Writes three interpretation labels in every case. The interpretation's document text is
   * written multiline, and the validator name and date are filled in only when the validated flag
   * is non-zero.
   */
  private void formatInterpretation(Sema2MessageFormatter formatter) {
    if (interpretation == null) {
      formatter.addValue(ESema2FieldLabel.REC_INTERPRETATION, "");
      formatter.addValue(ESema2FieldLabel.REC_VALIDATED_BY, "");
      formatter.addValue(ESema2FieldLabel.REC_VALIDATED_DATE, "");
    } else {
      formatter.addMultilineValue(ESema2FieldLabel.REC_INTERPRETATION, interpretation.getDocument().getPlainText());
      if (interpretation.getValidated() != 0) { // Is it validated?
        formatter.addValue(ESema2FieldLabel.REC_VALIDATED_BY, interpretation.getValidatedBy().getName());
        formatter.addDateValue(ESema2FieldLabel.REC_VALIDATED_DATE, interpretation.getValidatedDateTime());
      } else { // No validation info
        formatter.addValue(ESema2FieldLabel.REC_VALIDATED_BY, "");
        formatter.addValue(ESema2FieldLabel.REC_VALIDATED_DATE, "");
      }
    }
  }

  private void formatMedication(Sema2MessageFormatter formatter) {
    // An empty set still writes one empty REC_MEDICATION value. Otherwise each medication adds its
    // own REC_MEDICATION entry, so the label repeats once per medicine.
    if (medications.isEmpty()) {
      formatter.addValue(ESema2FieldLabel.REC_MEDICATION, "");
    } else {
      for (Medication medication : medications) {
        formatter.addMultilineValue(ESema2FieldLabel.REC_MEDICATION, medication.getMedicine());
      }
    }
  }
}

package ch.schiller.recording.sema2.message;

import ch.schiller.recording.sema2.model.ESema2Ethnicity;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;
import ch.schiller.recording.sema2.model.ESema2Gender;
import ch.schiller.recording.sema2.model.Sema2FieldSet;
import ch.schiller.recording.sema2.util.Sema2Utils;

import java.io.BufferedReader;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parses Sema2 messages
 */
@ParametersAreNonnullByDefault
public final class Sema2MessageParser {
  
  /**
   * The class holds only static helpers and is never instantiated.
   */
  private Sema2MessageParser() {
    
  }

  /**
   * Reads the data from a reader and generates a patient message object.
   * Throws an exception if an error occurs while parsing the data.
   *
   * @param reader reader containing Sema2 data
   * @return generated patient message object.
   * @throws IOException    Error while reading from reader.
   */
  public static Sema2PatientMessage parseReader(final BufferedReader reader) throws IOException {
    // All lines are collected before any field is read. Fields not read below, such as the patient
    // remark, are parsed but dropped, so remark1 of the result stays null.
    final Sema2FieldSet fieldSet = parseReaderLineByLine(reader);
    final Sema2PatientMessage patientMessage = new Sema2PatientMessage();
    patientMessage.setPatientId(fieldSet.getMandatoryString(ESema2FieldLabel.PAT_ID));
    patientMessage.setFirstName(fieldSet.getMandatoryString(ESema2FieldLabel.PAT_FIRSTNAME));
    patientMessage.setLastName(fieldSet.getMandatoryString(ESema2FieldLabel.PAT_LASTNAME));
    patientMessage.setDateOfBirth(Sema2Utils.stringToLocalDate(fieldSet.getString(ESema2FieldLabel.PAT_BIRTHDATE)));
    patientMessage.setGender(ESema2Gender.fromId(fieldSet.getString(ESema2FieldLabel.PAT_GENDER)));
    patientMessage.setEthnicity(ESema2Ethnicity.fromId(fieldSet.getString(ESema2FieldLabel.PAT_ETHNIC)));
    patientMessage.setPatientHeight(Sema2Utils.stringToHeight(fieldSet.getString(ESema2FieldLabel.PAT_HEIGHT)));
    patientMessage.setPatientWeight(Sema2Utils.stringToWeight(fieldSet.getString(ESema2FieldLabel.PAT_WEIGHT)));
    patientMessage.setCaseNumber(fieldSet.getString(ESema2FieldLabel.VIS_CASE_NUMBER));
    patientMessage.setRoom(fieldSet.getString(ESema2FieldLabel.VIS_ROOM));
    patientMessage.setReferringPhysicianName(fieldSet.getString(ESema2FieldLabel.REF_PHYS_NAME));
    return patientMessage;
  }

  /**
   * Reads the data from a reader in a line by line way. This method returns all fields in
   * the Sema2 data.
   *
   * @param reader reader containing Sema2 data
   * @return set containing fields and values in the Sema2 data.
   * @throws IOException Error while reading from reader.
   */
  @Nonnull        
  private static Sema2FieldSet parseReaderLineByLine(final BufferedReader reader) throws IOException {
    final Sema2FieldSet sema2FieldSet = new Sema2FieldSet();
    String sema2Line;
    ESema2FieldLabel fieldlabel;
    String value;
    // The reader is read to its end but is not closed here; the caller owns it.
    while ((sema2Line = reader.readLine()) != null) {
      // Trimming removes leading and trailing whitespace, so blanks at the end of a value are
      // lost.
      sema2Line = sema2Line.trim();
      // A line must hold more than the id and the separator. For example, "abcd x" yields id
      // "abcd" and value "x", while "abcd " trims to four characters and is skipped. Empty values
      // therefore never reach the set.
      if (sema2Line.length() > 5) {
        // four-character field id, one separator character, then the value
        fieldlabel = ESema2FieldLabel.fromId(sema2Line.substring(0, 4));
        // The separator character at index 4 is not checked, so any character is accepted there.
        value = sema2Line.substring(5, sema2Line.length());
        sema2FieldSet.addValue(fieldlabel, value);
      }
    }
    return sema2FieldSet;
  }

}

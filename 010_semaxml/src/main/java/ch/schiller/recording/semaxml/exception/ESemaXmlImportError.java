/*
 * Import failure causes, each carrying a fixed English log text that SemaXmlImportException
 * formats into its exception message, while its translated text comes from EnumTranslator.
 */
package ch.schiller.recording.semaxml.exception;

public enum ESemaXmlImportError {
  MissingPatientId("SEMAXML Import failed. PatientId is missing"),
  MissingFirstname("SEMAXML Import failed.  First name is missing"),
  MissingLastname("SEMAXML Import failed. Last name is missing"),
  GenericFieldNotConfigured(
      "SEMAXML Import failed. Import is using a custom field but the field is not configured to be active"),
  GenericFieldValueNotConfigured(
      "SEMAXML Import failed. Import is using an unconfigured value for one of the custom fields"),
  VisitIdPatientIdMismatch(
      "SEMAXML Import failed. The used visit ID belongs to another patient than the one in the SEMAXML import file"),
  UnsupportedRecordingType("SEMAXML Import not supported for recording type"),
  UnknownError("SEMAXML Import failed");

  /**
   * None of these texts holds a % placeholder, so String.format returns them unchanged and any
   * message parameters do not show up in getMessage.
   */
  private final String logMessage;

  private ESemaXmlImportError(String logMessage) {
    this.logMessage = logMessage;
  }

  public String getLogMessage() {
    return logMessage;
  }
}

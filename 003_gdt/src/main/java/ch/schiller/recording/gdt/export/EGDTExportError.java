package ch.schiller.recording.gdt.export;

/**
 * Each constant carries an English log message, which GDTExportException uses as its exception
 * message; translated text comes from the constant itself.
 */
public enum EGDTExportError {

  /** Error that eventually gets thrown when the Emr-Id is not set. */
  SettingEmrIdNotConfigured("The EMR-Id is not configured"),

  /** Error that eventually gets thrown when the Device-Id is not set. */
  SettingDeviceIdNotConfigured("The Device-Id is not configured"),

  /** Error that eventually gets thrown when the GDT Export directory is not set. */
  SettingExportPathNotConfigured("The export path is not configured"),

  /** Unknown error. */
  UnknownError("GDT Export for file failed: Reason unknown");

  private final String logMessage;

  private EGDTExportError(String logMessage) {
    this.logMessage = logMessage;
  }

  public String getLogMessage() {
    return logMessage;
  }
}

/*
 * Lists the export failures, each with the English log text that Sema2ExportException uses as its
 * technical message.
 */
package ch.schiller.recording.sema2.export;

/**
 * Possible errors while exporting
 */
public enum ESema2ExportError {

	SettingExportPathNotConfigured("The export path is not configured"),
	UnknownError("Sema2 Export for file failed: Reason unknown");

	private final String logMessage;

	ESema2ExportError(String logMessage) {
		this.logMessage = logMessage;
	}

	public String getLogMessage() {
		return logMessage;
	}
}

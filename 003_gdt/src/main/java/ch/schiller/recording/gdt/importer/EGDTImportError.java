/*
 * Catalogue of GDT import failures, each holding a String.format template for a log line whose
 * first placeholder is the imported file name.
 */
package ch.schiller.recording.gdt.importer;

public enum EGDTImportError {
    
    NoIGdtImporterAvailableForType("GDT Import for file [%s] failed. No IGDTImporter implementation available for this examination type[%s]"),
    InvalidMessageForImporter("GDT Import for file [%s] failed. Importer [%s] does not support this message"),
    InvalidExaminationType("GDT Import for file [%s] failed. Recording cannot be analyzed, examination type [%s] is invalid"),
    InvalidRecorderType("GDT import for file [%s] failed. It is not supported to create recordings for recording type [%s]."),
    /**
     * Has only the file placeholder, so it takes one argument.
     */
    MissingAquisitionDate("GDT Import for file [%s] failed. Recording cannot be analyzed, aquisition date is missing in the file"),
    /**
     * Takes four arguments in order: file, patient id, recording type and recording time.
     */
    NoRecordingFound("GDT Import for file [%s] failed. Recording cannot be analyzed, no recording found with the given gdt file parameters [patientId: %s, recordingType: %s, recording time:%s]"),
    NoRecorderWorkflow("GDT Import for file [%s] failed. Recording workflow cannot start, no recording workflow license found"),
    UnknownError("GDT Import for file [%s] failed"),;
    
    private final String logMessage;

    private EGDTImportError(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the raw template, which callers must format with a matching number of arguments.
     */
    public String getLogMessage() {
        return logMessage;
    }
}

/*
 * Tracks the outcome of the PDF export; a new recording starts as NotExported.
 */
package ch.schiller.ecg.pdms.model;

/** Whether a recording's PDF report was exported to removable storage. */
public enum ERecordingPdfExportState {
    NotExported, Exported, ExportFailed
}

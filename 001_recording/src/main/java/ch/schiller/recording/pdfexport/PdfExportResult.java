/*
 * Immutable value pairing a recording id with the PDF export state that recording ended in.
 * Equality and hashing use both fields, so two results for the same id with different states are
 * unequal.
 */
package ch.schiller.recording.pdfexport;

import ch.schiller.ecg.pdms.model.ERecordingPdfExportState;

import java.util.Objects;

public final class PdfExportResult {

    private final String recordingId;
    private final ERecordingPdfExportState exportState;

    public PdfExportResult(final String recordingId, final ERecordingPdfExportState exportState) {
        this.recordingId = recordingId;
        this.exportState = exportState;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public ERecordingPdfExportState getExportState() {
        return exportState;
    }

    @Override
    public int hashCode() {
        // The hash starts at 5 and folds in each field with multiplier 11. Objects.hashCode turns
        // a null field into 0, so a null id or state still hashes.
        int hash = 5;
        hash = 11 * hash + Objects.hashCode(this.recordingId);
        hash = 11 * hash + Objects.hashCode(this.exportState);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PdfExportResult other = (PdfExportResult) obj;
        if (!Objects.equals(this.recordingId, other.recordingId)) {
            return false;
        }
        if (this.exportState != other.exportState) {
            return false;
        }
        return true;
    }   
}

package ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper;

/**
 * How strictly a SEMA3 file is checked when it is loaded. Each strength checks what the weaker ones check.
 */
public enum EValidationStrength {
    /** The file must be a SEMA3 file whose data can be read as the requested type; its checksum is not checked. */
    None,
    /**
     * Also: the checksum must match the data (the file is whole and unchanged), the data's recording type must be the
     * one the file names, and the data must hold a recording.
     */
    Weak,
    /**
     * Also: the data must be consistent: a start time that is not after the end time, a recording type (if set) that
     * matches the data, a visit and patient unless the data is anonymous, and what the data's type asks for (see
     * RecordingData#checkConsistency).
     */
    Strong
}

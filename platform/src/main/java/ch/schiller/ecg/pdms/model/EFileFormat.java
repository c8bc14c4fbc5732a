/*
 * Names a recording file's formats, each with its file name extension.
 */
package ch.schiller.ecg.pdms.model;

/** The format of a file of a recording. */
public enum EFileFormat {
    /** The recording data file. */
    SEMA3("sema3"),
    /** A reference recording file (for example the reference averages of an exercise ECG). */
    REF("ref"),
    /** A PDF report. */
    PDF("pdf");

    private final String extension;

    /**
     * The extension has no dot, so building a file name needs base + "." + getExtension().
     */
    EFileFormat(String extension) {
        this.extension = extension;
    }

    /** The file name extension, without the dot. */
    public String getExtension() {
        return extension;
    }
}

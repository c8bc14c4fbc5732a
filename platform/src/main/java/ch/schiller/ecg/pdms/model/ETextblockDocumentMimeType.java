/*
 * Ties each kind of interpretation text to a MIME type string and takes the acronym domain from
 * the constant's name.
 */
package ch.schiller.ecg.pdms.model;

/**
 * The kind of text-block document, which names the acronyms it may hold. The domain id of an acronym provider is
 * the name of its kind.
 */
public enum ETextblockDocumentMimeType {
    PLAIN("text/plain"),
    RECG("application/x-recg-interpretation"),
    RECG_CCAA("application/x-recg-ccaa-interpretation"),
    RECG_SPORT("application/x-recg-sport-interpretation"),
    RECG_SPORT2("application/x-recg-sport2017-interpretation"),
    SAECG("application/x-saecg-interpretation"),
    SPIROMETRY("application/x-spirometry-interpretation"),
    EXERCISE("application/x-exercise-interpretation"),
    RHYTHM("application/x-rhythm-interpretation");

    private final String mimeType;

    ETextblockDocumentMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /** The domain id of the acronyms of this kind. */
    public String getDomainId() {
        // Uses the constant name rather than the MIME string, so RECG_SPORT2 yields "RECG_SPORT2".
        // Renaming a constant changes the domain of every provider that uses IAcronymProvider's
        // default.
        return name();
    }
}

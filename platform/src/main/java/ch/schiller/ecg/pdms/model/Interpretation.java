/*
 * Holds one interpretation as plain mutable fields: the text documents, who described it and when,
 * and who validated it and when. A new instance gets a fresh id, starts as Auto with category
 * Undefined, and has its other values filled in through setters. createCopy gives an independent
 * object with its own id, built from the current values.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * One interpretation of a recording: its text (the document), an optional alternate document (for example the
 * athlete criteria of a resting ECG), who described it and when, whether and by whom it was validated, and the
 * category it gives the recording. A recording keeps every interpretation made; the latest one counts.
 */
public class Interpretation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A new instance draws a new id here. Java deserialization does not run this initializer, so a
     * deserialized object keeps the id it was stored with.
     */
    private String id = UUID.randomUUID().toString();
    private EInterpretationMode mode = EInterpretationMode.Auto;
    private EInterpretationCategory category = EInterpretationCategory.Undefined;
    private TextBlockDocument document;
    private TextBlockDocument alternateDocument;
    private ResponsiblePerson describedBy;
    private ZonedDateTime describedDateTime;
    /**
     * Stored as a byte with 0 for not validated. isValidated counts any nonzero value, so 2 also
     * reads as validated.
     */
    private byte validated;
    /**
     * setValidated changes the flag alone; validatedBy and validatedDateTime must be set
     * separately by whoever marks the validation.
     */
    private ResponsiblePerson validatedBy;
    private ZonedDateTime validatedDateTime;

    /** Whether the interpretation was made by an algorithm or by hand. */
    public EInterpretationMode getMode() {
        return mode;
    }

    public void setMode(EInterpretationMode mode) {
        this.mode = mode;
    }

    public EInterpretationCategory getCategory() {
        return category;
    }

    public void setCategory(EInterpretationCategory category) {
        this.category = category;
    }

    public TextBlockDocument getDocument() {
        return document;
    }

    public void setDocument(TextBlockDocument document) {
        this.document = document;
    }

    public TextBlockDocument getAlternateDocument() {
        return alternateDocument;
    }

    public void setAlternateDocument(TextBlockDocument alternateDocument) {
        this.alternateDocument = alternateDocument;
    }

    public ResponsiblePerson getDescribedBy() {
        return describedBy;
    }

    public void setDescribedBy(ResponsiblePerson describedBy) {
        this.describedBy = describedBy;
    }

    public ZonedDateTime getDescribedDateTime() {
        return describedDateTime;
    }

    public void setDescribedDateTime(ZonedDateTime describedDateTime) {
        this.describedDateTime = describedDateTime;
    }

    /** 1 if the interpretation was validated, 0 if not. */
    public byte getValidated() {
        return validated;
    }

    public void setValidated(byte validated) {
        this.validated = validated;
    }

    public boolean isValidated() {
        return validated != 0;
    }

    public ResponsiblePerson getValidatedBy() {
        return validatedBy;
    }

    public void setValidatedBy(ResponsiblePerson validatedBy) {
        this.validatedBy = validatedBy;
    }

    public ZonedDateTime getValidatedDateTime() {
        return validatedDateTime;
    }

    public void setValidatedDateTime(ZonedDateTime validatedDateTime) {
        this.validatedDateTime = validatedDateTime;
    }

    /**
     * A copy with a new id: the same values, copies of the documents and of the persons.
     */
    public Interpretation createCopy() {
        // The new instance brings its own random id, so the copy's id differs from the source's.
        // Documents and persons are copied through their own createCopy and clone, and null stays
        // null. Enums and the immutable ZonedDateTime values are shared as they are.
        Interpretation copy = new Interpretation();
        copy.mode = mode;
        copy.category = category;
        copy.document = document == null ? null : document.createCopy();
        copy.alternateDocument = alternateDocument == null ? null : alternateDocument.createCopy();
        copy.describedBy = describedBy == null ? null : describedBy.clone();
        copy.describedDateTime = describedDateTime;
        copy.validated = validated;
        copy.validatedBy = validatedBy == null ? null : validatedBy.clone();
        copy.validatedDateTime = validatedDateTime;
        return copy;
    }
}

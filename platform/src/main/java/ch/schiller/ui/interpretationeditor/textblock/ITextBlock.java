/*
 * Sets out what the editor inserts as one unit: its text, how it is listed, and an optional
 * reference that a stored document keeps. Implementations define equals and hashCode on their
 * identity, so equal blocks can replace each other.
 */
package ch.schiller.ui.interpretationeditor.textblock;

import ch.schiller.ecg.pdms.model.TextBlockRef;

/**
 * A predefined piece of text that the interpretation editor inserts into a document as one unit. Equal blocks
 * are interchangeable (a provider keeps one of them).
 */
public interface ITextBlock {

    /** The text inserted into the document. */
    String getText();

    /** How the block is listed in the editor; by default its text. */
    default String getDisplayName() {
        return getText();
    }

    /** The reference a document keeps for this block, or null when the block is just text. */
    default TextBlockRef getTextBlockRef() {
        return null;
    }
}

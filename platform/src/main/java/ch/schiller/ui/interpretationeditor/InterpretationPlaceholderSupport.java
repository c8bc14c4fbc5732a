package ch.schiller.ui.interpretationeditor;

/** A model that can fill the placeholders of a document with its recording's values. */
public interface InterpretationPlaceholderSupport {

    /** Replaces every placeholder of the document that the model knows by its value. */
    void replacePlaceholders(InterpretationDocument document);
}

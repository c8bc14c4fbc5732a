/*
 * Holds a named interpretation template, which is a name and a text-block document, both fixed at
 * construction. The class is serializable, and its string form is only the name, so lists and
 * choosers that call toString show the template by its name.
 */
package ch.schiller.ui.interpretationeditor;

import ch.schiller.ecg.pdms.model.TextBlockDocument;

import java.io.Serializable;

/**
 * A prepared interpretation text with a name; inserting it into the editor fills in its placeholders from the
 * recording.
 */
public class InterpretationTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final TextBlockDocument document;

    public InterpretationTemplate(String name, TextBlockDocument document) {
        this.name = name;
        this.document = document;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Lists the placeholders one recording type offers and looks one up by id. A null lookup result
 * means the id is unknown.
 */
package ch.schiller.ui.interpretationeditor.textblock;

import ch.schiller.ecg.pdms.model.ERecordingType;

import java.util.Set;

/** The placeholders of one recording type; the start registers one per module with the service lookup. */
public interface IPlaceholderProvider {

    ERecordingType getRecordingType();

    Set<IPlaceholder> getPlaceholders();

    /** The placeholder with the id, or null. */
    IPlaceholder getPlaceholder(String id);
}

/*
 * Supplies every ERecordingPlaceholder constant as the placeholder set of a provider, and resolves
 * an id by comparing it case-sensitively with the constant names.
 */
package ch.schiller.recording;

import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholderProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A skeleton for an {@link IPlaceholderProvider} containing all the necessary placeholders
 */
public abstract class AbstractPlaceholderProvider implements IPlaceholderProvider {

    @Override
    public Set<IPlaceholder> getPlaceholders() {
        return new HashSet<>(Arrays.asList(ERecordingPlaceholder.values()));
    }

    @Override
    public IPlaceholder getPlaceholder(String id) {
        // Linear scan over all constants; an id that matches no name, including null, yields null.
        for (ERecordingPlaceholder placeholder : ERecordingPlaceholder.values()) {
            if (placeholder.name().equals(id)) {
                return placeholder;
            }
        }
        return null;
    }
}

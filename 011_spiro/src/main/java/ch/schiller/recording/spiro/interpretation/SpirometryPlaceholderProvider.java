/*
 * Offers the spirometry placeholders on top of the generic ones from AbstractPlaceholderProvider,
 * for recordings of type Spirometry.
 */
package ch.schiller.recording.spiro.interpretation;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.AbstractPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class SpirometryPlaceholderProvider extends AbstractPlaceholderProvider {

    @Override
    public ERecordingType getRecordingType() {
        return ERecordingType.Spirometry;
    }

    @Override
    public Set<IPlaceholder> getPlaceholders() {
        // Copies the base set into a new HashSet so the base set is not changed, and equal entries
        // collapse into one.
        final Set<IPlaceholder> placeholders = new HashSet<>(super.getPlaceholders());
        placeholders.addAll(Arrays.asList(ESpirometryPlaceholder.values()));
        return placeholders;
    }

    @Override
    public IPlaceholder getPlaceholder(final String id) {
        for (ESpirometryPlaceholder p : ESpirometryPlaceholder.values()) {
            if (p.name().equals(id)) {
                return p;
            }
        }
        // Spirometry names are matched first, so a base placeholder with the same id would be
        // hidden. Any other id goes to the base lookup.
        return super.getPlaceholder(id);
    }

}

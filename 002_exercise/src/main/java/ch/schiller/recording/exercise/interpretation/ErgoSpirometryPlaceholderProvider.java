/*
 * Supplies interpretation placeholders for ergospirometry recordings: the base provider's set plus
 * every exercise ECG placeholder. Lookup by id checks the exercise constants first, so an exercise
 * id shadows a base placeholder with the same name; otherwise the lookup defers to the base
 * provider.
 */
package ch.schiller.recording.exercise.interpretation;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.AbstractPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class ErgoSpirometryPlaceholderProvider extends AbstractPlaceholderProvider
{
    @Override
    public ERecordingType getRecordingType()
    {
        return ERecordingType.ErgoSpirometry;
    }

    @Override
    public Set<IPlaceholder> getPlaceholders()
    {
        // Builds a new set, so adding the exercise constants leaves the set returned by the base
        // untouched.
        final Set<IPlaceholder> placeholders = new HashSet<>(super.getPlaceholders());
        placeholders.addAll(Arrays.asList(EExerciseEcgPlaceholder.values()));
        return placeholders;
    }

    @Override
    public IPlaceholder getPlaceholder(final String placeholderId)
    {
        for (final EExerciseEcgPlaceholder ep : EExerciseEcgPlaceholder.values())
            if (Objects.equals(ep.name(), placeholderId))
                return ep;

        return super.getPlaceholder(placeholderId);
    }
}

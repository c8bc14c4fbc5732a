package ch.schiller.recording.rhythmecg.interpretation;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.AbstractPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Implementation of {@code IPlaceholderProvider} for resting ECG recordings.
 * <p>
 * It provides all placeholders given by
 * {@link AbstractPlaceholderProvider#getPlaceholders()} as well as all placeholders contained in {@code
 * ERhythmEcgPlaceholder}.
 * </p>
 */
public final class RhythmEcgPlaceholderProvider extends AbstractPlaceholderProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public ERecordingType getRecordingType()
    {
        // Only resting rhythm recordings use this provider.
        return ERecordingType.RestingRhythm;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public Set<IPlaceholder> getPlaceholders()
    {
        // Copied into a HashSet, so equal placeholders from the parent and from this enum appear
        // once.
        Set<IPlaceholder> placeholders = new HashSet<>(super.getPlaceholders());
        placeholders.addAll(Arrays.asList(ERhythmEcgPlaceholder.values()));
        return placeholders;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public IPlaceholder getPlaceholder(final String id)
    {
        // Matches on name(), which is the same as getId(). The own placeholders are checked before
        // the parent's, so they win on equal ids.
        for (ERhythmEcgPlaceholder ph : ERhythmEcgPlaceholder.values())
        {
            if (ph.name().equals(id))
            {
                return ph;
            }
        }

        return super.getPlaceholder(id);
    }

}

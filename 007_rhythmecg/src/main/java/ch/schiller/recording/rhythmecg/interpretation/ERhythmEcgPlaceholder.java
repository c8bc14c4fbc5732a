package ch.schiller.recording.rhythmecg.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

/**
 * Specific interpretation placeholders for rhythm ecg recordings.
 */
enum ERhythmEcgPlaceholder implements IPlaceholder
{
    TestDuration;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getId()
    {
        // The id is the constant name, so renaming a constant changes the id stored in text
        // blocks.
        return name();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return EnumTranslator.translate(this);
    }


    /**
     * Find {@code ERhythmEcgPlaceholder} by given string id.
     * @param id the placeholder id
     * @return the according {@code ERhythmEcgPlaceholder} or {@code null} if not found
     */
    public static ERhythmEcgPlaceholder fromId(final String id)
    {
        // A null id or an unknown id matches no constant, so the method returns null.
        for (ERhythmEcgPlaceholder p : ERhythmEcgPlaceholder.values())
        {
            if (p.getId().equals(id))
            {
                return p;
            }
        }
        return null;
    }
}

/*
 * Defines the exercise ECG placeholders that interpretation text can reference. Each constant's id
 * is its own name, and it is shown under a translated display name.
 */
package ch.schiller.recording.exercise.interpretation;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;

enum EExerciseEcgPlaceholder implements IPlaceholder
{
    ExerciseType,
    Protocol,
    WorkDuration,
    RecoveryDuration,
    TotalDuration,
    AbortReason,
    MaxLoad,
    MaxMETs,
    PWC130,
    PWC150,
    PWC170,
    MaxHR,
    MaxBP,
    MinBPxHR,
    MaxBPxHR,
    DPFactor;

    @Override
    public String getId()
    {
        return name();
    }

    @Override
    public String getDisplayName()
    {
        return EnumTranslator.translate(this);
    }

    /**
     * Does a linear, case-sensitive search by name. Unknown or null ids return null instead of
     * throwing, so callers can fall back to other placeholder sets.
     */
    public static EExerciseEcgPlaceholder fromId(final String id)
    {
        for (final EExerciseEcgPlaceholder p : values())
            if (p.getId().equals(id))
                return p;
        return null;
    }
}

/*
 * Derives the acronym ids from declaration order instead of storing them. Inserting, removing or
 * reordering a constant shifts the id of every constant after it. Every criterion in this set is
 * abnormal.
 */
package ch.schiller.ecg.dataprocessor.etm.sport;

import ch.schiller.ecg.pdms.model.EInterpretationCategory;

/**
 * The older criteria set for athletes: findings that are not explained by training. Titles are the
 * acronyms 0xE001 … 0xE011, descriptions 0x100 higher.
 */
public enum EETMSportCriterion implements IEtmSportCriterion {
    T_WAVE_INVERSION,
    ST_SEGMENT_DEPRESSION,
    PATHOLOGICAL_Q_WAVES,
    LEFT_ATRIAL_ENLARGEMENT,
    LEFT_AXIS_DEVIATION,
    RIGHT_AXIS_DEVIATION,
    RIGHT_VENTRICULAR_HYPERTROPHY,
    VENTRICULAR_PRE_EXCITATION,
    COMPLETE_LBBB,
    COMPLETE_RBBB,
    INTRAVENTRICULAR_CONDUCTION_DELAY,
    LONG_QT,
    SHORT_QT,
    BRUGADA_LIKE_REPOLARIZATION,
    PROFOUND_SINUS_BRADYCARDIA,
    ATRIAL_TACHYARRHYTHMIA,
    VENTRICULAR_ARRHYTHMIA;

    private static final int FIRST_ACRONYM = 0xE001;
    private static final int DESCRIPTION_OFFSET = 0x100;

    @Override
    public String getId() {
        return name();
    }

    @Override
    public int getAcronymId() {
        // The ordinal is added to 0xE001. T_WAVE_INVERSION (ordinal 0) gets 0xE001 and
        // VENTRICULAR_ARRHYTHMIA (ordinal 16) gets 0xE011.
        return FIRST_ACRONYM + ordinal();
    }

    @Override
    public int getDescriptionId() {
        return getAcronymId() + DESCRIPTION_OFFSET;
    }

    @Override
    public EInterpretationCategory getCategory() {
        return EInterpretationCategory.Abnormal;
    }
}

/*
 * Each constant carries its own acronym id. The description id and the category are both derived
 * from that id, so the listed value alone places a criterion. Ids from 0xE041 upward are
 * borderline, all lower ids are abnormal. Adding a constant therefore only needs the right id for
 * everything else to follow.
 */
package ch.schiller.ecg.dataprocessor.etm.sport;

import ch.schiller.ecg.pdms.model.EInterpretationCategory;

/**
 * The 2017 international criteria for athletes: 17 abnormal findings (acronyms 0xE021 … 0xE031) and
 * 5 borderline ones (0xE041 … 0xE045); descriptions are 0x100 higher.
 */
public enum EETMSport2017Criterion implements IEtmSportCriterion {
    T_WAVE_INVERSION(0xE021),
    ST_SEGMENT_DEPRESSION(0xE022),
    PATHOLOGICAL_Q_WAVES(0xE023),
    COMPLETE_LBBB(0xE024),
    QRS_DURATION_140MS(0xE025),
    EPSILON_WAVE(0xE026),
    VENTRICULAR_PRE_EXCITATION(0xE027),
    PROLONGED_QT(0xE028),
    BRUGADA_TYPE_1(0xE029),
    PROFOUND_SINUS_BRADYCARDIA(0xE02A),
    PR_INTERVAL_400MS(0xE02B),
    MOBITZ_TYPE_2_AV_BLOCK(0xE02C),
    THIRD_DEGREE_AV_BLOCK(0xE02D),
    MULTIPLE_PVCS(0xE02E),
    ATRIAL_TACHYARRHYTHMIA(0xE02F),
    VENTRICULAR_ARRHYTHMIA(0xE030),
    SHORT_QT(0xE031),
    LEFT_AXIS_DEVIATION(0xE041),
    LEFT_ATRIAL_ENLARGEMENT(0xE042),
    RIGHT_AXIS_DEVIATION(0xE043),
    RIGHT_ATRIAL_ENLARGEMENT(0xE044),
    COMPLETE_RBBB(0xE045);

    private static final int DESCRIPTION_OFFSET = 0x100;
    /**
     * This is the category boundary. For example, COMPLETE_RBBB at 0xE045 is borderline and
     * BRUGADA_TYPE_1 at 0xE029 is abnormal.
     */
    private static final int FIRST_BORDERLINE = 0xE041;

    private final int acronymId;

    EETMSport2017Criterion(int acronymId) {
        this.acronymId = acronymId;
    }

    @Override
    public String getId() {
        // The id is the constant's name, so renaming a constant changes its id.
        return name();
    }

    @Override
    public int getAcronymId() {
        return acronymId;
    }

    @Override
    public int getDescriptionId() {
        // For example, PROLONGED_QT at 0xE028 gives description 0xE128.
        return acronymId + DESCRIPTION_OFFSET;
    }

    @Override
    public EInterpretationCategory getCategory() {
        return acronymId >= FIRST_BORDERLINE ? EInterpretationCategory.Borderline : EInterpretationCategory.Abnormal;
    }
}

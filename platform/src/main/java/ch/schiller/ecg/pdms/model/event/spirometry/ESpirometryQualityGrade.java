/*
 * Gives each spirometry quality grade a repeatability tolerance in ml, one for adults and one for
 * young children, and builds the grade's shown name and translated description from it.
 * getDescription first picks a translated text for the kind of values the step has, then passes
 * that text and the age-dependent tolerance into the grade's own translated description, so both
 * texts and the tolerance always agree for one patient.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;

import java.time.Period;

/**
 * The quality grade of the trials of a spirometry step (after ATS/ERS 2019): A to E by how many trials are acceptable
 * and how well the largest ones repeat, U if only usable trials and F if none. The repeatability tolerance is tighter
 * for children up to six years.
 */
public enum ESpirometryQualityGrade {
    Undefined(0, 0),
    A(150, 100),
    B(150, 100),
    C(200, 150),
    D(250, 200),
    E(250, 200),
    U(0, 0),
    F(0, 0);

    /** The age up to which the tolerances for children apply. */
    public static final int CHILD_AGE_LIMIT = 6;

    private final int toleranceMl;
    private final int childToleranceMl;

    ESpirometryQualityGrade(int toleranceMl, int childToleranceMl) {
        this.toleranceMl = toleranceMl;
        this.childToleranceMl = childToleranceMl;
    }

    /** The grade as shown: its letter, or an empty text for Undefined. */
    public String getDisplayName() {
        return this == Undefined ? "" : name();
    }

    /** The repeatability tolerance of the grade in ml for a patient of the given age (null: an adult). */
    public int getToleranceMl(Period age) {
        // Only the whole years of the period count: 6 years 11 months gives 6 and so the child
        // tolerance (150 ml for C instead of 200 ml), while 7 years gives the adult one.
        return age != null && age.getYears() <= CHILD_AGE_LIMIT ? childToleranceMl : toleranceMl;
    }

    /**
     * What the grade means for the values of the step (FEV1 and FVC for a forced manoeuvre, VC for a slow one, MVV
     * for a ventilation one) and a patient of the given age (null: an adult).
     */
    public String getDescription(ESpirometryStepType stepType, Period age) {
        if (this == Undefined) {
            return "";
        }
        String values = I18N.translate(ESpirometryQualityGrade.class, "ESpirometryQualityGrade.Values."
                + (stepType == null || stepType.isFvc() ? "FVC" : stepType.isSvc() ? "SVC" : "MVV"));
        return I18N.translate(ESpirometryQualityGrade.class, "ESpirometryQualityGrade." + name() + ".Description", values,
                getToleranceMl(age));
    }
}

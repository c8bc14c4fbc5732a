/*
 * Records, as an event of the fixed type SPIROMETRY_QUALITY_GRADE, a step type together with the
 * quality grade its trials reached.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;

/** The quality grade of the trials of one spirometry step. */
public class SpirometryQualityGradeEvent extends Event {
    private static final long serialVersionUID = 1L;

    private final ESpirometryStepType stepType;
    private final ESpirometryQualityGrade qualityGrade;

    public SpirometryQualityGradeEvent(int timestamp, ESpirometryStepType stepType, ESpirometryQualityGrade qualityGrade) {
        super(EEventType.SPIROMETRY_QUALITY_GRADE, timestamp);
        // Both values are stored as given, null included, so readers must allow for a null step
        // type or grade; ESpirometryQualityGrade.getDescription already treats a null step type as
        // a forced one.
        this.stepType = stepType;
        this.qualityGrade = qualityGrade;
    }

    public ESpirometryStepType getStepType() {
        return stepType;
    }

    public ESpirometryQualityGrade getQualityGrade() {
        return qualityGrade;
    }
}

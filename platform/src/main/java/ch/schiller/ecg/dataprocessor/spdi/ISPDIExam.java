/*
 * Adds patient data, guideline settings and trial bookkeeping to the library. Set the patient and
 * the settings, feed flow, call processData, then read the live criteria and call createTrial.
 * Each trial is stored with addPreTrial or addPostTrial, and the quality grade and interpretation
 * codes of each phase come from the trials added to it.
 */
package ch.schiller.ecg.dataprocessor.spdi;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.dataprocessor.spdi.model.ESPDIManeuver;
import ch.schiller.ecg.dataprocessor.spdi.model.SpirometryTrial;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryEthnicity;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGender;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryGuideline;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryMVVFormula;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryNormals;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryStandard;
import ch.schiller.ecg.utils.IntegerList;

import java.time.Duration;
import java.time.Period;

/**
 * A spirometry examination: the patient and the guideline, the reference values they give, and the
 * trials of one manoeuvre before (pre) and after (post) a bronchodilator with their quality grade
 * and interpretation. The live values (PEF, FVC, end-of-test criteria) follow the flow appended so
 * far; volumes are in ml, flows in ml/s.
 */
public interface ISPDIExam extends ISPDILibrary {

    /**
     * Chooses which manoeuvre the live evaluation looks for.
     */
    void setManeuver(ESPDIManeuver maneuver);

    void setGuideline(ESpirometryGuideline guideline);

    /**
     * The largest number of trials the examination takes.
     */
    void setMaxTrialNumber(int maxTrials);

    void setNormals(ESpirometryNormals normals);

    void setMeasurementStandard(ESpirometryStandard standard);

    /** Correction of the reference volumes in percent (0: none). */
    void setEthnicCorrection(int percent);

    void setGender(ESpirometryGender gender);

    void setEthnicity(ESpirometryEthnicity ethnicity);

    /** Height in cm. */
    void setHeight(int height);

    /** Weight in kg. */
    void setWeight(int weight);

    /**
     * The age as a Period, so years and months both count.
     */
    void setAge(Period age);

    void setMvvFormula(ESpirometryMVVFormula formula);

    /** The predicted values for the patient; empty if gender, height or age is missing. */
    IImmutableMeasurementSet getReferenceMeasurements();

    /** The lower limits of normal for the patient; empty like the predicted values. */
    IImmutableMeasurementSet getLowerLimitMeasurements();

    /**
     * Each trial is added together with its manoeuvre.
     */
    void addPreTrial(ESPDIManeuver maneuver, SpirometryTrial trial);

    void addPostTrial(ESPDIManeuver maneuver, SpirometryTrial trial);

    ESpirometryQualityGrade getPreQualityGrade();

    ESpirometryQualityGrade getPostQualityGrade();

    IntegerList getPreInterpretationCodes();

    IntegerList getPostInterpretationCodes();

    /** The trial of the flow taken since init, as evaluated by the last processData. */
    SpirometryTrial createTrial();

    /**
     * Live end-of-test criteria, true when met by the flow so far.
     */
    boolean isStartOfTestOk();

    boolean isForcedExpirationTimeOk();

    boolean isEndOfTestVolumeOk();

    /** Volume expired in the last second of the expiration, in ml. */
    int getEndOfTestVolume();

    int getPeakExpiratoryFlow();

    int getForcedVitalCapacity();

    /**
     * The forced expiration time as a Duration, not in samples.
     */
    Duration getForcedExpirationTime();
}

/*
 * A common view over both athlete criteria enums, so callers can show a finding's title and
 * description by acronym and rate it without knowing which criteria set it belongs to.
 */
package ch.schiller.ecg.dataprocessor.etm.sport;

import ch.schiller.ecg.pdms.model.EInterpretationCategory;

/**
 * One ECG finding of the criteria for athletes. Title and description are acronym texts of the
 * matching sport acronym provider; a ticked criterion is recorded as its acronym in the
 * interpretation's alternate document.
 */
public interface IEtmSportCriterion {

    /**
     * A text key for the criterion. Both enums return the constant name.
     */
    String getId();

    /** Acronym of the criterion's title. */
    int getAcronymId();

    /** Acronym of the criterion's description. */
    int getDescriptionId();

    /** Abnormal criteria make the ECG abnormal; two borderline ones do as well. */
    EInterpretationCategory getCategory();
}

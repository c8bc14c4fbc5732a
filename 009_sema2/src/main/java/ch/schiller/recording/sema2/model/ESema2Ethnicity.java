/*
 * Maps the Sema2 ethnicity codes "0" to "5" to EEthnicity values and back. Black corresponds to
 * Black_African_American. Both lookups scan values() and fall back to Undefined when nothing
 * matches.
 */
package ch.schiller.recording.sema2.model;

import ch.schiller.ecg.pdms.model.EEthnicity;

public enum ESema2Ethnicity {
  Undefined("0", EEthnicity.Undefined), //$NON-NLS-1$
  Caucasian("1", EEthnicity.Caucasian), //$NON-NLS-1$
  Black("2", EEthnicity.Black_African_American), //$NON-NLS-1$
  Oriental("3", EEthnicity.Oriental), //$NON-NLS-1$
  Hispanic("4", EEthnicity.Hispanic), //$NON-NLS-1$
  Asian("5", EEthnicity.Asian); //$NON-NLS-1$

  private final String id;
  private final EEthnicity ethnicity;

  private ESema2Ethnicity(String id, EEthnicity ethnicity) {
    this.id = id;
    this.ethnicity = ethnicity;
  }

  public String getId() {
    return id;
  }

  public EEthnicity getEthnicity() {
    return ethnicity;
  }

  /**
   * Matching is exact string equality, so null, " 1" or an unknown code all return Undefined.
   */
  public static ESema2Ethnicity fromId(String id) {
    for (ESema2Ethnicity ethnicity : ESema2Ethnicity.values()) {
      if (ethnicity.getId().equals(id)) {
        return ethnicity;
      }
    }

    return Undefined;
  }

  public static ESema2Ethnicity fromEthnicity(EEthnicity ethnicity) {
    for (ESema2Ethnicity sema2Ethnicity : ESema2Ethnicity.values()) {
      if (sema2Ethnicity.getEthnicity() == ethnicity) {
        return sema2Ethnicity;
      }
    }

    return Undefined;
  }
}

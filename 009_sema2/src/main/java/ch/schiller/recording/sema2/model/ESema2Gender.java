/*
 * Maps the Sema2 gender codes "1" (male), "2" (female) and "0" (undefined) to EGender and back.
 * Any unmatched code or gender falls back to Undefined.
 */
package ch.schiller.recording.sema2.model;

import ch.schiller.ecg.pdms.model.EGender;

public enum ESema2Gender {
  Male("1", EGender.Male), //$NON-NLS-1$
  Female("2", EGender.Female), //$NON-NLS-1$
  Undefined("0", EGender.Undefined); //$NON-NLS-1$

  private final String id;
  private final EGender gender;

  private ESema2Gender(String id, EGender gender) {
    this.id = id;
    this.gender = gender;
  }

  public String getId() {
    return id;
  }

  public EGender getGender() {
    return gender;
  }

  /**
   * A null id returns Undefined, because equals(null) is false for every constant.
   */
  public static ESema2Gender fromId(String id) {
    for (ESema2Gender gender : ESema2Gender.values()) {
      if (gender.getId().equals(id)) {
        return gender;
      }
    }

    return Undefined;
  }

  public static ESema2Gender fromGender(EGender gender) {
    for (ESema2Gender sema2Gender : ESema2Gender.values()) {
      if (sema2Gender.getGender() == gender) {
        return sema2Gender;
      }
    }

    return Undefined;
  }
}

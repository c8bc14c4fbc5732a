package ch.schiller.recording.sema2.model;

import ch.schiller.ecg.pdms.model.EPacemaker;

/**
 * Maps the Sema2 pacemaker words Unknown, No and Yes to EPacemaker and back. Unmatched input
 * returns Unknown.
 */
public enum ESema2Pacemaker {
  Unknown("Unknown", EPacemaker.Unknown), //$NON-NLS-1$
  No("No", EPacemaker.No), //$NON-NLS-1$
  Yes("Yes", EPacemaker.Yes); //$NON-NLS-1$

  private final String id;
  private final EPacemaker pacemaker;

  private ESema2Pacemaker(String id, EPacemaker pacemaker) {
    this.id = id;
    this.pacemaker = pacemaker;
  }

  public String getId() {
    return id;
  }

  public EPacemaker getPacemaker() {
    return pacemaker;
  }

  /**
   * The comparison is case-sensitive, so "yes" returns Unknown, not Yes.
   */
  public static ESema2Pacemaker fromId(String id) {
    for (ESema2Pacemaker pacemaker : ESema2Pacemaker.values()) {
      if (pacemaker.getId().equals(id)) {
        return pacemaker;
      }
    }

    return Unknown;
  }

  public static ESema2Pacemaker fromPacemaker(EPacemaker pacemaker) {
    for (ESema2Pacemaker sema2Pacemaker : ESema2Pacemaker.values()) {
      if (sema2Pacemaker.getPacemaker() == pacemaker) {
        return sema2Pacemaker;
      }
    }

    return Unknown;
  }
}

/*
 * Links each lead group to its number of leads and finds the group for a given number.
 */
package ch.schiller.ecg;

/** Lead configurations grouped by their number of leads; report formats say which they support. */
public enum ELeadGroup {
    LeadGroup_NoLeads(0),
    LeadGroup_01(1),
    LeadGroup_09(9),
    LeadGroup_12(12),
    LeadGroup_15(15),
    LeadGroup_16(16);

    private final int numberOfLeads;

    ELeadGroup(int numberOfLeads) {
        this.numberOfLeads = numberOfLeads;
    }

    public int getNumberOfLeads() {
        return numberOfLeads;
    }

    /** The group with exactly this number of leads, or null if there is none (for example 10). */
    public static ELeadGroup fromNumberOfLeads(int numberOfLeads) {
        // Scans in declaration order, and each count appears once, so at most one group matches.
        // Callers must handle null, since a count such as 10 or a negative one has no group.
        for (ELeadGroup group : values()) {
            if (group.numberOfLeads == numberOfLeads) {
                return group;
            }
        }
        return null;
    }
}

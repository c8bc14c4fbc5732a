/*
 * Names the two limb lead orders, each with a fixed number.
 */
package ch.schiller.ecg;

/**
 * The order in which the limb leads are shown. STANDARD: I, II, III, aVR, aVL, aVF. CABRERA: aVL,
 * I, -aVR, II, aVF, III. The chest leads follow in both.
 */
public enum ELeadOrder {
    STANDARD(0),
    CABRERA(1);

    /**
     * Kept apart from the ordinal, so reordering the constants does not change the stored number.
     */
    private final int id;

    ELeadOrder(int id) {
        this.id = id;
    }

    /** The number that events and files store for this order. */
    public int getId() {
        return id;
    }
}

package ch.schiller.ecg.pdms.model;

/** Display units of a height. Heights are stored in tenths of a millimetre; the factor converts a unit to them. */
public enum EHeight {
    /**
     * Multiplying by the factor turns a height in the unit into the stored value, so 175 cm
     * becomes 17500.
     */
    cm(100), m(10000);

    private final int factor;

    EHeight(int factor) {
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }
}

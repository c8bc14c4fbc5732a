package ch.schiller.ecg.pdms.model;

/** Display units of a weight. Weights are stored in grams; the factor converts a unit to them. */
public enum EWeight {
    kg(1000);

    private final int factor;

    EWeight(int factor) {
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }
}

/*
 * Formulas divides stored weights by the kg factor, so 812000 is read as 81.2 kg.
 */
package ch.schiller.ecg.pdms.model;

/** Display units of a weight. Weights are stored in tenths of a gram (750000 is 75 kg); the factor converts a unit to them. */
public enum EWeight {
    kg(10000);

    private final int factor;

    EWeight(int factor) {
        this.factor = factor;
    }

    public int getFactor() {
        return factor;
    }
}

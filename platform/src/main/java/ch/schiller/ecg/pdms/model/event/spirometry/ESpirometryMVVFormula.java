/*
 * Estimates MVV by scaling FEV1 with the constant factor of the chosen formula.
 */
package ch.schiller.ecg.pdms.model.event.spirometry;

/** How the maximum voluntary ventilation is estimated when it is not measured. */
public enum ESpirometryMVVFormula {
    /** MVV = 35 x FEV1. */
    _35_TIMES_FEV1(35),
    /** MVV = 40 x FEV1. */
    _40_TIMES_FEV1(40);

    private final int factor;

    ESpirometryMVVFormula(int factor) {
        this.factor = factor;
    }

    /** The estimated MVV in l/min for an FEV1 in litres. */
    public double calculate(double fev1) {
        // For example an FEV1 of 3.2 l gives 112 l/min with the factor 35 and 128 l/min with 40.
        return factor * fev1;
    }
}

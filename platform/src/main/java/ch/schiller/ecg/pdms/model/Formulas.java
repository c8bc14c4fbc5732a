/*
 * Holds static clinical formulas on patient measurements; the private constructor keeps the class
 * from being instantiated.
 */
package ch.schiller.ecg.pdms.model;

/** Formulas on patient data. Heights are given in millimetres and weights in grams, as the model stores them. */
public final class Formulas {

    private Formulas() {
    }

    /**
     * The body surface area in square metres after Du Bois: 0.007184 x weight[kg]^0.425 x height[cm]^0.725. Null if
     * the height or the weight is missing or not positive.
     */
    public static Double calculateBSADubois(Integer heightMm, Integer weightG) {
        if (heightMm == null || weightG == null || heightMm <= 0 || weightG <= 0) {
            return null;
        }
        // Divides by the unit factors 100 and 10000, so a height of 17500 and a weight of 750000
        // become 175 cm and 75 kg, which gives about 1.90 square metres.
        double heightCm = heightMm / (double) EHeight.cm.getFactor();
        double weightKg = weightG / (double) EWeight.kg.getFactor();
        return 0.007184 * Math.pow(weightKg, 0.425) * Math.pow(heightCm, 0.725);
    }
}

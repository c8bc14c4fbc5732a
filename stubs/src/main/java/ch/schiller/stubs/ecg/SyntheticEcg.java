/*
 * Stand-in data: a synthetic 12-lead ECG for the amplifier stand-in's demo ECG and for tests. It
 * stands in for a recorded patient ECG.
 */
package ch.schiller.stubs.ecg;

/**
 * Builds a regular sinus rhythm from a heart vector: the P, Q, R, S and T waves are Gaussian pulses,
 * each with its own direction (x to the patient's left, y downwards, z to the front). Leads I and II
 * are its frontal projections, III and the augmented leads follow from them, and the chest leads
 * are projections in the transverse plane.
 */
public final class SyntheticEcg {

    /** Lead order of {@link #generate}. */
    public static final String[] LEADS = {"I", "II", "III", "aVR", "aVL", "aVF", "V1", "V2", "V3", "V4", "V5", "V6"};

    /** Wave: offset to the R peak in ms, width (sigma) in ms, heart vector x, y, z in µV. */
    private static final double[][] WAVES = {
            {-160, 22, 100, 130, 40},   // P
            {-28, 8, -90, -40, 220},    // Q
            {0, 10, 1000, 700, -450},   // R
            {26, 9, -250, -200, -550},  // S
            {230, 38, 260, 220, 120}};  // T

    /** Angles of V1 … V6 in the transverse plane, degrees from the patient's left towards the front. */
    private static final double[] CHEST_ANGLES = {120, 95, 80, 60, 30, 0};

    private SyntheticEcg() {
    }

    /**
     * @return samples in µV, [lead][sample], leads in the order of {@link #LEADS}; the first R peak
     *         lies 400 ms after the start and every further one 60000 / bpm ms later
     */
    public static int[][] generate(int samplingRate, double seconds, double bpm) {
        int count = (int) Math.round(samplingRate * seconds);
        double rr = 60000.0 / bpm;
        int[][] leads = new int[LEADS.length][count];
        for (int n = 0; n < count; n++) {
            double t = n * 1000.0 / samplingRate;
            double x = 0, y = 0, z = 0;
            // every beat whose waves reach this instant; the first R peak is at 400 ms
            for (double r = 400 - rr * Math.ceil(400 / rr); r < t + 500; r += rr) {
                for (double[] w : WAVES) {
                    double g = Math.exp(-0.5 * Math.pow((t - r - w[0]) / w[1], 2));
                    x += g * w[2];
                    y += g * w[3];
                    z += g * w[4];
                }
            }
            double i = x;
            double ii = 0.5 * x + 0.866 * y;
            double[] v = {i, ii, ii - i, -(i + ii) / 2, i - ii / 2, ii - i / 2, 0, 0, 0, 0, 0, 0};
            for (int c = 0; c < 6; c++) {
                double a = Math.toRadians(CHEST_ANGLES[c]);
                v[6 + c] = x * Math.cos(a) + z * Math.sin(a);
            }
            for (int lead = 0; lead < v.length; lead++) {
                leads[lead][n] = (int) Math.round(v[lead]);
            }
        }
        return leads;
    }
}

/*
 * Stand-in data: a synthetic ECG with the Frank leads X, Y and Z (and I, II) for the SA-ECG, to be
 * played by the amplifier stand-in and used by tests. It stands in for a patient's recorded ECG,
 * with or without late potentials.
 */
package ch.schiller.ecg.dataprocessor.saecg;

import ch.schiller.stubs.ecg.EcgCsv;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

/**
 * A regular sinus rhythm from a heart vector (x to the patient's left = X, y downwards = Y, z to the
 * front = Z) whose P, Q, R, S and T waves are Gaussian pulses. Late potentials are a 120 Hz burst of
 * {@value #LATE_POTENTIAL_UV} µV from 40 to 85 ms after the R peak. Noise is white, the same level in
 * every lead.
 */
public final class SyntheticXyzEcg {

    /** Lead order of {@link #generate}. */
    public static final String[] LEADS = {"I", "II", "X", "Y", "Z"};
    static final double LATE_POTENTIAL_UV = 20;

    /** Wave: offset to the R peak in ms, width (sigma) in ms, heart vector x, y, z in µV. */
    private static final double[][] WAVES = {
            {-160, 22, 100, 130, 40},  // P
            {-20, 5, -120, -60, 250},  // Q
            {0, 6, 1100, 700, -450},   // R
            {20, 6, -300, -250, -600}, // S
            {230, 38, 260, 220, 120}}; // T

    private SyntheticXyzEcg() {
    }

    /**
     * Writes a CSV for the amplifier stand-in: {@code FILE SECONDS BPM late|normal NOISE_UV}, for
     * example {@code xyz.csv 120 75 late 3}; 1000 Hz.
     */
    public static void main(String[] args) throws IOException {
        try (Writer out = Files.newBufferedWriter(Paths.get(args[0]))) {
            EcgCsv.write(out, 1000, LEADS, generate(1000, Double.parseDouble(args[1]), Double.parseDouble(args[2]),
                    "late".equals(args[3]), Double.parseDouble(args[4]), 1));
        }
    }

    /**
     * @return samples in µV, [lead][sample], leads in the order of {@link #LEADS}; the first R peak lies
     *         400 ms after the start and every further one 60000 / bpm ms later
     */
    public static int[][] generate(int samplingRate, double seconds, double bpm, boolean latePotentials,
                                   double noiseMicroVolt, long seed) {
        Random random = new Random(seed);
        int count = (int) Math.round(samplingRate * seconds);
        double rr = 60000.0 / bpm;
        int[][] leads = new int[LEADS.length][count];
        for (int n = 0; n < count; n++) {
            double t = n * 1000.0 / samplingRate;
            double[] v = new double[3];
            for (double r = 400 - rr * Math.ceil(400 / rr); r < t + 500; r += rr) {
                for (double[] w : WAVES) {
                    double g = Math.exp(-0.5 * Math.pow((t - r - w[0]) / w[1], 2));
                    for (int k = 0; k < 3; k++) {
                        v[k] += g * w[2 + k];
                    }
                }
                if (latePotentials && t - r >= 40 && t - r < 85) {
                    double burst = LATE_POTENTIAL_UV * Math.sin(2 * Math.PI * 120 * (t - r) / 1000);
                    v[0] += burst;
                    v[1] -= burst;
                    v[2] += burst;
                }
            }
            double[] lead = {v[0], 0.5 * v[0] + 0.866 * v[1], v[0], v[1], v[2]};
            for (int k = 0; k < lead.length; k++) {
                leads[k][n] = (int) Math.round(lead[k] + noiseMicroVolt * random.nextGaussian());
            }
        }
        return leads;
    }
}

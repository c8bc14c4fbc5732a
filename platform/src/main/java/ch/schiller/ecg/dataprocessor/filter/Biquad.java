/*
 * Builds second order filter sections from a cutoff and a sampling rate and normalises their
 * coefficients. apply runs a chain of sections over every signal of a sample list through one
 * reused double buffer. Each section filters the buffer in place, forwards and then backwards.
 * Each pass seeds its state from the first sample in its direction, so a constant signal leaves a
 * low-pass or notch unchanged and leaves a high-pass at zero. Values are rounded to integers only
 * once, after all stages have run.
 */
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;

/**
 * A second order IIR section (audio cookbook designs), run forwards and backwards so that the result
 * has no phase shift and twice the attenuation in dB. Before the first sample the signal is taken
 * to hold its first value, which avoids a start-up step.
 */
public final class Biquad {

    /**
     * A Q of 1/sqrt(2) gives the maximally flat Butterworth response used by lowPass and highPass.
     */
    private static final double BUTTERWORTH_Q = Math.sqrt(0.5);

    private final double b0;
    private final double b1;
    private final double b2;
    private final double a1;
    private final double a2;

    /**
     * Dividing every coefficient by a0 makes a0 equal to one, which is why pass never uses it.
     */
    private Biquad(double b0, double b1, double b2, double a0, double a1, double a2) {
        this.b0 = b0 / a0;
        this.b1 = b1 / a0;
        this.b2 = b2 / a0;
        this.a1 = a1 / a0;
        this.a2 = a2 / a0;
    }

    public static Biquad lowPass(double cutoff, double samplingRate) {
        double w = 2 * Math.PI * cutoff / samplingRate;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * BUTTERWORTH_Q);
        return new Biquad((1 - cos) / 2, 1 - cos, (1 - cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
    }

    public static Biquad highPass(double cutoff, double samplingRate) {
        double w = 2 * Math.PI * cutoff / samplingRate;
        double cos = Math.cos(w);
        double alpha = Math.sin(w) / (2 * BUTTERWORTH_Q);
        return new Biquad((1 + cos) / 2, -(1 + cos), (1 + cos) / 2, 1 + alpha, -2 * cos, 1 - alpha);
    }

    /** A notch at the centre frequency, the given width (hertz) wide at -3 dB. */
    public static Biquad notch(double centre, double width, double samplingRate) {
        double w = 2 * Math.PI * centre / samplingRate;
        double cos = Math.cos(w);
        // Turns the width in hertz into alpha. For example, centre 50 and width 2 at 500 Hz give
        // sin(0.628)·2/100 ≈ 0.0118.
        double alpha = Math.sin(w) * width / (2 * centre);
        return new Biquad(1, -2 * cos, 1, 1 + alpha, -2 * cos, 1 - alpha);
    }

    /** Filters the signal in place, forwards and then backwards. */
    public void filtfilt(double[] x) {
        pass(x, 1);
        pass(x, -1);
    }

    private void pass(double[] x, int direction) {
        if (x.length == 0) {
            return;
        }
        int first = direction > 0 ? 0 : x.length - 1;
        // This is the response to a constant input. The lowPass and notch coefficient sums are
        // both 2−2cos, so the gain is 1. For highPass the numerator sums to (1+cos)−(1+cos) = 0,
        // so the gain is 0.
        double gain = (b0 + b1 + b2) / (1 + a1 + a2);
        double start = x[first];
        // These are the transposed direct form II states for an input held at start forever. With
        // them the first output is already gain·start, so there is no step at the edge.
        double z2 = (b2 - a2 * gain) * start;
        double z1 = (b1 - a1 * gain) * start + z2;
        // The loop walks from first in the given direction and ends as soon as n leaves the array
        // at either end.
        for (int n = first; n >= 0 && n < x.length; n += direction) {
            double in = x[n];
            double out = b0 * in + z1;
            z1 = b1 * in - a1 * out + z2;
            z2 = b2 * in - a2 * out;
            x[n] = out;
        }
    }

    /**
     * Runs the stages zero-phase over every signal of the input and writes the rounded result,
     * with the input's states and markers, to the output.
     */
    public static void apply(ISampleList2D input, IMutableSampleList2D output, Biquad... stages) {
        int count = input.getSampleCount();
        double[] signal = new double[count];
        // Every signal runs through all stages in the shared buffer before it is copied out, so
        // later stages see unrounded values.
        for (int signalIdx = 0; signalIdx < input.getSignalCount(); signalIdx++) {
            for (int n = 0; n < count; n++) {
                signal[n] = input.getValue(n, signalIdx);
            }
            for (Biquad stage : stages) {
                stage.filtfilt(signal);
            }
            for (int n = 0; n < count; n++) {
                // Each value is rounded to the nearest integer. The state of each sample and
                // signal is copied over unchanged.
                output.set(n, signalIdx, (int) Math.round(signal[n]), input.getState(n, signalIdx));
            }
        }
        // Markers belong to a sample, not to a signal, so they are copied once after the signal
        // loop.
        for (int n = 0; n < count; n++) {
            output.setMarkerValue(n, input.getMarkerValue(n));
        }
    }
}

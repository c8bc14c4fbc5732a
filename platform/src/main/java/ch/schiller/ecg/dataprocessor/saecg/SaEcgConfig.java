/*
 * Holds fixed acquisition settings with getters only; each instance has the same values.
 */
package ch.schiller.ecg.dataprocessor.saecg;

/**
 * Settings handed to the SA-ECG library when a recording starts: the band the averaged beats are
 * filtered with, how closely a beat must match the template to be averaged, and when the recording
 * is complete (enough beats, or the noise of the average low enough).
 */
public final class SaEcgConfig {

    /**
     * The filtered average's band runs from 40 Hz to 250 Hz.
     */
    private final double highPassHz = 40;
    private final double lowPassHz = 250;
    private final double minCorrelation = 0.98;
    /**
     * Whichever target is reached first ends the recording: 250 beats or 1.0 µV of noise.
     */
    private int targetBeats = 250;
    private double targetNoiseMicroVolt = 1.0;

    public double getHighPassHz() {
        return highPassHz;
    }

    public double getLowPassHz() {
        return lowPassHz;
    }

    /** The least correlation with the template, over the QRS of the master lead, of a beat that is averaged. */
    public double getMinCorrelation() {
        return minCorrelation;
    }

    /** The recording is complete once this many beats are averaged. */
    public int getTargetBeats() {
        return targetBeats;
    }

    /** The recording is complete once the noise of the filtered average falls to this level (µV). */
    public double getTargetNoiseMicroVolt() {
        return targetNoiseMicroVolt;
    }
}

/*
 * Adds the steps of a syringe calibration to the library's flow-to-volume pipeline. Set the
 * reference volume, feed the pumps as flow, then read the pump count, the verdict and
 * per-direction volumes and factors, all as integers.
 */
package ch.schiller.ecg.dataprocessor.spdi;

/**
 * Calibration with a syringe of known volume: each pump (a full stroke in and out) is measured and
 * compared with the syringe volume. Volumes are in ml, flows in ml/s, relative volumes, gain
 * corrections and BTPS factors in thousandths (1000 = 1.0).
 */
public interface ISPDICalibration extends ISPDILibrary {

    /** The syringe volume in ml. */
    void setReferenceVolume(int volume);

    /** The pumps counted so far. */
    int getBreathCount();

    /** True if pumps were counted and both directions lie within the accepted deviation. */
    boolean isSuccess();

    /**
     * The mean of the absolute flow, in ml/s.
     */
    int getAverageAbsoluteFlow();

    int getAbsInspirationVolume();

    int getAbsExpirationVolume();

    int getRelInspirationVolume();

    int getRelExpirationVolume();

    /**
     * A correction of 1000 leaves the gain unchanged; 1020 would scale it by 1.020.
     */
    int getInspirationGainCorrection();

    int getExpirationGainCorrection();

    int getInspirationBTPSGainFactor();

    int getExpirationBTPSGainFactor();
}

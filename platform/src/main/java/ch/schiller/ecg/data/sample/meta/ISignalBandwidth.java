package ch.schiller.ecg.data.sample.meta;

import java.io.Serializable;

/** The frequency band that a recorded signal holds, after the acquisition filters. */
public interface ISignalBandwidth extends Serializable {

    /** The lower cut-off in hertz. */
    double getFilterLowFrequency();

    /** The upper cut-off in hertz. */
    double getFilterHighFrequency();
}

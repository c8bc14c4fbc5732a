/*
 * Contract for ECG amplifiers. start hands over the one ISampleDataListener that receives the
 * blocks, and stop ends streaming. setLeadConfiguration changes which leads the following blocks
 * carry.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;

/** An ECG amplifier: once started it streams wave, numeric and quality blocks to one sink. */
public interface IEcgAmplifier extends IDevice {

    EAmplifierType getAmplifierType();

    void start(ISampleDataListener sink);

    void stop();

    /** Streams the leads of the configuration from now on. */
    void setLeadConfiguration(ELeadConfiguration configuration);
}

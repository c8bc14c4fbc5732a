/*
 * A callback interface through which channel data blocks reach a consumer, each block paired with
 * the channel it came from.
 */
package ch.schiller.ecg.dataprocessor.destination;

import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;

/** Receives the data blocks of device channels, on the thread that delivers them. */
public interface ISampleDataListener {

    void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples);
}

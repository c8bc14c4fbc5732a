/*
 * Holds the immutable description of one channel, which a device passes with every block to an
 * ISampleDataListener. Only the data type and the signal meta data can be read back. toString
 * gives, for example, "Spirometer flow (WAVEDATA)".
 */
package ch.schiller.ecg.dataprocessor.spi;

import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.Objects;

/** Describes a data channel of a device: its name, the kind of data, the signals and the usual block size. */
public final class ChannelMetaData {

    private final String name;
    private final EDataType dataType;
    private final SignalMetaData2D signalMetaData;
    private final int blockSize;

    /**
     * Name and data type must not be null; a null throws NullPointerException naming the argument.
     * The signal meta data may be null.
     */
    public ChannelMetaData(String name, EDataType dataType, SignalMetaData2D signalMetaData, int blockSize) {
        this.name = Objects.requireNonNull(name, "name");
        this.dataType = Objects.requireNonNull(dataType, "dataType");
        this.signalMetaData = signalMetaData;
        this.blockSize = blockSize;
    }

    public EDataType getDataType() {
        return dataType;
    }

    public SignalMetaData2D getSignalMetaData() {
        return signalMetaData;
    }

    @Override
    public String toString() {
        return name + " (" + dataType + ")";
    }
}

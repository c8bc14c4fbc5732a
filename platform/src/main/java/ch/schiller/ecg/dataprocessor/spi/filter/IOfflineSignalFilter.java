package ch.schiller.ecg.dataprocessor.spi.filter;

import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/** A filter that processes a whole recording at once, built for the meta data of its input. */
public interface IOfflineSignalFilter {

    /** The meta data of the filtered samples. */
    SignalMetaData2D getOutputMetaData();

    /**
     * Filters every sample of the input into the output, which holds at least as many samples and
     * has {@link #getOutputMetaData()}. States and markers are copied.
     */
    void processOffline(ISampleList2D input, IMutableSampleList2D output);
}

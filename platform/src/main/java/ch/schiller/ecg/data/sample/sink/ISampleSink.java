package ch.schiller.ecg.data.sample.sink;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

/** Collects the samples of a recording as they arrive, until it is closed. */
public interface ISampleSink {

    /** The meta data that every pushed list must have. */
    SignalMetaData2D getMetaData();

    /**
     * Appends the samples.
     *
     * @throws IllegalArgumentException if their meta data differs
     * @throws IllegalStateException if the sink is closed
     */
    void pushData(ISampleList2D samples);

    /** Ends the collection and returns all samples pushed. */
    IImmutableSampleList2D close();

    /** Ends the collection and drops the samples. */
    void closeAndDiscard();
}

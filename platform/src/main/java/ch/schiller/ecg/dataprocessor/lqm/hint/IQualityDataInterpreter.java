package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.sample.ISampleList2D;

import java.util.List;

import javax.annotation.Nullable;

/** Turns one quality data block (see {@link ch.schiller.ecg.dataprocessor.lqm.ELqmSignal}) into hints. */
public interface IQualityDataInterpreter {

    /**
     * @param waveSamples the latest wave block; its signals are the leads shown
     * @param offsetSamples the latest electrode offset block, if any
     * @param quality the quality block's single sample
     * @return the hints, most severe first; empty when all is well
     */
    List<QualityHint> interpret(ISampleList2D waveSamples, @Nullable ISampleList2D offsetSamples, IMeasurementSet quality);
}

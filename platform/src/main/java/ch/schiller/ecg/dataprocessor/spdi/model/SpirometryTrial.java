/*
 * Holds one spirometry trial as three parts, without copying them. Immutability therefore rests on
 * the IImmutable types passed in. Serializing a trial also serializes the three fields, so their
 * runtime classes must be Serializable.
 */
package ch.schiller.ecg.dataprocessor.spdi.model;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * One trial of a manoeuvre: the flow as the device sent it (null for a trial read back from a
 * stored recording), the flow of the manoeuvre as the library cut it out (a single flow signal of
 * the manoeuvre, e.g. SPIRO_FVC_FLOW) and the values measured on it.
 */
public final class SpirometryTrial implements Serializable {
    /**
     * A fixed id keeps stored trials readable as long as the serialized form stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final IImmutableSampleList2D inputSampleList;
    private final IImmutableSampleList2D outputSampleList;
    private final IImmutableMeasurementSet measurements;

    public SpirometryTrial(@Nullable IImmutableSampleList2D inputSampleList, IImmutableSampleList2D outputSampleList,
            IImmutableMeasurementSet measurements) {
        // Only the input list is marked nullable; the constructor checks none of the arguments.
        this.inputSampleList = inputSampleList;
        this.outputSampleList = outputSampleList;
        this.measurements = measurements;
    }

    @Nullable
    public IImmutableSampleList2D getInputSampleList() {
        return inputSampleList;
    }

    public IImmutableSampleList2D getOutputSampleList() {
        // A single flow signal of the manoeuvre, as cut out by the library.
        return outputSampleList;
    }

    public IImmutableMeasurementSet getMeasurements() {
        return measurements;
    }
}

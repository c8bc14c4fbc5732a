package ch.schiller.recording.recg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.vcg.VcgTransform;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * This util is a helper class to calculate/extract the XYZ derived signals
 */
public final class VectorUtils {

    /**
     * Index for retrieving the X signal data from the retrieved data.
     */
    public static final int SIGNAL_X_INDEX = 0;
    /**
     * Index for retrieving the Y signal data from the retrieved data.
     */
    public static final int SIGNAL_Y_INDEX = 1;
    /**
     * Index for retrieving the Z signal data from the retrieved data.
     */
    public static final int SIGNAL_Z_INDEX = 2;

    /**
     * Private constructor. This is a utility class with static methods only.
     */
    private VectorUtils(){
    };

    /**
     * Calculates the derived signals xyz if necessary. The following data sources are tried in the given order:
     * <ol>
     * <li>The XYZ signals which are already present in the given data set</li>
     * <li>The leads required by {@link VcgTransform}, i.e. all signals in {@link #getRequiredSignalsForTransformation()}</li>
     * </ol>
     *
     * @param sampleBase input sample base of which to calculate the derived signals
     * @return sample base with Xyz data
     * @throws IllegalStateException if neither XYZ signals nor the signals required for the transformation are present
     */
    public static IImmutableSampleList2D calculateDerivedSignals(final IImmutableSampleList2D sampleBase) {
        // The lead configuration is derived from the signal ids alone; a non-empty list means X, Y
        // and Z are already recorded and no transform is needed.
        final List<ISignal> correspondingXyzSignals = ELeadConfiguration.fromSignals(sampleBase.getMetaData().getSignalIds()).getCorrespondingXyzSignals();
        if (!correspondingXyzSignals.isEmpty()) {
            // Relies on the list holding exactly the X, Y and Z signals in that order, matching
            // SIGNAL_X_INDEX, SIGNAL_Y_INDEX and SIGNAL_Z_INDEX.
            return extractSignalData(sampleBase, correspondingXyzSignals.get(0), correspondingXyzSignals.get(1), correspondingXyzSignals.get(2));
        }

        // Checked before VcgTransform is built, so a data set lacking any required lead fails here
        // with one clear message.
        if (!sampleBase.getMetaData().getSignalIds().containsAll(getRequiredSignalsForTransformation())) {
            throw new IllegalStateException("Derived signal calculation not possible: Signals V6, II, III and V2 are mandatory");
        }
        
        // Reached only when XYZ is not recorded but every lead in REQUIRED_SIGNALS is present.
        final VcgTransform transform = new VcgTransform(sampleBase);
        return transform.calcArvedson();
    }

    /**
     * Returns the set of signals which are necessary to apply the Arvedson transformation.
     * @return required signals for Arvedson
     */
    public static Set<ISignal> getRequiredSignalsForTransformation() {
        return VcgTransform.REQUIRED_SIGNALS;
    }

    /**
     * Extracts the data for the given signals from the given sample base.
     *
     * @param sampleBase source of signal data
     * @param xSignal expected X signal
     * @param ySignal expected Y signal
     * @param zSignal expected Z signal
     *
     * @return sample base with X, Y, Z signals only
     */
    private static IImmutableSampleList2D extractSignalData(final IImmutableSampleList2D sampleBase, final ISignal xSignal, final ISignal ySignal, final ISignal zSignal) {
        // Source column indices are looked up once; the loop below reads columns by index.
        final int xSignalIdx = sampleBase.getMetaData().getSignalIdx(xSignal);
        final int ySignalIdx = sampleBase.getMetaData().getSignalIdx(ySignal);
        final int zSignalIdx = sampleBase.getMetaData().getSignalIdx(zSignal);

        // The result is sized to the full source sample count and holds only three columns, in X,
        // Y, Z order.
        final MutableSampleArray2D extractedSamples = MutableSampleArray2D.createFilledArray(createMetaDataForSignals(sampleBase.getMetaData(), Arrays.asList(xSignal, ySignal, zSignal)), sampleBase.getSampleCount());

        for (int sampleIdx = 0; sampleIdx < sampleBase.getSampleCount(); sampleIdx++) {
            extractedSamples.set(sampleIdx, SIGNAL_X_INDEX, sampleBase.getValue(sampleIdx, xSignalIdx), sampleBase.getState(sampleIdx, xSignalIdx));
            extractedSamples.set(sampleIdx, SIGNAL_Y_INDEX, sampleBase.getValue(sampleIdx, ySignalIdx), sampleBase.getState(sampleIdx, ySignalIdx));
            extractedSamples.set(sampleIdx, SIGNAL_Z_INDEX, sampleBase.getValue(sampleIdx, zSignalIdx), sampleBase.getState(sampleIdx, zSignalIdx));
            // Markers are copied per sample so event positions stay aligned with the extracted
            // waveforms.
            extractedSamples.setMarkerValue(sampleIdx, sampleBase.getMarkerValue(sampleIdx));
        }

        // Callers get a read-only copy, so the mutable working array never leaves this method.
        return extractedSamples.cloneReadOnly();
    }

    /**
     * Creates the new meta data object for the extracted source data. All values but channel/signal information from the original meta data remain the same.
     *
     * @param baseMetaData source for resolution/sampling frequency/etc. to copy
     * @param signals new signals to describe
     *
     * @return new object describing the new data set
     */
    private static SignalMetaData2D createMetaDataForSignals(final SignalMetaData2D baseMetaData, final List<ISignal> signals) {
        // Bandwidth, filter, resolution and sampling frequency are carried over unchanged, so
        // values copied from the source keep their meaning under the new signal list.
        return new SignalMetaData2D(
                baseMetaData.getSignalBandwidth(),
                baseMetaData.getPowerlineFilter(),
                baseMetaData.getResolution(),
                baseMetaData.getSamplingFrequency(),
                signals,
                baseMetaData.lookupAdditionalInfo(Object.class));
    }
}

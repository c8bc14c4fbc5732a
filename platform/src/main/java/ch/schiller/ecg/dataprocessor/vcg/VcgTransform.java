/*
 * Builds a three-lead sample list from four input leads, one sample at a time. The constructor
 * keeps the input, and calcArvedson checks that the needed leads are present. It then copies the
 * input's meta data with the new signal list, fills each sample's value, state and marker, and
 * wraps the filled array.
 */
package ch.schiller.ecg.dataprocessor.vcg;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.List;
import java.util.Set;

/**
 * Derives the orthogonal leads X, Y and Z from the standard 12 leads with Arvedson's quasi-orthogonal
 * transform: X = V6, Y = aVF = (II + III) / 2, Z = −V2 / 2.
 */
public final class VcgTransform {

    /**
     * Public so callers can test an input's signal IDs against it before calling calcArvedson,
     * which throws otherwise.
     */
    public static final Set<ISignal> REQUIRED_SIGNALS = Set.of(EECGSignal.ECG_V6, EECGSignal.ECG_II, EECGSignal.ECG_III,
            EECGSignal.ECG_V2);

    private final IImmutableSampleList2D samples;

    public VcgTransform(IImmutableSampleList2D samples) {
        this.samples = samples;
    }

    /**
     * @return X, Y and Z (the signals ECG_X_STD_ECG, ECG_Y_STD_ECG, ECG_Z_STD_ECG) at the input's
     *         resolution and rate, with its markers; a sample is invalid where a lead it uses is
     * @throws IllegalStateException if a required lead is missing
     */
    public IImmutableSampleList2D calcArvedson() {
        SignalMetaData2D meta = samples.getMetaData();
        // Checked first so that every index read below names a lead that is present.
        if (!meta.getSignalIds().containsAll(REQUIRED_SIGNALS)) {
            throw new IllegalStateException("Arvedson transform needs V6, II, III and V2");
        }
        int v6 = meta.getSignalIdx(EECGSignal.ECG_V6);
        int ii = meta.getSignalIdx(EECGSignal.ECG_II);
        int iii = meta.getSignalIdx(EECGSignal.ECG_III);
        int v2 = meta.getSignalIdx(EECGSignal.ECG_V2);
        // The array has one row per input sample; for zero samples the loop never runs and an
        // empty list with the copied meta data comes back.
        MutableSampleArray2D xyz = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(meta.getSignalBandwidth(),
                meta.getPowerlineFilter(), meta.getResolution(), meta.getSamplingFrequency(),
                List.of(EECGSignal.ECG_X_STD_ECG, EECGSignal.ECG_Y_STD_ECG, EECGSignal.ECG_Z_STD_ECG),
                meta.lookupAdditionalInfo(Object.class)), samples.getSampleCount());
        for (int n = 0; n < samples.getSampleCount(); n++) {
            xyz.set(n, 0, samples.getValue(n, v6), samples.getState(n, v6));
            // The sum is halved as a float and rounded half up by Math.round, e.g. II 101 and III
            // 100 give 100.5 and so 101; OR-ing both states sets in Y every state bit set in
            // either lead.
            xyz.set(n, 1, Math.round((samples.getValue(n, ii) + samples.getValue(n, iii)) / 2f),
                    (byte) (samples.getState(n, ii) | samples.getState(n, iii)));
            // Math.round rounds halves toward positive infinity, so V2 101 gives −50.5 and so −50,
            // while V2 −101 gives 50.5 and so 51.
            xyz.set(n, 2, Math.round(-samples.getValue(n, v2) / 2f), samples.getState(n, v2));
            xyz.setMarkerValue(n, samples.getMarkerValue(n));
        }
        return ImmutableSampleList2D.createWithoutClone(xyz);
    }
}

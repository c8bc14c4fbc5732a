/*
 * Helpers for trend data. They find one signal's samples among several two-dimensional sample
 * lists and list the signals plotted in each ETrendGroup. They also derive an EtCO2 trend as a
 * percentage of the end-tidal CO2 value in mmHg over the measured CO2 pressure.
 * createEtCO2SampleList calls getEtCO2Value for each sample, and getCO2PressValue substitutes a
 * standard pressure when no usable pressure sample exists.
 */
package ch.schiller.recording.rescue.analyze;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalMetaData;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

public final class TrendUtils {

    /**
     * Divisor used instead of a measured CO2 pressure whenever that sample is missing, out of
     * range or invalid.
     */
    private static final int STANDARD_ATMOSPHERIC_PRESSURE_AT_SEA_LEVEL = 760;

    private TrendUtils() {

    }

    @Nullable
    public static ISampleList getSampleList(List<IImmutableSampleList2D> sampleLists, ISignal signal) {
        for (IImmutableSampleList2D sampleList : sampleLists) {
            if (sampleList.getMetaData().containsSignal(signal)) {
                return sampleList.getSampleList(signal);
            }
        }
        return null;
    }

    public static List<ISignal> getSignals(ETrendGroup group) {
        // Each case returns a fixed-size list from Arrays.asList, so callers cannot add or remove
        // signals.
        switch (group) {
            case _0_200:
                return Arrays.asList(ENumericSignal.HR,
                        ENumericSignal.PP_1,
                        ENumericSignal.P1S,
                        ENumericSignal.P1M,
                        ENumericSignal.P1D,
                        ENumericSignal.P2S,
                        ENumericSignal.P2M,
                        ENumericSignal.P2D);
            case _85_100:
                return Arrays.asList(ENumericSignal.SPO2_1);
            case _0_15:
                return Arrays.asList(ENumericSignal.SPO2_CO,
                        ENumericSignal.SPO2_MET,
                        ENumericSignal.EtCO2);
            case _0_30:
                return Arrays.asList(ENumericSignal.RR_C);
            case _32_42:
                return Arrays.asList(ENumericSignal.T1,
                        ENumericSignal.T2);
            case _0_100:
                return Arrays.asList(ENumericSignal.SPO2_HB,
                        ENumericSignal.SPO2_PVI,
                        ENumericSignal.SPO2_PI);
            default:
                // Reached only if a group constant exists without a matching case.
                throw new IllegalStateException("Unknown trend group: " + group);
        }
    }

    @Nullable
    public static IImmutableSampleList2D createEtCO2SampleList(List<IImmutableSampleList2D> sampleLists) {
        ISampleList co2eSamples = getSampleList(sampleLists, ENumericSignal.CO2_E_MMHG);
        // Without end-tidal samples there is nothing to derive; a missing pressure list is handled
        // per sample instead.
        if (co2eSamples == null)
            return null;
        SignalMetaData baseMetaData = co2eSamples.getSignalMetaData();
        ISampleList co2PressSamples = getSampleList(sampleLists, ENumericSignal.CO2_PRESS);

        // Bandwidth, powerline filter and sampling frequency are copied from the end-tidal signal
        // so the derived trend lines up with it; the single channel is EtCO2 at milli resolution.
        SignalMetaData2D metaData = new SignalMetaData2D(baseMetaData.getSignalBandwidth(),
                baseMetaData.getPowerlineFilter(), Resolution.ONE_MILLI, baseMetaData.getSamplingFrequency(),
                Arrays.asList(ENumericSignal.EtCO2));
        // The output has as many samples as the end-tidal list; the pressure list may be shorter,
        // and getCO2PressValue covers indices beyond its end.
        MutableSampleArray2D sampleList = MutableSampleArray2D.createFilledArray(metaData, co2eSamples.getSampleCount());
        int signalIdx = metaData.getSignalIdx(ENumericSignal.EtCO2);
        for (int sampleIdx = 0; sampleIdx < co2eSamples.getSampleCount(); sampleIdx++) {
            double calcValue = getEtCO2Value(co2eSamples, co2PressSamples, sampleIdx);
            // The value is non-finite when the end-tidal sample is invalid (NaN) or the pressure
            // is zero. Example: 38 mmHg at a pressure of 760 gives 38 * 100 / 760 = 5.0, which is
            // converted from unit to milli resolution to match the metadata.
            if (Double.isFinite(calcValue)) {
                int value = (int) Resolution.ONE.convertDoubleToResolution(calcValue, Resolution.ONE_MILLI);
                sampleList.set(sampleIdx, signalIdx, value, (byte)0);
            } else {
                // Unusable samples are written as -1 with flag byte 1, while finite values get
                // flag 0.
                sampleList.set(sampleIdx, signalIdx, -1, (byte)1);
            }
        }
        // The mutable working array is returned only as a read-only clone.
        return sampleList.cloneReadOnly();
    }


    /**
     * sampleIdx must lie within co2eSamples; only the pressure index is range-checked. Both values
     * are first converted to unit resolution, so the result is a plain percentage, or NaN for an
     * invalid end-tidal sample.
     */
    public static double getEtCO2Value(ISampleList co2eSamples, ISampleList co2PressSamples, int sampleIdx) {
        double co2eValue;
        if (co2eSamples.isSampleValid(sampleIdx)) {
            co2eValue = co2eSamples.getSignalMetaData().getResolution().convertDoubleToResolution(
                    co2eSamples.getValue(sampleIdx), Resolution.ONE);
        } else {
            co2eValue = Double.NaN;
        }
        double co2PressValue = getCO2PressValue(co2PressSamples, sampleIdx);
        return co2eValue * 100 / co2PressValue;
    }

    private static double getCO2PressValue(@Nullable ISampleList signalList, int sampleIdx) {
        // Any one of these four conditions falls back to the constant. A valid pressure of zero is
        // still returned as is.
        if (signalList == null || sampleIdx < 0 || sampleIdx >= signalList.getSampleCount() ||
                !signalList.isSampleValid(sampleIdx)) {
            return STANDARD_ATMOSPHERIC_PRESSURE_AT_SEA_LEVEL;
        }
        return signalList.getSignalMetaData().getResolution().convertDoubleToResolution(
                signalList.getValue(sampleIdx), Resolution.ONE);
    }
}

/*
 * Builds a fixed chain of biquad notches at the chosen mains frequency and, when it fits below
 * Nyquist, at twice that frequency, then runs whole sample lists through it. The constructor does
 * all the work: it derives the output meta data, checks the mains frequency against the sampling
 * rate and chooses zero, one or two notches. processOffline only hands the list and that array to
 * Biquad.apply.
 */
package ch.schiller.ecg.dataprocessor.filter.powerline;

import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.Biquad;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;

/**
 * Removes mains interference: a zero-phase notch, {@value #NOTCH_WIDTH} Hz wide, at the mains
 * frequency and, where the sampling rate allows, at its second harmonic. The output meta data
 * names the filter.
 */
public final class OfflineAdaptivePowerlineFilter implements IOfflineSignalFilter {

    /** Width of each notch at -3 dB, in hertz. */
    public static final double NOTCH_WIDTH = 3;

    private final SignalMetaData2D outputMetaData;
    private final Biquad[] notches;

    public OfflineAdaptivePowerlineFilter(SignalMetaData2D inputMetaData, EPowerlineFilter powerlineFilter) {
        // The output meta data copies every input property except the powerline filter, which is
        // replaced by the one applied here.
        this.outputMetaData = new SignalMetaData2D(inputMetaData.getSignalBandwidth(), powerlineFilter,
                inputMetaData.getResolution(), inputMetaData.getSamplingFrequency(), inputMetaData.getSignalIds(),
                inputMetaData.lookupAdditionalInfo(Object.class));
        double rate = inputMetaData.getSamplingFrequency().getHertz();
        double mains = powerlineFilter.getFrequency();
        // The fundamental must lie below Nyquist; for example, 50 Hz at 100 Hz sampling throws
        // because 50 >= 50.
        if (mains >= rate / 2) {
            throw new IllegalArgumentException("Sampling rate " + rate + " Hz too low for a " + mains + " Hz filter");
        }
        // A mains frequency of 0 gets an empty notch array.
        if (mains == 0) {
            notches = new Biquad[0];
        } else if (2 * mains >= rate / 2) {
            // The harmonic would reach Nyquist, so only the fundamental is notched; for example,
            // 60 Hz at 200 Hz sampling gives 120 >= 100.
            notches = new Biquad[] {Biquad.notch(mains, NOTCH_WIDTH, rate)};
        } else {
            // Both notches fit; for example, 50 Hz at 500 Hz sampling gives a 100 Hz harmonic,
            // which is below 250.
            notches = new Biquad[] {Biquad.notch(mains, NOTCH_WIDTH, rate), Biquad.notch(2 * mains, NOTCH_WIDTH, rate)};
        }
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return outputMetaData;
    }

    @Override
    public void processOffline(ISampleList2D input, IMutableSampleList2D output) {
        Biquad.apply(input, output, notches);
    }
}

/*
 * The constructor picks a whole upsampling factor and builds the inner filter for the raised rate.
 * For example, 200 Hz gives ceil(2.5) = 3, so the filter works at 600 Hz. 250 Hz gives 2, and 1000
 * Hz gives max(1, 1) = 1. processOffline interpolates into a working array, runs the filter into a
 * second array, and takes every factor-th value back out. States and markers always come from the
 * input at its own rate. The output meta data is the filter's, reset to the input rate.
 */
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;

import java.util.function.Function;

/**
 * Runs a filter at {@value #WORKING_RATE} Hz or more: input at a lower rate is upsampled by a whole
 * factor (linear interpolation), filtered, and taken back to its own rate. Input at
 * {@value #WORKING_RATE} Hz or more goes straight through the filter.
 */
public final class UpDownSamplingWrapperOfflineFilter implements IOfflineSignalFilter {

    public static final double WORKING_RATE = 500;

    private final int factor;
    private final IOfflineSignalFilter filter;
    private final SignalMetaData2D outputMetaData;

    public UpDownSamplingWrapperOfflineFilter(SignalMetaData2D inputMetaData,
            Function<SignalMetaData2D, IOfflineSignalFilter> filterFactory) {
        double rate = inputMetaData.getSamplingFrequency().getHertz();
        // Rounding up keeps the working rate at 500 Hz or above. max guards rates above 500, where
        // the ceiling would be 1 anyway.
        this.factor = (int) Math.max(1, Math.ceil(WORKING_RATE / rate));
        SignalMetaData2D working = factor == 1 ? inputMetaData : withRate(inputMetaData, SamplingFrequency.of(rate * factor));
        this.filter = filterFactory.apply(working);
        // The output keeps whatever the inner filter changes, such as its powerline setting, but
        // reports the input's own rate.
        this.outputMetaData = withRate(filter.getOutputMetaData(), inputMetaData.getSamplingFrequency());
    }

    private static SignalMetaData2D withRate(SignalMetaData2D meta, SamplingFrequency rate) {
        return new SignalMetaData2D(meta.getSignalBandwidth(), meta.getPowerlineFilter(), meta.getResolution(), rate,
                meta.getSignalIds(), meta.lookupAdditionalInfo(Object.class));
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return outputMetaData;
    }

    @Override
    public void processOffline(ISampleList2D input, IMutableSampleList2D output) {
        if (factor == 1) {
            filter.processOffline(input, output);
            return;
        }
        int count = input.getSampleCount();
        // The last upsampled sample falls exactly on the last input sample. For example, 4 samples
        // with factor 3 give 3·3+1 = 10.
        int upCount = count == 0 ? 0 : (count - 1) * factor + 1;
        MutableSampleArray2D up = MutableSampleArray2D.createFilledArray(withRate(input.getMetaData(),
                SamplingFrequency.of(input.getMetaData().getSamplingFrequency().getHertz() * factor)), upCount);
        for (int m = 0; m < upCount; m++) {
            int n = m / factor;
            // For example, with factor 3, m = 4 maps to n = 1 and frac = 1/3, so the value is
            // x1·2/3 + x2·1/3.
            double frac = (m % factor) / (double) factor;
            for (int s = 0; s < input.getSignalCount(); s++) {
                // When frac is zero the next value has no weight, and skipping it avoids reading
                // past the end at the last sample.
                double next = frac == 0 ? 0 : input.getValue(n + 1, s);
                up.set(m, s, (int) Math.round(input.getValue(n, s) * (1 - frac) + next * frac), input.getState(n, s));
            }
        }
        MutableSampleArray2D filtered = MutableSampleArray2D.createFilledArray(filter.getOutputMetaData(), upCount);
        filter.processOffline(up, filtered);
        for (int n = 0; n < count; n++) {
            for (int s = 0; s < input.getSignalCount(); s++) {
                // Takes the filtered value at each original sample position. There is no averaging
                // over the skipped values.
                output.set(n, s, filtered.getValue(n * factor, s), input.getState(n, s));
            }
            output.setMarkerValue(n, input.getMarkerValue(n));
        }
    }
}

/*
 * Returns raw itself when both filters are off. Each filter that runs yields a new immutable list,
 * and the next one filters that list. The powerline filter runs through the up/down sampling
 * wrapper so it works at 500 Hz or more. The display filter is a single Biquad section that goes
 * through Biquad.apply. The recording type and device model are accepted but not read. An OFF
 * powerline choice or an OFF display filter skips that step.
 */
package ch.schiller.ecg.dataprocessor.filter.combined;

import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.ISignalBandwidth;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.Biquad;
import ch.schiller.ecg.dataprocessor.filter.UpDownSamplingWrapperOfflineFilter;
import ch.schiller.ecg.dataprocessor.filter.powerline.OfflineAdaptivePowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * The filters a user applies to a recording for display and print: first the powerline filter
 * (unless the recording already has one), then the display filter. A display filter is a
 * zero-phase 2nd order Butterworth filter at the frequency its name gives (for example 40 Hz in a
 * name ending 40HZ, 0.5 Hz in one ending 0_5HZ): a high-pass when the name says HP or HIGH, a
 * low-pass otherwise. The result's meta data carries the new bandwidth and powerline filter.
 */
public final class CombinedApplicationFilter {

    /**
     * Captures the digits and an optional underscore fraction before HZ. For example, a name
     * ending 0_5HZ yields 0_5, which is later parsed as 0.5.
     */
    private static final Pattern FREQUENCY = Pattern.compile("(\\d+(?:_\\d+)?)\\s*HZ");

    /**
     * @param recordingType the kind of recording; every kind gets the same filters
     * @param deviceModel the recording device; every device gets the same filters
     */
    public IImmutableSampleList2D process(IImmutableSampleList2D raw, @Nullable ERecordingType recordingType,
            @Nullable String deviceModel, EPowerlineFilter powerlineFilter, EApplicableFilter displayFilter) {
        IImmutableSampleList2D result = raw;
        // Runs only when a powerline filter is chosen and the raw data has none yet, so data that
        // already carries one is not filtered twice.
        if (powerlineFilter != EPowerlineFilter.OFF && raw.getMetaData().getPowerlineFilter() == EPowerlineFilter.OFF) {
            result = run(result, new UpDownSamplingWrapperOfflineFilter(result.getMetaData(),
                    meta -> new OfflineAdaptivePowerlineFilter(meta, powerlineFilter)));
        }
        if (displayFilter != EApplicableFilter.OFF) {
            result = applyDisplayFilter(result, displayFilter);
        }
        return result;
    }

    private static IImmutableSampleList2D run(IImmutableSampleList2D input, IOfflineSignalFilter filter) {
        // The output is sized to the input's sample count and built with the filter's meta data.
        // It is wrapped without a copy because nothing else keeps a reference to it.
        MutableSampleArray2D output = MutableSampleArray2D.createFilledArray(filter.getOutputMetaData(), input.getSampleCount());
        filter.processOffline(input, output);
        return ImmutableSampleList2D.createWithoutClone(output);
    }

    private static IImmutableSampleList2D applyDisplayFilter(IImmutableSampleList2D input, EApplicableFilter displayFilter) {
        // ROOT makes the upper-casing independent of the default locale.
        String name = displayFilter.name().toUpperCase(Locale.ROOT);
        Matcher matcher = FREQUENCY.matcher(name);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Display filter without a frequency: " + displayFilter);
        }
        double frequency = Double.parseDouble(matcher.group(1).replace('_', '.'));
        // Any name that contains HP or HIGH, anywhere, selects a high-pass. Every other name
        // selects a low-pass.
        boolean highPass = name.contains("HP") || name.contains("HIGH");
        SignalMetaData2D meta = input.getMetaData();
        double rate = meta.getSamplingFrequency().getHertz();
        // A low-pass at or above half the rate returns the input unchanged. For example, 150 Hz on
        // 250 Hz data is at or above 125 Hz.
        if (!highPass && frequency >= rate / 2) {
            return input;
        }
        ISignalBandwidth band = meta.getSignalBandwidth();
        // The band only ever narrows. For example, a band of 0.05–150 Hz with a 40 Hz low-pass
        // becomes 0.05–40 Hz, and with a 0.5 Hz high-pass it becomes 0.5–150 Hz.
        ISignalBandwidth filteredBand = highPass
                ? SignalBandwidthFactory.create(Math.max(band.getFilterLowFrequency(), frequency), band.getFilterHighFrequency())
                : SignalBandwidthFactory.create(band.getFilterLowFrequency(), Math.min(band.getFilterHighFrequency(), frequency));
        SignalMetaData2D outputMeta = new SignalMetaData2D(filteredBand, meta.getPowerlineFilter(), meta.getResolution(),
                meta.getSamplingFrequency(), meta.getSignalIds(), meta.lookupAdditionalInfo(Object.class));
        MutableSampleArray2D output = MutableSampleArray2D.createFilledArray(outputMeta, input.getSampleCount());
        Biquad.apply(input, output, highPass ? Biquad.highPass(frequency, rate) : Biquad.lowPass(frequency, rate));
        return ImmutableSampleList2D.createWithoutClone(output);
    }
}

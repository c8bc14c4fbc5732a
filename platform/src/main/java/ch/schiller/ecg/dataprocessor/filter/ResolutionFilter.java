/*
 * Rescales every sample value from the input's resolution to a target resolution and keeps
 * everything else. The output meta data copies the input's bandwidth, powerline filter, rate,
 * signal ids and additional info, with only the resolution replaced. processOffline writes one
 * output value per input value and copies each state and marker at the same index.
 */
package ch.schiller.ecg.dataprocessor.filter;

import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;

/** Converts the samples to another resolution, e.g. 5 µV steps to 1 µV steps, rounding half away from zero. */
public final class ResolutionFilter implements IOfflineSignalFilter {

    private final Resolution inputResolution;
    private final SignalMetaData2D outputMetaData;

    public ResolutionFilter(SignalMetaData2D inputMetaData, Resolution target) {
        this.inputResolution = inputMetaData.getResolution();
        this.outputMetaData = new SignalMetaData2D(inputMetaData.getSignalBandwidth(), inputMetaData.getPowerlineFilter(),
                target, inputMetaData.getSamplingFrequency(), inputMetaData.getSignalIds(),
                inputMetaData.lookupAdditionalInfo(Object.class));
    }

    @Override
    public SignalMetaData2D getOutputMetaData() {
        return outputMetaData;
    }

    @Override
    public void processOffline(ISampleList2D input, IMutableSampleList2D output) {
        Resolution target = outputMetaData.getResolution();
        for (int n = 0; n < input.getSampleCount(); n++) {
            for (int signalIdx = 0; signalIdx < input.getSignalCount(); signalIdx++) {
                // The conversion uses the resolution captured from the constructor's meta data,
                // not the list's own, so the input list must already be in that resolution.
                output.set(n, signalIdx, inputResolution.convertIntToResolution(input.getValue(n, signalIdx), target),
                        input.getState(n, signalIdx));
            }
            output.setMarkerValue(n, input.getMarkerValue(n));
        }
    }
}

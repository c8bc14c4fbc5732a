/*
 * Keeps immutable copies of the signal list and the additional info list, next to the four
 * properties that every column shares. Column lookups are list index operations. Per-column meta
 * data and derived meta data are built as new objects on demand, with getSignalMetaData and
 * deriveAdditionalInfo. Equality covers every part, including signal order and info order. That is
 * why the 2D lists compare meta data by value when they match columns.
 */
package ch.schiller.ecg.data.sample.meta;

import ch.schiller.ecg.data.ISignal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Describes the columns of a 2D sample list: the signals in column order and what all of them
 * share (bandwidth, powerline filter, resolution, sampling frequency), plus additional info
 * objects such as {@link ESmoothingFilter#SMOOTHING_FILTER}. Immutable; equal when all parts are.
 */
public final class SignalMetaData2D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ISignalBandwidth signalBandwidth;
    private final EPowerlineFilter powerlineFilter;
    private final Resolution resolution;
    private final SamplingFrequency samplingFrequency;
    private final List<ISignal> signals;
    private final List<Object> additionalInfo;

    public SignalMetaData2D(ISignalBandwidth signalBandwidth, EPowerlineFilter powerlineFilter, Resolution resolution,
                            SamplingFrequency samplingFrequency, List<? extends ISignal> signals) {
        // Starts with no additional info.
        this(signalBandwidth, powerlineFilter, resolution, samplingFrequency, signals, Collections.emptyList());
    }

    public SignalMetaData2D(ISignalBandwidth signalBandwidth, EPowerlineFilter powerlineFilter, Resolution resolution,
                            SamplingFrequency samplingFrequency, List<? extends ISignal> signals,
                            Collection<?> additionalInfo) {
        this.signalBandwidth = Objects.requireNonNull(signalBandwidth, "signalBandwidth");
        this.powerlineFilter = Objects.requireNonNull(powerlineFilter, "powerlineFilter");
        this.resolution = Objects.requireNonNull(resolution, "resolution");
        this.samplingFrequency = Objects.requireNonNull(samplingFrequency, "samplingFrequency");
        // Both lists are copied into unmodifiable lists, so later changes to the caller's
        // collections do not show here. A null list throws from the ArrayList constructor.
        this.signals = Collections.unmodifiableList(new ArrayList<>(signals));
        this.additionalInfo = Collections.unmodifiableList(new ArrayList<>(additionalInfo));
    }

    public ISignalBandwidth getSignalBandwidth() {
        return signalBandwidth;
    }

    public EPowerlineFilter getPowerlineFilter() {
        return powerlineFilter;
    }

    public Resolution getResolution() {
        return resolution;
    }

    public SamplingFrequency getSamplingFrequency() {
        return samplingFrequency;
    }

    /** The signals in column order. */
    public List<ISignal> getSignalIds() {
        return signals;
    }

    public int getSignalCount() {
        return signals.size();
    }

    public ISignal getSignal(int signalIdx) {
        return signals.get(signalIdx);
    }

    /** The column of the signal, or -1 if the list does not hold it. */
    public int getSignalIdx(ISignal signal) {
        // With a duplicate signal, only the first column is found.
        return signals.indexOf(signal);
    }

    public boolean containsSignal(ISignal signal) {
        return signals.contains(signal);
    }

    /** The meta data of one column. */
    public SignalMetaData getSignalMetaData(int signalIdx) {
        // Builds a new object each call, with this object as its parent.
        return new SignalMetaData(this, signals.get(signalIdx));
    }

    /** The additional info objects that are instances of the type, in the order given. */
    public <T> List<T> lookupAdditionalInfo(Class<T> type) {
        // Returns a new list each call. An empty result means no info of that type is present.
        List<T> result = new ArrayList<>();
        for (Object info : additionalInfo) {
            if (type.isInstance(info)) {
                result.add(type.cast(info));
            }
        }
        return result;
    }

    public boolean containsAdditionalInfo(Object info) {
        return additionalInfo.contains(info);
    }

    /** The same meta data with one more additional info object. */
    public SignalMetaData2D deriveAdditionalInfo(Object info) {
        // Appends without checking for duplicates, so deriving the same info twice stores it
        // twice. Because equals also compares the info list, the result then differs from one with
        // a single entry.
        List<Object> infos = new ArrayList<>(additionalInfo);
        infos.add(info);
        return new SignalMetaData2D(signalBandwidth, powerlineFilter, resolution, samplingFrequency, signals, infos);
    }

    /** The filters as one line for screens and reports, for example "0.05-150 Hz ~50 Hz". */
    public String getFilterAsDisplayText() {
        return getFilterAsDisplayText(true, Locale.getDefault());
    }

    /**
     * The bandwidth as "low-high Hz"; with showPowerlineFilter, an active powerline filter is added
     * as "~50 Hz". Numbers are written in the locale's format. Unknown bandwidths are left out.
     */
    public String getFilterAsDisplayText(boolean showPowerlineFilter, Locale locale) {
        StringBuilder text = new StringBuilder();
        double low = signalBandwidth.getFilterLowFrequency();
        double high = signalBandwidth.getFilterHighFrequency();
        // A bandwidth with either limit NaN, such as UNDEFINED, adds no bandwidth text.
        if (!Double.isNaN(low) && !Double.isNaN(high)) {
            java.text.NumberFormat format = java.text.NumberFormat.getNumberInstance(locale);
            // Up to two fraction digits, so 0.05 keeps both. In a locale such as German it is
            // written as "0,05".
            format.setMaximumFractionDigits(2);
            // An infinite upper limit prints "...", so RAW_DATA_32BIT reads "0-... Hz".
            text.append(format.format(low)).append('-')
                    .append(Double.isInfinite(high) ? "..." : format.format(high)).append(" Hz");
        }
        if (showPowerlineFilter && powerlineFilter != EPowerlineFilter.OFF) {
            // The space is added only after bandwidth text. With an unknown bandwidth and HZ_50,
            // the result is just "~50 Hz". With no bandwidth and OFF, it is empty.
            text.append(text.length() > 0 ? " " : "").append('~').append(powerlineFilter.getFrequency()).append(" Hz");
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SignalMetaData2D)) {
            return false;
        }
        SignalMetaData2D other = (SignalMetaData2D) o;
        // Signal order and info order both count, so equal signals in a different column order are
        // not equal meta data.
        return signalBandwidth.equals(other.signalBandwidth) && powerlineFilter == other.powerlineFilter
                && resolution.equals(other.resolution) && samplingFrequency.equals(other.samplingFrequency)
                && signals.equals(other.signals) && additionalInfo.equals(other.additionalInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signalBandwidth, powerlineFilter, resolution, samplingFrequency, signals, additionalInfo);
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the text the same whatever the default locale.
        return signals + " @ " + samplingFrequency + ", " + resolution + ", " + getFilterAsDisplayText(true, Locale.ROOT);
    }
}

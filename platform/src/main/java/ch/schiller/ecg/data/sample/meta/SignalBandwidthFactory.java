/*
 * Builds bandwidths only through create, which wraps the two limits in a private immutable value
 * class. The constants use the special doubles as conventions: an infinite upper limit for the
 * unfiltered band and NaN for both limits when the band is unknown.
 * SignalMetaData2D.getFilterAsDisplayText shows the first as "..." and leaves the second out.
 */
package ch.schiller.ecg.data.sample.meta;

import java.util.Objects;

/** The signal bandwidths in use. */
public final class SignalBandwidthFactory {

    /** The diagnostic ECG bandwidth, 0.05 to 150 Hz, that the measurement needs. */
    public static final ISignalBandwidth DIAGNOSTIC = create(0.05, 150);

    /** Unfiltered 32-bit samples: the whole band up to half the sampling frequency. */
    public static final ISignalBandwidth RAW_DATA_32BIT = create(0, Double.POSITIVE_INFINITY);

    /** No known bandwidth, for values that are not waves (trends). */
    public static final ISignalBandwidth UNDEFINED = create(Double.NaN, Double.NaN);

    private SignalBandwidthFactory() {
    }

    /** A bandwidth from low to high hertz. */
    public static ISignalBandwidth create(double low, double high) {
        // The limits are stored as given; low is not compared with high.
        return new Bandwidth(low, high);
    }

    private static final class Bandwidth implements ISignalBandwidth {
        private static final long serialVersionUID = 1L;

        private final double low;
        private final double high;

        Bandwidth(double low, double high) {
            this.low = low;
            this.high = high;
        }

        @Override
        public double getFilterLowFrequency() {
            return low;
        }

        @Override
        public double getFilterHighFrequency() {
            return high;
        }

        @Override
        public boolean equals(Object o) {
            // Double.compare treats NaN as equal to NaN, so UNDEFINED equals any other bandwidth
            // made from two NaNs.
            return o instanceof Bandwidth && Double.compare(low, ((Bandwidth) o).low) == 0
                    && Double.compare(high, ((Bandwidth) o).high) == 0;
        }

        @Override
        public int hashCode() {
            // Boxing to Double gives hashes consistent with the Double.compare equality, NaN
            // included.
            return Objects.hash(low, high);
        }

        @Override
        public String toString() {
            // For example, DIAGNOSTIC prints "0.05-150.0 Hz" and UNDEFINED prints "NaN-NaN Hz".
            return low + "-" + high + " Hz";
        }
    }
}

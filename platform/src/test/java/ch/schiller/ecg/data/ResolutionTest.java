/*
 * Tests unit conversion between powers-of-ten resolutions for plain numbers, BigDecimal values,
 * measurements and sample resolutions with a mantissa. It also checks that shared instances
 * survive Java serialization as the same objects.
 */
package ch.schiller.ecg.data;

import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.meta.Resolution;
import org.junit.jupiter.api.Test;

import java.math.BigDecimal;

import static org.junit.jupiter.api.Assertions.*;

class ResolutionTest {

    @Test
    void resolutionsConvertByPowersOfTen() {
        // convertToResolution(target, value) rescales by the exponent difference: 412 milli to
        // NONE divides by 1000, giving 0.412. 1.25 centi to hundred-micro multiplies by 10^2,
        // giving 125.
        assertEquals(412.0, EResolution.MILLI.convertToResolution(EResolution.MILLI, 412));
        assertEquals(0.412, EResolution.MILLI.convertToResolution(EResolution.NONE, 412), 1e-12);
        assertEquals(125.0, EResolution.CENTI.convertToResolution(EResolution.HUNDRED_MICRO, 1.25), 1e-9);
        // 1250 micro to hundred-micro divides by 100, giving 12.5. compareTo is used because
        // BigDecimal equals would also compare scale.
        assertEquals(0, new BigDecimal("12.5").compareTo(EResolution.MICRO.convertToResolution(EResolution.HUNDRED_MICRO, new BigDecimal(1250))));
        assertEquals(-2, EResolution.CENTI.orderOfMagnitudeAsInt());
    }

    @Test
    void measurementConvertRoundsHalfAwayFromZero() {
        // 412500 micro is 412.5 milli and rounds up to 413. -15 deci is -1.5 and rounds away from
        // zero to -2. 12 becomes 120 deci with no rounding.
        assertEquals(413, new Measurement(ECalculatedSignal.QT, EResolution.MICRO, 412500).convert(EResolution.MILLI).getValue());
        assertEquals(-2, new Measurement(ENumericSignal.ST_NEG_MAX, EResolution.DECI, -15).convert(EResolution.NONE).getValue());
        assertEquals(120, new Measurement(ENumericSignal.HR, EResolution.NONE, 12).convert(EResolution.DECI).getValue());
    }

    @Test
    void sampleResolutionsAreSharedAndConvertWithMantissa() {
        // create returns the shared constant for a known combination instead of a new object.
        assertSame(Resolution.ONE_MICRO, Resolution.create(1, EResolution.MICRO));
        Resolution fiveMicro = Resolution.create(5, EResolution.MICRO);
        // A mantissa scales the unit: 100 samples of 5 micro are 500 micro, which is 0.5 milli.
        // Likewise, 2500 micro is 2.5 milli and the int conversion gives 3.
        assertEquals(0.5, fiveMicro.convertDoubleToResolution(100, Resolution.ONE_MILLI), 1e-12);
        assertEquals(3, Resolution.ONE_MICRO.convertIntToResolution(2500, Resolution.ONE_MILLI));
        assertEquals(4500.0, Resolution.ONE.convertDoubleToResolution(4.5, Resolution.ONE_MILLI), 1e-9);
    }

    @Test
    void deserializationKeepsSharedInstances() throws Exception {
        ISignal rInV2 = ch.schiller.ecg.ELeadMeasurement.R_AMPL.getSignalForLead(EECGSignal.ECG_V2);
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            // The array holds a shared resolution, a derived lead signal and a measurement; the
            // first two must come back as the very same instances, and the measurement only as an
            // equal one.
            out.writeObject(new Object[] {Resolution.ONE_MILLI, rInV2, new Measurement(rInV2, EResolution.MICRO, 5)});
        }
        Object[] read = (Object[]) new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertSame(Resolution.ONE_MILLI, read[0]);
        assertSame(rInV2, read[1]);
        assertEquals(new Measurement(rInV2, EResolution.MICRO, 5), read[2]);
    }
}

package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

/**
 * Calculates a {@code ERGO_METS_REL} measurement from preset and maximum METs which is
 * <p>
 * {@code maximum_mets/preset_mets * 100}.
 */
public final class MetsMaxRelCalculator {

    /**
     * Creates measurement ERGO_METS_REL. See more information in javadoc of class.
     *
     * @param metsMax    the ERGO_METS_MAX_INT measurement. Can be {@code null}.
     * @param metsPreset the ERGO_METS_PRESET measurement. Can be {@code null}.
     * @return ERGO_METS_REL. The measurement is not present if any input data is {@code null}.
     * @throws IllegalArgumentException if the measurements have the wrong signals.
     */
    public Optional<Measurement> createMeasurement(Measurement metsMax, Measurement metsPreset) {
        if (metsMax == null || metsPreset == null) {
            return Optional.empty();
        }

        // Swapping the two arguments fails this check and throws.
        if (metsMax.getSignal() != ENumericSignal.ERGO_METS_MAX_INT
            || metsPreset.getSignal() != ENumericSignal.ERGO_METS_PRESET) {
            throw new IllegalArgumentException("Input signal for measurement calculation wrong."
                + " You must use ERGO_METS_MAX_INT and ERGO_METS_PRESET to calculate ERGO_METS_REL");
        }

        // Convert values to a common base resolution because the measurements may have different resolutions.
        double dMetsMax = metsMax.getFactor().convertToResolution(EResolution.NONE, metsMax.getValue());
        // After conversion, an interpolated CENTI maximum and the CENTI preset are compared in
        // whole METs.
        double dMetsPreset = metsPreset.getFactor().convertToResolution(EResolution.NONE, metsPreset.getValue());

        // Per cent in CENTI resolution, hence the factor 10,000
        double relativeMets = (10000.0 * dMetsMax) / dMetsPreset;
        // E.g. max 650 CENTI (6.5) over preset 1000 CENTI (10.0) gives 6500, which is 65.00 per
        // cent in CENTI.
        return Optional.of(new Measurement(ENumericSignal.ERGO_METS_REL, EResolution.CENTI, (int) Math.round(relativeMets)));
    }
}

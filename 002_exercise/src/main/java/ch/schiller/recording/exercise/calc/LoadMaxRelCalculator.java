package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

/**
 * Calculates a {@code ERGO_LOAD_MAX_REL} measurement from preset and maximum load which is
 * <p>
 * {@code maximum_load/preset_load * 100}.
 */
public final class LoadMaxRelCalculator {

    /**
     * Creates measurement ERGO_LOAD_MAX_REL. See more information in javadoc of class.
     *
     * @param loadMax    the ERGO_LOAD_MAX measurement. Can be {@code null}.
     * @param loadPreset the ERGO_LOAD_MAX_PRESET measurement. Can be {@code null}.
     * @return ERGO_LOAD_MAX_REL. The measurement is not present if any input data is {@code null}.
     * @throws IllegalArgumentException if the measurements have the wrong signals.
     */
    public Optional<Measurement> createMeasurement(Measurement loadMax, Measurement loadPreset) {
        if (loadMax == null || loadPreset == null) {
            return Optional.empty();
        }

        // Swapping the two arguments fails this check and throws.
        if (loadMax.getSignal() != ENumericSignal.ERGO_LOAD_MAX
            || loadPreset.getSignal() != ENumericSignal.ERGO_LOAD_MAX_PRESET) {
            throw new IllegalArgumentException("Input signal for measurement calculation wrong."
                + " You must use ERGO_LOAD_MAX and ERGO_LOAD_MAX_PRESET to calculate ERGO_LOAD_MAX_REL");
        }

        // Convert values to a common base resolution because the measurements may have different resolutions.
        double dLoadMax = loadMax.getFactor().convertToResolution(EResolution.NONE, loadMax.getValue());
        // After conversion, a CENTI maximum and a NONE preset can be divided directly.
        double dLoadPreset = loadPreset.getFactor().convertToResolution(EResolution.NONE, loadPreset.getValue());

        // Per cent in CENTI resolution, hence the factor 10,000
        double relativeLoad = (10000.0 * dLoadMax) / dLoadPreset;
        // E.g. max 15000 CENTI (150 W) over preset 200 gives 150 / 200 * 10000 = 7500, which is
        // 75.00 per cent in CENTI.
        return Optional.of(new Measurement(ENumericSignal.ERGO_LOAD_MAX_REL, EResolution.CENTI, (int) Math.round(relativeLoad)));
    }
}

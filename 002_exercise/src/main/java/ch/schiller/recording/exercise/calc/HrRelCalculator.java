package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

/**
 * Calculates a {@code EXER_HR_REL} measurement from preset and max hr which is {@code max_hr/preset_hr * 100}.
 */
public final class HrRelCalculator {

    /**
     * Creates measurement EXER_HR_REL. See more information in javadoc of class.
     *
     * @param hrMax     the EXER_HR_MAX measurement. Can be {@code null}.
     * @param hrPreset  the EXER_HR_PRESET measurement. Can be {@code null}.
     * @return EXER_HR_REL. The measurement is not present if any input data is {@code null}.
     * @throws IllegalArgumentException if the measurements have the wrong signals.
     */
    public Optional<Measurement> createMeasurement(Measurement hrMax, Measurement hrPreset) {
        // Null inputs are checked before the signal check, so they never throw.
        if (hrMax == null || hrPreset == null) {
            return Optional.empty();
        }

        // Swapping the two arguments fails this check and throws.
        if (hrMax.getSignal() != ENumericSignal.EXER_HR_MAX || hrPreset.getSignal() != ENumericSignal.EXER_HR_PRESET) {
            throw new IllegalArgumentException("Input signal for measurement calculation wrong."
                + " You must use EXER_HR_MAX and EXER_HR_PRESET to calculate EXER_HR_REL");
        }

        // Both measurements are used without resolution conversion.
        double relativeHeartRate = (100.0 * hrMax.getValue()) / hrPreset.getValue();
        // Both values are used as stored and the result is rounded to whole per cent, e.g. max 170
        // over preset 200 gives 85.
        return Optional.of(new Measurement(ENumericSignal.EXER_HR_REL, EResolution.NONE, (int) Math.round(relativeHeartRate)));
    }
}

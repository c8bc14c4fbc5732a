package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;

import java.util.Optional;

/**
 * Calculates {@code ERGO_PWCREL130} measurement based on
 * <p>
 * {@code PWC130/patient_weight * 10000}.
 */
public final class PWC130RelCalculator {

    /**
     * Creates measurement ERGO_PWCREL130. See more information in javadoc of class.
     *
     * @param pwcMeas       {@code ERGO_PWC130} measurement. Can be {@code null} in which case the result measurement
     *                      will not be present.
     * @param patientWeight patient weight in kg. Can be {@code null} in which case the result measurement
     *                      will not be present.
     * @return {@code ERGO_PWCREL130} measurement, can be empty if {@code ERGO_PWC130} measurement or patient weight is
     * {@code null}.
     * @throws IllegalArgumentException if pwcMeas does not contain an ERGO_PWC130 measurement.
     */
    public Optional<Measurement> createMeasurement(Measurement pwcMeas, Integer patientWeight) {
        // Null inputs are checked before the signal check, so they never throw.
        if (pwcMeas == null || patientWeight == null) {
            return Optional.empty();
        }

        // Only ERGO_PWC130 is accepted as input.
        if (pwcMeas.getSignal() != ENumericSignal.ERGO_PWC130) {
            throw new IllegalArgumentException(
                "Input signal for measurement calculation wrong. You must use ERGO_PWC130 to calculate ERGO_PWCREL130");
        }

        // The load is converted to whole units and divided in double, e.g. 130 W over 65 kg gives
        // 2.0 before scaling.
        @SuppressWarnings("boxing")
        double pwc = pwcMeas.getFactor().convertToResolution(EResolution.NONE, pwcMeas.getValue()) / patientWeight * 10000d;

        return Optional.of(new Measurement(ENumericSignal.ERGO_PWCREL130, EResolution.CENTI, (int) Math.round(100 * pwc)));
    }
}

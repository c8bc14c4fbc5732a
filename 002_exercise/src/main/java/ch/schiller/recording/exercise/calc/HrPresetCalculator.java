package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.acquire.ETargetHRCalculationFormula;
import ch.schiller.recording.model.AgeCalculator;

import java.time.LocalDate;
import java.util.Optional;

/**
 * Creates measurement HR_PRESET with given patient data and time.
 */
public final class HrPresetCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.EXER_HR_PRESET;

    /**
     * Creates measurement EXER_HR_PRESET. See more information in javadoc of class.
     *
     * @param hrCalcFormula    type of heart rate calculation. Can be {@code null}.
     * @param patientDateOfBirth date of birth of patient.
     * @return EXER_HR_PRESET measurement. The measurement is not present if the formula is {@code null} or no heart
     * rate can be calculated.
     */
    public Optional<Measurement> createMeasurement(ETargetHRCalculationFormula hrCalcFormula,
        LocalDate patientDateOfBirth) {
        ExerciseDataProvider provider = new ExerciseDataProvider();

        // A null formula gives an empty result rather than an exception.
        if (hrCalcFormula == null) {
            return Optional.empty();
        }

        Integer hr;

        // Both formulas take the patient's age from the date of birth.
        switch (hrCalcFormula) {
            case AHA:
                hr = provider.calculatePresetHeartrateByAHA(AgeCalculator.calculateAge(patientDateOfBirth, null));
                break;

            case WHO:
                hr = provider.calculatePresetHeartrateByWHO(AgeCalculator.calculateAge(patientDateOfBirth, null));
                break;

            default:
                // Any formula other than AHA or WHO throws, so a new enum constant needs its own
                // case here.
                throw new IllegalStateException("Unknown target hr calculation formula: " + hrCalcFormula);
        }

        // A null rate from the provider is passed on as an empty result.
        if (hr == null) {
            return Optional.empty();
        }

        return Optional.of(new Measurement(SIGNAL, EResolution.NONE, hr));
    }
}

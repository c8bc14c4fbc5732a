package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.acquire.ETargetLoadCalculationFormula;

import java.time.LocalDate;
import java.util.Optional;

/**
 * Creates measurement ERGO_LOAD_MAX_PRESET with given patient data and load calculation formula.
 */
public final class LoadMaxPresetCalculator {

    /**
     * The signal. Note: we use ERGO_LOAD_MAX_PRESET, not ERGO_LOAD_PRESET.
     */
    public static final ISignal SIGNAL = ENumericSignal.ERGO_LOAD_MAX_PRESET;

    /**
     * Creates measurement ERGO_LOAD_MAX_PRESET. See more information in javadoc of class.
     *
     * @param formula       load calculation formula. Can be {@code null}.
     * @param patientHeight Patient height. Can be {@code null}.
     * @param patientWeight Patient weight. Can be {@code null}.
     * @param dateOfBirth   date of birth of patient. Can be {@code null}.
     * @param gender        Gender of patient.
     * @return Measurement ERGO_LOAD_MAX_PRESET. The measurement is not present if the formula is {@code null} or no
     * load can be calculated for the given input values.
     */
    public Optional<Measurement> createMeasurement(ETargetLoadCalculationFormula formula,
        Integer patientHeight, Integer patientWeight, LocalDate dateOfBirth,
        EGender gender) {
        // A null formula gives an empty result rather than an exception.
        if (formula == null) {
            return Optional.empty();
        }

        Double watt;

        // SchillerType uses height, weight, date of birth and gender; Kalmar leaves out the
        // weight.
        switch (formula) {
            case SchillerType:
                watt = new ExerciseDataProvider().calculatePresetLoadBySchillerType(patientHeight, patientWeight,
                    dateOfBirth, gender);
                break;

            case Kalmar:
                watt = new ExerciseDataProvider().calculatePresetLoadByKalmar(patientHeight, dateOfBirth,
                    gender);
                break;

            default:
                // Any other formula throws, so a new enum constant needs its own case here.
                throw new IllegalStateException("Unknown formula: " + formula);
        }

        // A null from the provider means no load could be calculated for these inputs.
        if (watt == null) {
            return Optional.empty();
        }

        // Watts are rounded to whole units at resolution NONE, e.g. 187.6 becomes 188.
        return Optional.of(new Measurement(SIGNAL, EResolution.NONE, (int) Math.round(watt)));
    }
}

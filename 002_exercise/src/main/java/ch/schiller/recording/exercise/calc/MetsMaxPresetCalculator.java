package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.recording.exercise.ExerciseDataProvider;

import java.util.Optional;

/**
 * Creates preset measurement {@code ERGO_METS_PRESET} based on a load measurement and a patient weight.
 */
public final class MetsMaxPresetCalculator {

    /** The signal. **/
    public static final ISignal SIGNAL = ENumericSignal.ERGO_METS_PRESET;

    /** Exercise data provider. */
    private final ExerciseDataProvider dataProvider = new ExerciseDataProvider();

    /**
     * Creates measurement ERGO_METS_PRESET. See more information in javadoc of class.
     *
     * @param load          load measurement. Can be {@code null}.
     * @param patientWeight patient weight.
     * @return ERGO_METS_PRESET measurement, this measurement is not present if the load is {@code null} or no METs
     * can be calculated.
     */
    @SuppressWarnings("boxing")
    public Optional<Measurement> createMeasurement(Measurement load, Integer patientWeight) {
        // A null load gives an empty result before any conversion.
        if (load == null) {
            return Optional.empty();
        }

        // The load is converted to whole units whatever its resolution, e.g. 15000 CENTI becomes
        // 150.0.
        double dLoad = load.getFactor().convertToResolution(EResolution.NONE, load.getValue());

        // A null from the provider is passed on as an empty result.
        Double mets = dataProvider.calculateMETsFromLoad(dLoad, patientWeight);

        if (mets == null) {
            return Optional.empty();
        }

        // METs are scaled to CENTI and rounded, e.g. 7.345 becomes 735.
        return Optional.of(new Measurement(SIGNAL, EResolution.CENTI, (int) Math.round(mets * 100)));
    }
}

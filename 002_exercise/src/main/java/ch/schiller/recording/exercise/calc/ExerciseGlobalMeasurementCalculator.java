/*
 * Gathers the recording-wide summary of an exercise test by running a fixed sequence of
 * single-purpose calculators over the steps, events and patient data given to the constructor.
 * Each result goes into one mutable measurement set. Some calculators read values put by earlier
 * ones: relative load, relative METs, relative HR, the per-weight PWC values and the double
 * product. The order of calls in createMeasurements therefore matters. Exercise type switches the
 * treadmill, bicycle and PWC calculators on or off, and the filled set is returned through
 * cloneReadOnly.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.recording.exercise.acquire.ETargetHRCalculationFormula;
import ch.schiller.recording.exercise.acquire.ETargetLoadCalculationFormula;

import java.time.LocalDate;
import java.util.Optional;
import java.util.SortedMap;

/**
 * Calculator for the exercise ECG.
 * The class is used to calculate all recording-global measurements from the step measurements and events.
 */
public final class ExerciseGlobalMeasurementCalculator {

    /**
     * Selects which device-specific calculators run: treadmill adds speed and elevation maxima,
     * while bicycle adds bike speed and the PWC values.
     */
    private final EExerciseType exerciseType;
    private final SortedMap<Integer, ExerciseStep> stepMap;
    private final IEventList eventList;
    /**
     * Read only for bicycle tests and allowed to be null; maximum bike speed is then skipped.
     */
    private final IImmutableSampleList2D bikespeedTrend;
    /**
     * Patient height, weight, birth date and gender feed only the preset and per-weight
     * calculators; the step-based results do not use them.
     */
    private final Integer patientHeight;
    private final Integer patientWeight;
    private final LocalDate dateOfBirth;
    private final EGender gender;
    /**
     * Formulas chosen for the target heart rate preset and the target load preset.
     */
    private final ETargetHRCalculationFormula hrCalcFormula;
    private final ETargetLoadCalculationFormula loadCalcFormula;

    public ExerciseGlobalMeasurementCalculator(EExerciseType exerciseType, SortedMap<Integer, ExerciseStep> stepMap,
                                               IEventList eventList, IImmutableSampleList2D bikespeedTrend, Integer patientHeight, Integer patientWeight,
                                               LocalDate dateOfBirth, EGender gender, ETargetHRCalculationFormula hrCalcFormula, ETargetLoadCalculationFormula loadCalcFormula) {
        this.exerciseType = exerciseType;
        this.stepMap = stepMap;
        this.eventList = eventList;
        this.bikespeedTrend = bikespeedTrend;
        this.patientHeight = patientHeight;
        this.patientWeight = patientWeight;
        this.dateOfBirth = dateOfBirth;
        this.gender = gender;
        this.hrCalcFormula = hrCalcFormula;
        this.loadCalcFormula = loadCalcFormula;
    }

    /**
     * Each call builds a new set with freshly created calculators, so no state carries over
     * between runs.
     */
    public IImmutableMeasurementSet createMeasurements() {

        MutableMeasurementSet measurements = new MutableMeasurementSet();

        new LoadMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        new LoadMaxPresetCalculator().createMeasurement(this.loadCalcFormula, this.patientHeight, this.patientWeight, this.dateOfBirth, this.gender).ifPresent(measurements::put);
        // Must follow the two puts above, since it reads the measured and the preset maximum load
        // back from the set.
        new LoadMaxRelCalculator().createMeasurement(measurements.get(LoadMaxCalculator.SIGNAL), measurements.get(LoadMaxPresetCalculator.SIGNAL)).ifPresent(measurements::put);

        new MetsMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        // Uses the preset maximum load put two lines earlier, so it cannot move above
        // LoadMaxPresetCalculator.
        new MetsMaxPresetCalculator().createMeasurement(measurements.get(LoadMaxPresetCalculator.SIGNAL), this.patientWeight).ifPresent(measurements::put);
        new MetsMaxRelCalculator().createMeasurement(measurements.get(MetsMaxCalculator.SIGNAL), measurements.get(MetsMaxPresetCalculator.SIGNAL)).ifPresent(measurements::put);

        // The duration calculators return a measurement directly rather than an Optional, so these
        // five values are always put.
        measurements.put(new PrePhaseDurationCalculator().createMeasurement(this.eventList, this.stepMap));
        measurements.put(new WarmupDurationCalculator().createMeasurement(this.eventList, this.stepMap));
        measurements.put(new WorkDurationCalculator().createMeasurement(this.eventList, this.stepMap));
        measurements.put(new RecoverDurationCalculator().createMeasurement(this.eventList, this.stepMap));
        measurements.put(new RecordingDurationCalculator().createMeasurement(this.eventList, this.stepMap));

        if (this.exerciseType == EExerciseType.Treadmill) {
            new SpeedMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
            new ElevationMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        }

        // Only the ERGO_BIKESPEED sample list of the trend is passed; BikeSpeedMaxCalculator
        // throws if that list carries another signal.
        if (this.exerciseType == EExerciseType.Bicycle && this.bikespeedTrend != null)
            new BikeSpeedMaxCalculator().createMeasurement(this.bikespeedTrend.getSampleList(ENumericSignal.ERGO_BIKESPEED)).ifPresent(measurements::put);

        new HrRestCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        new HrMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        new HrPresetCalculator().createMeasurement(this.hrCalcFormula, this.dateOfBirth).ifPresent(measurements::put);
        // Reads the maximum and preset heart rate put by the two lines above.
        new HrRelCalculator().createMeasurement(measurements.get(HrMaxCalculator.SIGNAL), measurements.get(HrPresetCalculator.SIGNAL)).ifPresent(measurements::put);

        // Each pair holds systolic as key and diastolic as value, and either side may be empty
        // independently.
        Pair<Optional<Measurement>,Optional<Measurement>> restBP = new BPRestCalculator().createMeasurements(this.eventList, this.stepMap);
        restBP.getKey().ifPresent(measurements::put);
        restBP.getValue().ifPresent(measurements::put);

        Pair<Optional<Measurement>,Optional<Measurement>> maxBP = new BPMaxCalculator().createMeasurements(this.eventList, this.stepMap);
        maxBP.getKey().ifPresent(measurements::put);
        maxBP.getValue().ifPresent(measurements::put);

        new HRxBPRestCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
        new HRxBPMaxCalculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);

        // The per-weight PWC calculators read the three PWC values put just before them, together
        // with the patient weight.
        if(this.exerciseType == EExerciseType.Bicycle){
            new PWC130Calculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
            new PWC150Calculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
            new PWC170Calculator().createMeasurement(this.eventList, this.stepMap).ifPresent(measurements::put);
            new PWC130RelCalculator().createMeasurement(measurements.get(PWC130Calculator.SIGNAL), this.patientWeight).ifPresent(measurements::put);
            new PWC150RelCalculator().createMeasurement(measurements.get(PWC150Calculator.SIGNAL), this.patientWeight).ifPresent(measurements::put);
            new PWC170RelCalculator().createMeasurement(measurements.get(PWC170Calculator.SIGNAL), this.patientWeight).ifPresent(measurements::put);
        }

        // Comes after both HR×BP calculators, because it reads their results from the set.
        new DoubleProductCalculator().createMeasurement(measurements.get(HRxBPMaxCalculator.SIGNAL), measurements.get(HRxBPRestCalculator.SIGNAL)).ifPresent(measurements::put);

        // The mutable set stays local to this call; callers get the result of cloneReadOnly, typed
        // as an immutable set.
        return measurements.cloneReadOnly();
    }
}

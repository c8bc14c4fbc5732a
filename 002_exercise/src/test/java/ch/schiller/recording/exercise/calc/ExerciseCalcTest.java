/*
 * Builds one bicycle test in memory and checks the results ExerciseGlobalMeasurementCalculator
 * derives from it. The test is six steps keyed by start time in ms, each with a start and an end
 * subrecord event, plus an end-of-record event at 330 s and two blood pressure readings. results()
 * reads `steps` and `events` each time it is called, so tests change them first and then compute.
 * The HR and BP updaters edit a step or a reading through properties and write new results back
 * into the same properties. The last test sends the events through ExerciseEcgEventModel and back.
 */
package ch.schiller.recording.exercise.calc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseRemeasure;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EJPoint;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.EndSubrecordEvent;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.event.exercise.StartExerciseSubrecordEvent;
import ch.schiller.recording.exercise.ExerciseBPUpdater;
import ch.schiller.recording.exercise.ExerciseEcgEventModel;
import ch.schiller.recording.exercise.ExerciseHrUpdater;
import ch.schiller.recording.exercise.acquire.ETargetHRCalculationFormula;
import ch.schiller.recording.exercise.acquire.ETargetLoadCalculationFormula;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.SimpleObjectProperty;

import org.junit.jupiter.api.Test;

/**
 * The rules of the results of a test on a bike test built here: sitting and warm-up of 60 s each, exercise steps of
 * 60, 60 and 30 s at 50, 100 and 150 W, 60 s of recovery; blood pressures at rest and in the last full exercise step.
 */
class ExerciseCalcTest {

    private static final int WEIGHT = 700_000; // 70 kg, in 1/10000 kg
    /**
     * Sorted by start time in ms, which lets the constructor take each step's end from the next
     * key.
     */
    private final SortedMap<Integer, ExerciseStep> steps = new TreeMap<>();
    private final MutableEventList events = new MutableEventList();

    ExerciseCalcTest() {
        step(0, EExerciseStepType.Sitting, 0, 80, 100);
        // At 200 W the warm-up carries more than the work steps, so a maximum drawn from it would
        // show.
        step(60_000, EExerciseStepType.WarmUp, 200, 90, 250); // a warm-up load never counts as exercise
        step(120_000, EExerciseStepType.Work, 50, 110, 400);
        step(180_000, EExerciseStepType.Work, 100, 140, 600);
        step(240_000, EExerciseStepType.Work, 150, 160, 800);
        step(270_000, EExerciseStepType.Recover, 25, 120, 250);
        for (int i = 0; i < steps.size(); i++) {
            // Each step ends where the next starts and the last at 330 s, giving 60, 60, 60, 60,
            // 30 and 60 s.
            events.add(new EndSubrecordEvent(i + 1 < steps.size() ? (int) steps.keySet().toArray()[i + 1] : 330_000, 1));
        }
        events.add(new EndRecordEvent(330_000));
        // The rest reading falls in the sitting step at 30 s.
        events.add(nibp(30_000, 120, 80));
        // At 230 s, inside the second work step (180-240 s): the last full step, since the third
        // lasts only 30 s.
        events.add(nibp(230_000, 180, 90));
    }

    private void step(int start, EExerciseStepType type, int watt, int hr, int mets) {
        MutableMeasurementSet values = new MutableMeasurementSet();
        // Loads in watts are stored in hundredths of a watt, and METs arrive already in
        // hundredths.
        values.put(new Measurement(ENumericSignal.ERGO_LOAD, EResolution.CENTI, watt * 100));
        values.put(new Measurement(ENumericSignal.HR, EResolution.NONE, hr));
        values.put(new Measurement(ENumericSignal.ERGO_METS, EResolution.CENTI, mets));
        ExerciseStep step = new ExerciseStep(null, null);
        step.setMeasurementMap(values.cloneReadOnly());
        steps.put(start, step);
        // Every step also gets its start subrecord event, keyed to the same time as its map entry.
        events.add(new StartExerciseSubrecordEvent(start, 1, type, 0));
    }

    private static NIBPEvent nibp(int time, int systolic, int diastolic) {
        return new NIBPEvent(EEventType.DEVICE_NIBP, time, systolic, -1, diastolic, -1, null);
    }

    private IImmutableMeasurementSet results(EExerciseType type) {
        // The patient is fully 50, which feeds the WHO target heart rate and the METs and PWC
        // results through the weight.
        return new ExerciseGlobalMeasurementCalculator(type, steps, events.cloneImmutable(), null, 1700, WEIGHT,
                LocalDate.now().minusYears(50).minusDays(1), EGender.Male, ETargetHRCalculationFormula.WHO,
                ETargetLoadCalculationFormula.SchillerType).createMeasurements();
    }

    private static int value(IImmutableMeasurementSet results, ENumericSignal signal) {
        return results.get(signal).getValue();
    }

    @Test
    void maxLoadIsTheHighestExerciseStepLoadAndItsOwnMaximumWins() {
        // 150 W of the third work step, in 0.01 W; the 200 W warm-up is not counted.
        assertEquals(15_000, value(results(EExerciseType.Bicycle), ENumericSignal.ERGO_LOAD_MAX));
        IMutableMeasurementSet withMax = steps.get(240_000).getMeasurementMap().cloneWritable();
        withMax.put(new Measurement(ENumericSignal.ERGO_LOAD_MAX, EResolution.CENTI, 17_500));
        steps.get(240_000).setMeasurementMap(withMax.cloneReadOnly());
        // A maximum stored in the step itself replaces the step's load.
        assertEquals(17_500, value(results(EExerciseType.Bicycle), ENumericSignal.ERGO_LOAD_MAX));
    }

    @Test
    void maxMetsAreInterpolatedOverAStepOfAMinuteOrLess() {
        // the last exercise step lasted 30 s: half way from 6.00 to 8.00 METs
        assertEquals(700, value(results(EExerciseType.Bicycle), ENumericSignal.ERGO_METS_MAX_INT));
        // Removes the recovery step and its sixth start and end events, so the last work step runs
        // from 240 s to the record end at 330 s.
        steps.remove(270_000);
        events.remove(events.getEvents(EEventType.START_SUBRECORD).get(5));
        events.remove(events.getEvents(EEventType.END_SUBRECORD).get(5));
        assertEquals(800, value(results(EExerciseType.Bicycle), ENumericSignal.ERGO_METS_MAX_INT), "a step of 90 s");
    }

    @Test
    void pwcIsInterpolatedBetweenTheStepsAroundItsHeartRateAndRelatedToTheWeight() {
        IImmutableMeasurementSet results = results(EExerciseType.Bicycle);
        assertEquals(833, value(results, ENumericSignal.ERGO_PWC130), "50 W + 50 W x 20/30 bpm, in 0.1 W");
        // 150 bpm lies between 140 bpm at 100 W and 160 bpm at 150 W: 100 + 50 x 10/20 = 125 W.
        assertEquals(1250, value(results, ENumericSignal.ERGO_PWC150));
        assertFalse(results.containsMeasurementFor(ENumericSignal.ERGO_PWC170), "170 bpm is never reached");
        assertEquals(119, value(results, ENumericSignal.ERGO_PWCREL130), "83.3 W / 70 kg, in 0.01 W/kg");
        // 125 W / 70 kg = 1.79 W/kg.
        assertEquals(179, value(results, ENumericSignal.ERGO_PWCREL150));
        assertFalse(results(EExerciseType.Treadmill).containsMeasurementFor(ENumericSignal.ERGO_PWC130),
                "treadmill tests have no PWC");
    }

    @Test
    void doubleProductIsTheRatioOfHeartRateTimesSystolicAtTheMaximumAndAtRest() {
        IImmutableMeasurementSet results = results(EExerciseType.Bicycle);
        // The highest systolic, 180 mmHg at 230 s, times the 140 bpm of that step.
        assertEquals(180 * 140, value(results, ENumericSignal.EXER_HRXBP_MAX), "the pressure of the last full step");
        // The rest systolic of 120 mmHg times the 80 bpm of the sitting step.
        assertEquals(120 * 80, value(results, ENumericSignal.EXER_HRXBP_REST));
        assertEquals(263, value(results, ENumericSignal.EXER_DOUBLE_PROD_RATIO), "25200 / 9600, in 0.01");
    }

    @Test
    void phaseDurationsRunFromEachStepToTheNextAndTheLastToTheEnd() {
        IImmutableMeasurementSet results = results(EExerciseType.Bicycle);
        assertEquals(60_000, value(results, ENumericSignal.ERGO_DURATION_PREPHASE));
        assertEquals(60_000, value(results, ENumericSignal.ERGO_DURATION_WARMUP));
        // The three work steps: 60 + 60 + 30 s.
        assertEquals(150_000, value(results, ENumericSignal.ERGO_DURATION_EXER));
        assertEquals(60_000, value(results, ENumericSignal.ERGO_DURATION_RECOVER));
        // From the first step at 0 to the end of record at 330 s.
        assertEquals(330_000, value(results, ENumericSignal.ERGO_DURATION_RECORDING));
        assertEquals(170, value(results, ENumericSignal.EXER_HR_PRESET), "WHO: 220 - 50");
    }

    @Test
    void editedHeartRatesAndPressuresRecalculateTheResultsTheyEnter() {
        SimpleObjectProperty<IEventList> eventList = new SimpleObjectProperty<>(events.cloneImmutable());
        SimpleObjectProperty<SortedMap<Integer, ExerciseStep>> stepMap = new SimpleObjectProperty<>(steps);
        SimpleObjectProperty<IImmutableMeasurementSet> results = new SimpleObjectProperty<>(results(EExerciseType.Bicycle));
        // Sets the heart rate of the step starting at 240 s to 175 bpm; the updater writes new
        // results into the results property.
        new ExerciseHrUpdater(eventList, stepMap, results, new SimpleObjectProperty<>(WEIGHT)).accept(240_000, 175);
        assertEquals(175, value(results.get(), ENumericSignal.EXER_HR_MAX));
        // 170 bpm now lies between 140 bpm at 100 W and 175 bpm at 150 W.
        assertEquals(1429, value(results.get(), ENumericSignal.ERGO_PWC170), "now reached: 100 W + 50 W x 30/35 bpm");
        assertEquals(175 * 180, value(results.get(), ENumericSignal.EXER_HRXBP_MAX), "edits multiply the maxima");
        // The second device reading, the one at 230 s during exercise.
        NIBPEvent exercise = (NIBPEvent) eventList.get().getEvents(EEventType.DEVICE_NIBP).get(1);
        // Editing a device reading turns it into a manual one with the new values.
        new ExerciseBPUpdater(eventList, stepMap, results).accept(exercise, Pair.of(200, 95));
        assertEquals(200, value(results.get(), ENumericSignal.EXER_BPSYS_MAX));
        assertEquals(175 * 200, value(results.get(), ENumericSignal.EXER_HRXBP_MAX));
        assertEquals(EEventType.MANUAL_NIBP, eventList.get().getEvents(EEventType.MANUAL_NIBP).get(0).getEventType());
        new ExerciseBPUpdater(eventList, stepMap, results).accept(
                (NIBPEvent) eventList.get().getEvents(EEventType.MANUAL_NIBP).get(0), null);
        assertTrue(eventList.get().getEvents(EEventType.MANUAL_NIBP).isEmpty(), "a reading without values is deleted");
        assertFalse(results.get().containsMeasurementFor(ENumericSignal.EXER_DOUBLE_PROD_RATIO));
    }

    @Test
    void savingTheEventsKeepsTheRecordedListBesideItsReinterpretation() {
        ExerciseEcgData data = new ExerciseEcgData();
        data.setEventList(events);
        // Adds a reinterpretation with its own empty event list beside the recorded list.
        data.setReinterpretationMap(new TreeMap<>(Map.of(ZonedDateTime.now(), new ExerciseRemeasure(new MutableEventList()))));
        ExerciseEcgEventModel model = new ExerciseEcgEventModel(new SimpleObjectProperty<>(EJPoint.J0));
        model.fillModelWithEventData(data);
        // The recorded list itself comes back, not a copy and not the reinterpretation's list.
        assertSame(events, model.fillEventDataWithModel(data).getEventList());
    }
}

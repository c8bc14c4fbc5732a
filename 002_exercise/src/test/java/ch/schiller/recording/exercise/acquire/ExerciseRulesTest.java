/*
 * Unit tests that drive ExerciseProtocolRunner with a clock the test moves by hand, checking step
 * timing, ramps, hold and pause, recovery, load limits and loads per kilogram, then the target
 * heart rate of ExerciseEcgAcquireModel and the measurements ExerciseMeasurer hands to a finished
 * step. Each test builds its runner through runner(), which routes every finished step into the
 * instance list `finished`. Time passes only when after() moves TestClock and calls update(), so
 * every step boundary falls exactly where a test puts it. Code of the acquire model runs on the
 * JavaFX thread through fx(), and startFx starts that toolkit before any test.
 */
package ch.schiller.recording.exercise.acquire;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.Pair;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.dataprocessor.spi.device.UnsupportedBikeDevice;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.exercise.acquire.protocols.ExerciseListProtocolFactory;
import ch.schiller.recording.exercise.acquire.protocols.ProtocolStepBuilder;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.stubs.ecg.QrsDetector;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.stubs.license.RefusingLicenseService;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of a test: protocol runner steps, ramps, holds and recovery, load limits, target heart rate, step measurements. */
class ExerciseRulesTest {

    /**
     * Starts at the epoch and is shared by every runner of one test, so a second runner in the
     * same test starts at the time already reached.
     */
    private final TestClock clock = new TestClock();
    /**
     * Filled through setOnStepFinished with each left step and the duration handed out for it;
     * tests read the last entry to see how long the step just left counted.
     */
    private final List<Pair<ExerciseProtocolStep, Duration>> finished = new ArrayList<>();

    /**
     * Platform.startup throws IllegalStateException once the toolkit is up, for instance when
     * another test class in the same JVM started it, so the catch lets this setup run more than
     * once.
     */
    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit runs already
        }
    }

    /** Pre, warm-up at 25 W, two work steps of 60 s (50 and 100 W, or ramps 50-100-150 W), one recovery step. */
    private ExerciseProtocolRunner runner(boolean ramp, Integer maxLoad) {
        // endLoad adds no step of its own, since five steps finish in the first test; it gives the
        // 150 W that the second work step ramps towards when ramp is set.
        ProtocolStepBuilder builder = new ProtocolStepBuilder(true, ramp).pre(0).warmup(25)
                .load(Duration.ofSeconds(60), 50, ELoadUnit.WATT, true).load(Duration.ofSeconds(60), 100, ELoadUnit.WATT, true)
                .endLoad(150, ELoadUnit.WATT, true).recover(Duration.ofSeconds(60), 25, ELoadUnit.WATT, true);
        ExerciseProtocolRunner runner = new ExerciseProtocolRunner(clock,
                new ExerciseListProtocol(EExerciseType.Bicycle, "test", builder.createSteps()));
        // With null the runner keeps whatever load limit it has by default.
        if (maxLoad != null) {
            runner.maxLoadProperty().set(maxLoad);
        }
        // Registered before start so that the pre-test step, finished by the first next(), is
        // recorded too.
        runner.setOnStepFinished(finished::add);
        runner.start();
        return runner;
    }

    /**
     * A call with 0 seconds makes the runner act on a phase change such as next() without moving
     * time.
     */
    private void after(ExerciseProtocolRunner runner, int seconds) {
        clock.now = clock.now.plusSeconds(seconds);
        runner.update();
    }

    private static double watt(ExerciseProtocolRunner runner) {
        return runner.loadValueProperty(ELoadValueType.WATT).get().getValue();
    }

    private static EExercisePhase phase(ExerciseProtocolRunner runner) {
        return runner.currentStepBinding().get().getPhase();
    }

    /**
     * Steps of 60 s at 50 and 100 W, with time moved from the start of the work phase: 30 s is
     * inside the first step, 61 s inside the second, 121 s past it.
     */
    @Test
    void stepsFollowTheClockUntilTheLastStepEnds() {
        ExerciseProtocolRunner runner = runner(false, null);
        assertEquals(EExercisePhase.PRE, phase(runner));
        // The pre-test is built with pre(0) and still holds after 600 s: only next() leaves it.
        after(runner, 600);
        assertEquals(EExercisePhase.PRE, phase(runner), "the pre-test waits for the user");
        runner.next();
        after(runner, 0);
        assertEquals(List.of(EExercisePhase.WARMUP, 25.0), List.of(phase(runner), watt(runner)));
        // Jumps over the rest of the warm-up; from here the work steps run on the test clock.
        runner.moveToPhase(EExercisePhase.WORK);
        after(runner, 30);
        assertEquals(50, watt(runner));
        after(runner, 31);
        // The step index within the phase counts from 1, so 2 is the second work step, entered at
        // 60 s.
        assertEquals(List.of(2, 100.0), List.of(runner.currentStepBinding().get().getStepIdxInPhase(), watt(runner)));
        // The first work step counts its planned 60 s although the clock had moved 61 s past its
        // start.
        assertEquals(Duration.ofSeconds(60), finished.get(finished.size() - 1).getValue());
        after(runner, 60);
        assertEquals(List.of(EExercisePhase.RECOVERY, 25.0), List.of(phase(runner), watt(runner)));
        after(runner, 60);
        assertTrue(runner.finishedProperty().get());
        assertEquals(5, finished.size(), "pre, warm-up, two work steps and the recovery step");
    }

    @Test
    void rampsRiseLinearlyTowardsTheNextStep() {
        ExerciseProtocolRunner runner = runner(true, null);
        runner.moveToPhase(EExercisePhase.WORK);
        after(runner, 30);
        assertEquals(75, watt(runner), 1e-9);
        after(runner, 60);
        assertEquals(125, watt(runner), 1e-9);
    }

    @Test
    void cornellRaisesTheGradeWithEveryStepAndRampsTheLastOneTo20Percent() {
        List<Double> grades = new ArrayList<>();
        double lastGrade = 0;
        // Collects the initial grade of each work step, and for the last one also its grade at the
        // end, initial value plus delta per second times the step's seconds.
        for (ExerciseProtocolStep step : ExerciseListProtocolFactory.createProtocol(ETreadmillProtocol.Cornell, false, true).getSteps()) {
            if (step.getPhase() == EExercisePhase.WORK) {
                LoadValueInfo grade = step.getStepValueInfo(ELoadValueType.ELEVATION).orElseThrow();
                grades.add(grade.getInitialValue().getValue());
                lastGrade = grade.getInitialValue().getValue() + grade.getDeltaPerSecond() * step.getDuration().getSeconds();
            }
        }
        assertEquals(List.of(0.0, 5.0, 10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0), grades);
        // The last step starts at 19 %, so its delta per second times its duration must add
        // exactly one point.
        assertEquals(20, lastGrade, 1e-9);
    }

    @Test
    void holdStopsTheStepClockAndPauseIsForTreadmillsOnly() {
        // The hold starts 20 s into the first work step and lasts 100 s; after resume the step
        // needs 40 s more, so 41 s lands just inside step 2.
        ExerciseProtocolRunner runner = runner(false, null);
        runner.moveToPhase(EExercisePhase.WORK);
        after(runner, 20);
        runner.hold();
        after(runner, 100);
        assertEquals(1, runner.currentStepBinding().get().getStepIdxInPhase(), "held");
        // This runner drives a bicycle protocol, so pause is refused while hold is allowed.
        assertThrows(IllegalStateException.class, runner::pause);
        runner.resume();
        after(runner, 41);
        assertEquals(2, runner.currentStepBinding().get().getStepIdxInPhase());
        // 20 + 100 + 40 = 160 s of clock time, although the step clock ran only its 60 s.
        assertEquals(Duration.ofSeconds(160), finished.get(finished.size() - 1).getValue(), "the step keeps its hold time");
        assertTrue(runner.protocolModifiedProperty().get());
    }

    @Test
    void recoveryStartsAfterTheStepOrAtOnceAndFullRecoveryStopsTheLoad() {
        // initRecovery during the first work step lets that step finish: at 59 s it still runs, at
        // 61 s recovery follows in place of the second work step.
        ExerciseProtocolRunner runner = runner(false, null);
        runner.moveToPhase(EExercisePhase.WORK);
        runner.initRecovery();
        after(runner, 59);
        assertEquals(EExercisePhase.WORK, phase(runner));
        after(runner, 2);
        assertEquals(List.of(EExercisePhase.RECOVERY, 25.0), List.of(phase(runner), watt(runner)), "the second work step is left out");
        // After fullRecovery the next update takes the load to 0, and manual load changes are
        // refused from then on.
        runner.fullRecovery();
        after(runner, 10);
        assertEquals(0, watt(runner));
        assertThrows(IllegalStateException.class, runner::increaseLoad);

        // A second runner shows that moveToPhase(RECOVERY) leaves the work step at once, with no
        // time passing.
        ExerciseProtocolRunner direct = runner(false, null);
        direct.moveToPhase(EExercisePhase.WORK);
        direct.moveToPhase(EExercisePhase.RECOVERY);
        assertEquals(EExercisePhase.RECOVERY, phase(direct));
    }

    @Test
    void loadsStayWithinZeroAndTheErgometersLimit() {
        // The ergometer limit of 80 W caps the second step's 100 W, and increaseLoad cannot pass
        // it either.
        ExerciseProtocolRunner runner = runner(false, 80);
        runner.moveToPhase(EExercisePhase.WORK);
        after(runner, 61);
        assertEquals(80, watt(runner), "100 W held at the limit");
        runner.increaseLoad();
        assertEquals(80, watt(runner));
        // Twenty presses downwards end at 0 W and go no lower.
        for (int i = 0; i < 20; i++) {
            runner.decreaseLoad();
        }
        assertEquals(0, watt(runner));
        after(runner, 1);
        // After the next update the step's 100 W, less the 80 W taken off, gives 20 W, below the
        // 80 W cap.
        assertEquals(20, watt(runner), "the 80 W taken off by hand stay off the step's 100 W");

        // A protocol in W/kg; its load in watts exists only once the patient weight is set, so the
        // weight is set before start.
        ProtocolStepBuilder perKilogram = new ProtocolStepBuilder(false, false).pre(0).warmup(25)
                .load(Duration.ofSeconds(60), 1.5, ELoadUnit.WATT_PER_KILOGRAMM, true)
                .endLoad(2, ELoadUnit.WATT_PER_KILOGRAMM, true).recover(Duration.ofSeconds(60), 0.5, ELoadUnit.WATT_PER_KILOGRAMM, true);
        ExerciseProtocolRunner weight = new ExerciseProtocolRunner(clock,
                new ExerciseListProtocol(EExerciseType.Bicycle, "kg", perKilogram.createSteps()));
        weight.patientWeightProperty().set(700000);
        weight.start();
        weight.moveToPhase(EExercisePhase.WORK);
        after(weight, 1);
        // 1.5 W/kg × 70 kg = 105 W, 70 kg being what the weight value 700000 stands for here.
        assertEquals(105, watt(weight), 1e-9, "1.5 W/kg for 70 kg");
    }

    @Test
    void targetHeartRateFollowsAgeAndFormula() throws Exception {
        // The model is built and read on the JavaFX thread; the runner has no protocol, since only
        // the heart-rate binding is read.
        ExerciseEcgAcquireModel model = fx(() -> new ExerciseEcgAcquireModel(new SimpleBooleanProperty(),
                new ExerciseProtocolRunner(clock, null)));
        Integer none = fx(() -> model.targetHeartRateBinding().get());
        // Without a date of birth there is no age, and the binding gives null rather than a
        // number.
        assertNull(none);
        // One day past the 40th birthday makes the age 40 whatever today's date is.
        LocalDate fortyYearsAgo = LocalDate.now().minusYears(40).minusDays(1);
        // 180 = 220 − 40, the same age rule the stored bike test later checks for a 50-year-old.
        assertEquals(180, (int) fx(() -> {
            model.patientDateOfBirthProperty().set(fortyYearsAgo);
            model.targetHRCalculationFormulaProperty().set(ETargetHRCalculationFormula.WHO);
            return model.targetHeartRateBinding().get();
        }));
        assertEquals(146, (int) fx(() -> {
            model.targetHRCalculationFormulaProperty().set(ETargetHRCalculationFormula.AHA);
            return model.targetHeartRateBinding().get();
        }));
    }

    @Test
    void eachStepKeepsTheMeasurementsOfItsLast10sAndItsLoad() throws Exception {
        new ExerciseMeasurer().close(); // closing one measurer leaves the shared worker to the others
        CompletableFuture<ExerciseMeasurementResult> measured = new CompletableFuture<>();
        // The measurer reports its result through a callback on its own thread, so a future
        // carries it to the test thread, which waits for at most 10 s.
        ExerciseMeasurer measurer = new ExerciseMeasurer();
        measurer.setOnMeasurementComplete(measured::complete);
        measurer.setExerciseStepType(EExerciseStepType.Work);
        // Ten seconds at 120/min with marked R peaks; the step type must be set before data
        // arrive.
        measurer.sampleDataAdded(WAVE, ecg(10, 120));
        ExerciseMeasurementResult result = measured.get(10, TimeUnit.SECONDS);
        assertTrue(result.isValid());
        Measurement hr = result.getMeasurements().get(ENumericSignal.HR);
        // The measured rate, converted to plain beats per minute, may differ from the synthetic
        // 120/min by up to 2.
        assertEquals(120, hr.getFactor().convertToResolution(EResolution.NONE, hr.getValue()), 2);

        // A bike stub set to 75 W is installed in the DataDevices singleton, and a refusing
        // licence service goes into ServiceLookup; both are taken out again after the model work.
        UnsupportedBikeDevice bike = new UnsupportedBikeDevice();
        bike.start();
        bike.setLoad(new LoadValue(75, ELoadUnit.WATT));
        DataDevices.getInstance().setBikeDevice(bike);
        RefusingLicenseService licence = new RefusingLicenseService();
        ServiceLookup.add(licence);
        ExerciseProtocolRunner runner = runner(false, null);
        IImmutableMeasurementSet step = fx(() -> {
            // The model gets a true running flag, a trend written from the runner and the
            // measurement result; finishing the current step then gives it the measurements and
            // the load as its pre-step.
            ExerciseEcgAcquireModel model = new ExerciseEcgAcquireModel(new SimpleBooleanProperty(true), runner);
            model.addDataToErgoTrends(new ProtocolRunnerTrendWriter(model.patientWeightProperty())
                    .createTrend().getValue());
            model.addMeasurementResultsToTrend(result);
            model.onStepFinished(Pair.of(runner.currentStepBinding().get(), Duration.ofSeconds(60)));
            return model.preStepProperty().get().getStep().getMeasurementMap();
        });
        DataDevices.getInstance().setBikeDevice(null);
        ServiceLookup.remove(licence);
        assertEquals(hr, step.get(ENumericSignal.HR));
        // The step keeps the 75 W of the bike, stored in CENTI as 75 × 100 = 7500.
        assertEquals(new Measurement(ENumericSignal.ERGO_LOAD, EResolution.CENTI, 7500), step.get(ENumericSignal.ERGO_LOAD));
    }

    /**
     * Twelve standard leads at 500 Hz in micro units, the format ecg() fills.
     */
    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
            Resolution.ONE_MICRO, SamplingFrequency.of(500), ELeadConfiguration.Standard12.getSignals());
    private static final ChannelMetaData WAVE = new ChannelMetaData("ecg", EDataType.WAVEDATA, META, 500);

    /** A 12-lead ECG of the given length and rate at 500 Hz, its R peaks marked. */
    static IImmutableSampleList2D ecg(int seconds, int bpm) {
        // generate returns one array per lead; the loop below turns that into sample-by-lead order
        // for the block.
        int[][] leads = SyntheticEcg.generate(500, seconds, bpm);
        MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(META, leads[0].length);
        for (int n = 0; n < leads[0].length; n++) {
            for (int lead = 0; lead < leads.length; lead++) {
                block.setValue(n, lead, leads[lead][n]);
            }
        }
        // The R peaks found by QrsDetector are marked as QRS triggers on the block, which the
        // measurer works from.
        for (int peak : QrsDetector.detect(leads, 500)) {
            block.setMarker(peak, EMarker.QRS_TRIGGER);
        }
        return ImmutableSampleList2D.createWithoutClone(block);
    }

    /**
     * Runs the code on the JavaFX thread and hands its result or its failure, assertion errors
     * included, back to the caller; the 10 s limit makes a blocked FX thread fail the test instead
     * of hanging it.
     */
    private static <T> T fx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(10, TimeUnit.SECONDS);
    }

    /** A clock the test moves on. */
    private static final class TestClock extends Clock {
        /**
         * Written only by after(); the runner reads time solely through instant().
         */
        private Instant now = Instant.EPOCH;

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // The zone plays no part in the runner's timing, so a zone change returns the same
            // clock.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}

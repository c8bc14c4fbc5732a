/*
 * Drives RecgMeasureWorker and RecgRemeasureWorker on synthetic ECGs and checks what they leave in
 * a RestingEcgModel or a RestingEcgData. Each test calls doETMMeasuring first and then applies or
 * reads the result. The measure worker merges its values into the existing measurement set, while
 * the remeasure worker starts from the model's measurements and its original averages. The licence
 * service registered by TestEcg refuses, and no interpretation appears except the failure text.
 */
package ch.schiller.recording.recg;

import static ch.schiller.recording.recg.TestEcg.measurements;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.SampleList2DView;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.recg.ui.RestingEcgModel;

import java.io.IOException;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZonedDateTime;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The measure worker merges its results into the model or data; the remeasure worker starts from the model's. */
class RecgWorkersTest {

    /**
     * JUnit makes a new test instance per method by default, so each test starts with a fresh
     * model.
     */
    private final RestingEcgModel model = new RestingEcgModel();

    @BeforeAll
    static void services() throws IOException {
        // ServiceLookup is static, so the services are registered once; TestEcg.services skips the
        // work if they are already there.
        TestEcg.services();
    }

    @BeforeEach
    void restingEcg() {
        // Each test's model is a resting ECG recording before anything else is set.
        model.recordingTypeProperty().set(ERecordingType.RestingECG);
    }

    private static int value(IImmutableMeasurementSet set, ISignal signal, EResolution resolution) {
        // Converts to the requested resolution before reading, so QRS in MILLI gives milliseconds
        // rather than samples.
        return set.get(signal).convert(resolution).getValue();
    }

    /** Measures a 10 s ECG at 75 bpm into the model, as a recording does. */
    private void measure() {
        model.rhythmSampleDataProperty().set(TestEcg.rhythm(10, 75));
        RecgMeasureWorker worker = new RecgMeasureWorker(model, model.rhythmSampleDataProperty().get(),
                EPowerlineFilter.OFF, true);
        worker.doETMMeasuring();
        worker.applyResultToModel(model);
        // Copying the new averages in as the originals prepares the remeasure tests, since
        // RecgRemeasureWorker works on the original averages, as the 550-sample test shows.
        model.originalAverageSampleDataProperty().set(model.averageSampleDataProperty().get());
    }

    @Test
    void measuringReplacesTheMeasuredValuesAndKeepsTheOthers() {
        model.measurementsProperty().set(measurements(new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, 130),
                new Measurement(ECalculatedSignal.ETM_HR, EResolution.NONE, 1)));
        measure();
        IImmutableMeasurementSet result = model.measurementsProperty().get();
        // The preset ETM_HR of 1 is replaced by the measured rate, 75 bpm within 1, while
        // NIBP_SYS, which the worker does not measure, keeps 130.
        assertEquals(75, value(result, ECalculatedSignal.ETM_HR, EResolution.NONE), 1);
        assertEquals(130, value(result, ENumericSignal.NIBP_SYS, EResolution.NONE));
        assertEquals(600, model.averageSampleDataProperty().get().getSampleCount(), "1200 ms at 500 Hz");
        assertTrue(model.getInterpretations().isEmpty(), "the interpretation stays behind the licence");
    }

    @Test
    void storedDataIsMergedTheSameWay() {
        RestingEcgData data = new RestingEcgData();
        data.setRecording(new Recording());
        data.setDisplayedPowerlineFilter(EPowerlineFilter.OFF);
        data.setRhythmSampleList(TestEcg.rhythm(10, 60));
        data.setMeasurementMap(measurements(new Measurement(ENumericSignal.NIBP_DIA, EResolution.NONE, 80)));
        // Built from the stored data instead of a model; the results go back into the same data
        // object.
        RecgMeasureWorker worker = new RecgMeasureWorker(data, true);
        worker.doETMMeasuring();
        worker.applyResultToModel(data);
        assertEquals(60, value(data.getMeasurementMap(), ECalculatedSignal.ETM_HR, EResolution.NONE), 1);
        assertEquals(80, value(data.getMeasurementMap(), ENumericSignal.NIBP_DIA, EResolution.NONE));
        assertTrue(data.getRecording().getInterpretations().isEmpty());
    }

    @Test
    void aFlatLineGivesEmptyAveragesAndTheFailureInterpretation() {
        // 5000 samples is 10 s at 500 Hz of a constant signal, so no beat can be found.
        IImmutableSampleList2D flat = MutableSampleArray2D.createFilledArray(TestEcg.meta(TestEcg.LEADS), 5000).cloneReadOnly();
        model.measurementsProperty().set(measurements(new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, 130)));
        RecgMeasureWorker worker = new RecgMeasureWorker(model, flat, EPowerlineFilter.OFF, false);
        worker.doETMMeasuring();
        worker.applyResultToModel(model);
        assertEquals(1, model.getInterpretations().size());
        assertTrue(model.getInterpretations().get(0).getDocument().getPlainText().contains("could not be measured"));
        // State 1 on the first sample of the first lead marks the averages as holding no valid
        // data.
        assertEquals(1, model.averageSampleDataProperty().get().getState(0, 0));
        // Only the preset NIBP_SYS remains, because a failed measurement adds no values.
        assertEquals(1, model.measurementsProperty().get().getSignals().size());
    }

    private void moveQrsOffset(int samples) {
        IMutableMeasurementSet edited = model.measurementsProperty().get().cloneWritable();
        int qrsOn = edited.get(ECalculatedSignal.QRS_ON).getValue();
        // At 500 Hz one sample is 2 ms, so moving QRS_OFF 60 samples after QRS_ON gives a QRS of
        // 120 ms, and 40 samples give 80 ms.
        edited.put(new Measurement(ECalculatedSignal.QRS_OFF, EResolution.NONE, qrsOn + samples));
        // A heart rate of 99, different from the measured 75, shows which value the remeasure
        // takes.
        edited.put(new Measurement(ENumericSignal.HR, EResolution.NONE, 99));
        // The set is immutable, so the edit is made on a writable clone and stored back.
        model.measurementsProperty().set(edited.cloneReadOnly());
    }

    @Test
    void remeasuringTakesTheFiducialPointsAndHeartRateOfTheMeasurements() {
        measure();
        model.dateOfBirthProperty().set(LocalDate.of(1970, 1, 1));
        model.recordingStartTimeProperty().set(ZonedDateTime.parse("2020-06-01T10:00:00Z"));
        moveQrsOffset(60);
        RecgRemeasureWorker worker = new RecgRemeasureWorker(model, true);
        worker.doETMMeasuring();
        IImmutableMeasurementSet result = worker.getRemeasuredMeasurements();
        assertEquals(120, value(result, ECalculatedSignal.QRS, EResolution.MILLI));
        assertEquals(99, value(result, ECalculatedSignal.ETM_HR, EResolution.NONE));
        // Born 1970-01-01 and recorded 2020-06-01 gives 50 years, 5 months and 0 days.
        assertEquals(Period.of(50, 5, 0), worker.getAge(), "the date of birth decides the age");
        int qrsOff = value(result, ECalculatedSignal.QRS_OFF, EResolution.NONE);
        // The QRS offset marker in the remeasured averages sits on the same sample as the QRS_OFF
        // measurement.
        assertEquals(qrsOff, worker.getRemeasuredSampleData().findMarker(EMarker.QRS_OFFSET, 0));
        assertNull(worker.getInterpretation());
    }

    @Test
    void averagesOfAnotherLengthAreKeptWithTheMovedMarkers() {
        measure();
        model.originalAverageSampleDataProperty().set(
                new SampleList2DView(model.averageSampleDataProperty().get(), 0, 550).cloneReadOnly());
        moveQrsOffset(40);
        RecgRemeasureWorker worker = new RecgRemeasureWorker(model, false);
        worker.doETMMeasuring();
        IImmutableSampleList2D averages = worker.getRemeasuredSampleData();
        assertEquals(550, averages.getSampleCount());
        int qrsOn = value(worker.getRemeasuredMeasurements(), ECalculatedSignal.QRS_ON, EResolution.NONE);
        // The averages keep the shortened length while their marker moves to the edited offset.
        assertEquals(qrsOn + 40, averages.findMarker(EMarker.QRS_OFFSET, 0));
        assertEquals(80, value(worker.getRemeasuredMeasurements(), ECalculatedSignal.QRS, EResolution.MILLI));
    }

    @Test
    void remeasuringNeedsTheQrsPoints() {
        measure();
        // The measurements hold only QRS and no QRS_ON or QRS_OFF. The remeasure fails with
        // NoSuchElementException when it runs, not when the worker is built.
        model.measurementsProperty().set(measurements(new Measurement(ECalculatedSignal.QRS, EResolution.MILLI, 90)));
        RecgRemeasureWorker worker = new RecgRemeasureWorker(model, false);
        assertThrows(NoSuchElementException.class, worker::doETMMeasuring);
    }
}

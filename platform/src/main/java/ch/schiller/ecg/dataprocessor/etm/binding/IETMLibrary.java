/*
 * The contract of the measurement library. A caller sets the rhythm, runs a resting measurement or
 * a sequence of exercise steps, then reads the averages, results and codes. remeasureResting works
 * on the averages left by a measurement or given through setAverageData, together with any HR or
 * RR overrides. Global results can be fetched as an immutable set or written into a caller's
 * mutable set. Per-lead results can only be written into one.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.utils.IntegerList;

/**
 * The ECG measurement library: it measures rhythm data at 1 µV resolution and gives average beats
 * of 1200 ms with the P, QRS and T onset and offset markers, global and per-lead results, and the
 * statement and advice codes of its interpretation. Measuring methods throw
 * {@link ETMMeasurementException} when the data cannot be measured.
 */
public interface IETMLibrary extends AutoCloseable {

    /** Length of an average beat in milliseconds. */
    int AVERAGE_LENGTH_MS = 1200;

    /**
     * Must be called before measureResting and before each exercise test phase, because those
     * measure the rhythm that was set last.
     */
    void setRhythmData(ISampleList2D rhythm);

    /** Measures the rhythm as a resting ECG. */
    void measureResting();

    /** One step of an exercise measurement; each test phase measures the rhythm last set. */
    void measureExercise(EExercisePhase phase);

    /** Replaces the average beats (e.g. with stored ones) for {@link #remeasureResting}. */
    void setAverageData(ISampleList2D averages);

    /** Replaces the heart rate in bpm that the results report. */
    void setHR(int heartRate);

    /** Replaces the RR interval in ms that the results report. */
    void setRR(int rr);

    /** Measures the averages again with the given fiducial points (sample indices; 0 = not given). */
    void remeasureResting(int pOn, int pOff, int qrsOn, int qrsOff, int tOff);

    IImmutableMeasurementSet getGlobalResults();

    /**
     * Writes the global results into the caller's set instead of returning a new one.
     */
    void updateGlobalResults(IMutableMeasurementSet measurements);

    void updateLeadSpecificResults(IMutableMeasurementSet measurements);

    /** The average beats, or null before a measurement. */
    IImmutableSampleList2D getAverageLeads();

    /** The meta data of the average beats. */
    SignalMetaData2D getAverageDataInfo();

    int getAverageSampleCount();

    IntegerList getInterpretationCodes();

    IntegerList getAdviceCodes();

    String getVersionString();

    /**
     * Narrows AutoCloseable.close so that it throws no checked exception, which lets
     * try-with-resources use the library without a catch clause.
     */
    @Override
    void close();
}

/*
 * Buffers incoming wave samples into fixed 10-second chunks and queues each full chunk for ETM
 * analysis on one shared daemon thread. Each chunk is power-line and resolution filtered,
 * measured, and delivered to the registered consumer as an ExerciseMeasurementResult. Chunks
 * measured while the step type maps to the REFERENCE phase replace the stored reference that is
 * attached to every later result. A change in the incoming metadata discards the partial chunk,
 * queues cleanup of the old ETM instance and creates a new one. Because the executor is
 * single-threaded, cleanup always runs after the chunks queued before it.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.ImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.etm.binding.EExercisePhase;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMConfig;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMMeasurementException;
import ch.schiller.ecg.dataprocessor.etm.binding.ETMNative;
import ch.schiller.ecg.dataprocessor.etm.binding.IETMLibrary;
import ch.schiller.ecg.dataprocessor.filter.ResolutionFilter;
import ch.schiller.ecg.dataprocessor.filter.UpDownSamplingWrapperOfflineFilter;
import ch.schiller.ecg.dataprocessor.filter.powerline.OfflineAdaptivePowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.filter.IOfflineSignalFilter;
import ch.schiller.ecg.pdms.model.EExerciseStepType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class analyses the rhythm data in 10-second chunks and collects a subset of measurement parameters from ETM.
 * It does this on a single background thread.
 */
public final class ExerciseMeasurer implements ISampleDataListener, AutoCloseable {
    /**
     * Whitelist applied to every chunk's measurement set: a fixed list of global signals followed
     * by the per-lead signals of each listed lead measurement. It is wrapped as unmodifiable.
     */
    public static final List<ISignal> SUPPORTED_STEP_MEASUREMENTS;
    private static final Logger LOG = LoggerFactory.getLogger(ExerciseMeasurer.class);
    private static final Duration ETM_INPUT_LENGTH = Duration.ofSeconds(10);
    /**
     * This one static executor is shared by all instances, so every ETM task from any measurer
     * runs in submission order on a single thread. The daemon flag keeps it from blocking JVM
     * shutdown.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, ExerciseMeasurer.class.getSimpleName());
        t.setDaemon(true);
        return t;
    });

    static {
        List<ISignal> temp = new ArrayList<>();
        temp.addAll(Arrays.asList(
                ENumericSignal.HR, ECalculatedSignal.QRS_ON, ECalculatedSignal.QRS_OFF,
                ECalculatedSignal.ETM_RR,
                ECalculatedSignal.P_DUR, ECalculatedSignal.PQ, ECalculatedSignal.QRS,
                ECalculatedSignal.QT, ECalculatedSignal.QTC, ECalculatedSignal.AXIS_P,
                ECalculatedSignal.AXIS_QRS, ECalculatedSignal.AXIS_T, ECalculatedSignal.ETM_AR,
                ECalculatedSignal.ETM_AFL,
                ENumericSignal.ERGO_SPEED, ENumericSignal.ERGO_ELEVATION, ENumericSignal.ERGO_LOAD,
                ENumericSignal.ERGO_BIKESPEED, ENumericSignal.ERGO_METS, ENumericSignal.ERGO_METS_INT,
                ENumericSignal.EXER_VES_COUNT, ENumericSignal.SPO2_1, ENumericSignal.ST_NEG_MAX
        ));
        temp.addAll(ELeadMeasurement.PPOS_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.Q_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.Q_DUR.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.QT_INTV.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.R_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.R_DUR.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.S_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.S_DUR.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.RPR_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.RPR_DUR.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.SPR_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.SPR_DUR.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.TPOS_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.TNEG_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.ST_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.PNEG_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.ST_INTEG.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J10_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J20_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J30_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J40_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J50_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J60_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J70_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J80_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J90_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J100_AMPL.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J10_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J20_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J30_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J40_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J50_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J60_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J70_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J80_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J90_SLP.getAllLeadSpecificSignals());
        temp.addAll(ELeadMeasurement.J100_SLP.getAllLeadSpecificSignals());
        SUPPORTED_STEP_MEASUREMENTS = Collections.unmodifiableList(temp);
    }

    /**
     * Replaced whenever the input metadata changes. Queued tasks capture the instance current when
     * they were created.
     */
    private IETMLibrary etm;
    /**
     * Partial chunk being filled, with capacity maxSamples. When null, the next block creates a
     * new ETM instance.
     */
    private IMutableSampleList2D currentSamples;
    private EPowerlineFilter powerlineFilter = EPowerlineFilter.OFF;
    private Consumer<ExerciseMeasurementResult> resultConsumer;
    private EExerciseStepType exerciseState = EExerciseStepType.Standing;

    private int referenceTime; // The time when the reference was recorded in milliseconds
    private IImmutableSampleList2D referenceWave; // The reference wave
    private IImmutableSampleList2D referenceAverage; // The average reference beat
    private IImmutableMeasurementSet referenceMeasurements; // Measurements from the reference recording

    /**
     * Milliseconds of wave data received since construction or reset.
     */
    private int time;

    public void setExerciseStepType(EExerciseStepType state) {
        this.exerciseState = state;
    }

    public void setPowerlineFilter(EPowerlineFilter powerlineFilter) {
        this.powerlineFilter = powerlineFilter;
    }

    public void setOnMeasurementComplete(Consumer<ExerciseMeasurementResult> resultConsumer) {
        this.resultConsumer = resultConsumer;
    }

    @Override
    public void sampleDataAdded(ChannelMetaData channel, ISampleList2D samples) {
        // Only WAVEDATA blocks are chunked; other data types are ignored.
        if (channel.getDataType() == EDataType.WAVEDATA) {
            waveSampleDataAdded(samples);
        }
    }

    private void waveSampleDataAdded(ISampleList2D samples) {
        // Time advances for the whole block before it is split. Every chunk completed inside this
        // block is therefore stamped with the time at the block's end.
        time += samples.getMetaData().getSamplingFrequency().getMillisecondsForSamples(samples.getSampleCount());
        // Chunk size in samples; for example, 500 Hz gives 5000 samples for the 10 s input length.
        int maxSamples = (int) samples.getMetaData().getSamplingFrequency().getSamplesForMilliseconds(ETM_INPUT_LENGTH.toMillis());
        // A new sampling rate or lead set makes the buffered samples incompatible, so the partial
        // chunk is dropped and ETM is rebuilt for the new layout.
        if (currentSamples == null || !Objects.equals(currentSamples.getMetaData(), samples.getMetaData())) {
            if (etm != null) {
                queueCleanup(etm);
            }
            etm = createETMInstance(samples);
            currentSamples = MutableSampleArray2D.createEmptyArray(samples.getMetaData(), maxSamples);
        }
        int offset = 0;
        while (offset < samples.getSampleCount()) {
            // Fills up to the chunk boundary. For example, with maxSamples 5000, 4800 already
            // buffered and a 500-sample block: 200 samples complete the chunk, then the remaining
            // 300 start the next one.
            int samplesToAdd = Math.min(maxSamples - currentSamples.getSampleCount(), samples.getSampleCount() - offset);
            currentSamples.add(samples, offset, samplesToAdd);
            offset += samplesToAdd;
            if (currentSamples.getSampleCount() >= maxSamples) {
                // The full array is handed over without copying. That is why currentSamples is
                // immediately replaced by a fresh array rather than reused.
                queueAverageCalculation(time, ImmutableSampleList2D.createWithoutClone(currentSamples));
                currentSamples = MutableSampleArray2D.createEmptyArray(samples.getMetaData(), maxSamples);
            }
        }
    }

    /**
     * Static so it can be used from close. The CLEANUP phase runs before close on the executor
     * thread.
     */
    private static void queueCleanup(IETMLibrary etmToClose) {
        // Runs after every chunk already queued, so those chunks still see an open instance.
        EXECUTOR.submit(() -> {
            etmToClose.measureExercise(EExercisePhase.CLEANUP);
            etmToClose.close();
        });
    }

    private IETMLibrary createETMInstance(ISampleList2D inputData) {
        ETMConfig config = new ETMConfig();
        // The lead configuration is derived from the input's signal ids, so an instance only fits
        // data with the same metadata.
        config.setLeadConfiguration(ELeadConfiguration.fromSignals(inputData.getMetaData().getSignalIds()));
        config.setSamplingFrequency(inputData.getMetaData().getSamplingFrequency());
        IETMLibrary etmNative = new ETMNative(config);

        // Initialise ETM for exercise measurements
        etmNative.measureExercise(EExercisePhase.INIT);
        return etmNative;
    }

    private void queueAverageCalculation(int elapsedTime, IImmutableSampleList2D samples) {
        // The phase and power-line setting are captured now, so later setter calls affect only
        // chunks queued afterwards.
        EXECUTOR.submit(new AverageCalculator(elapsedTime, getPhaseForState(exerciseState), samples, powerlineFilter));
    }

    private EExercisePhase getPhaseForState(EExerciseStepType state) {
        switch (state) {
            // All three resting postures are treated as reference; any step type not listed falls
            // through to INTERRUPT.
            case Sitting:
            case Supine:
            case Standing:
                return EExercisePhase.REFERENCE;
            case WarmUp:
                return EExercisePhase.WARMUP;
            case Work:
                return EExercisePhase.TEST;
            case Recover:
                return EExercisePhase.RECOVERY;
            default:
                return EExercisePhase.INTERRUPT;
        }
    }

    /**
     * Returns to the initial state: the next wave block creates a new ETM instance and queues
     * cleanup of the current one, and time restarts at 0. Chunks already queued still run.
     */
    public void reset() {
        this.exerciseState = EExerciseStepType.Standing;
        this.currentSamples = null;

        this.referenceTime = 0;
        this.referenceWave = null;
        this.referenceAverage = null;
        this.referenceMeasurements = null;

        this.time = 0;
    }

    /**
     * Queues cleanup behind any pending chunks instead of closing immediately, so those chunks
     * still measure with an open instance.
     */
    @Override
    public void close() {
        if (etm != null) {
            queueCleanup(etm);
            etm = null;
        }
    }

    /**
     * One queued chunk. All inputs are captured at construction on the producer thread; the
     * reference fields of the outer class are read and written on the executor thread.
     */
    private final class AverageCalculator implements Runnable {

        private final EExercisePhase phase;
        private final IImmutableSampleList2D rawInputData;
        private final EPowerlineFilter powerlineFilter;
        private final int elapsedTime;
        private final IETMLibrary etm;

        public AverageCalculator(int elapsedTime, EExercisePhase phase, IImmutableSampleList2D rawInputData, EPowerlineFilter powerlineFilter) {
            this.elapsedTime = elapsedTime;
            // Binds to the ETM instance current at queue time, so replacing the outer etm later
            // does not affect this chunk.
            this.etm = ExerciseMeasurer.this.etm;
            this.phase = phase;
            this.rawInputData = rawInputData;
            this.powerlineFilter = powerlineFilter;
        }

        @Override
        public void run() {
            // The consumer is read once so the same listener gets every result of this run. With
            // no listener, measureExercise still runs but the reference fields are not updated.
            Consumer<ExerciseMeasurementResult> listener = resultConsumer;
            try {
                etm.setRhythmData(filterDataForETM());
                etm.measureExercise(phase);
                if (listener != null) {
                    IImmutableSampleList2D averageLeads = etm.getAverageLeads();
                    if (averageLeads == null) {
                        averageLeads = createEmptyAverageList();
                    }
                    IImmutableMeasurementSet measurements = getStepMeasurements(etm);
                    // A reference-phase chunk overwrites the stored reference. Its own result
                    // therefore carries itself as the reference, and later results carry the
                    // latest reference chunk.
                    if (phase == EExercisePhase.REFERENCE) {
                        referenceTime = elapsedTime;
                        referenceWave = rawInputData;
                        referenceAverage = averageLeads;
                        referenceMeasurements = measurements;
                    }
                    listener.accept(new ExerciseMeasurementResult(true,
                            referenceTime, referenceWave, referenceAverage, referenceMeasurements,
                            elapsedTime, rawInputData, averageLeads, measurements));
                }
            } catch (ETMMeasurementException ex) {
                // ETM could not measure this chunk, so report an invalid result
                if (listener != null) {
                    listener.accept(new ExerciseMeasurementResult(false,
                            referenceTime, referenceWave, referenceAverage, referenceMeasurements,
                            elapsedTime, rawInputData, createEmptyAverageList(), null));
                }
            } catch (Exception ex) {
                LOG.error("Error calculating 10s data in ETM", ex);
                if (listener != null) {
                    listener.accept(new ExerciseMeasurementResult(false,
                            referenceTime, referenceWave, referenceAverage, referenceMeasurements,
                            elapsedTime, rawInputData, createEmptyAverageList(), null));
                }
            }
        }

        protected final ISampleList2D filterDataForETM() {
            IImmutableSampleList2D dataForEtm = rawInputData;
            // The power-line filter runs first, on the original resolution, wrapped in up/down
            // sampling. Its output is copied read-only before the next step.
            if (powerlineFilter != EPowerlineFilter.OFF) {
                IOfflineSignalFilter powerLineFilter = new UpDownSamplingWrapperOfflineFilter(dataForEtm.getMetaData(),
                        metaData -> new OfflineAdaptivePowerlineFilter(metaData, powerlineFilter));
                IMutableSampleList2D filteredData = MutableSampleArray2D.createFilledArray(powerLineFilter.getOutputMetaData(), dataForEtm.getSampleCount());
                powerLineFilter.processOffline(dataForEtm, filteredData);
                dataForEtm = filteredData.cloneReadOnly();
            }
            // Filter resolution to 1 (micro-volts)
            if (dataForEtm.getMetaData().getResolution() != Resolution.ONE_MICRO) {
                IOfflineSignalFilter resolutionFilter = new ResolutionFilter(dataForEtm.getMetaData(), Resolution.ONE_MICRO);
                IMutableSampleList2D resolutionData = MutableSampleArray2D.createFilledArray(resolutionFilter.getOutputMetaData(), dataForEtm.getSampleCount());
                resolutionFilter.processOffline(dataForEtm, resolutionData);
                dataForEtm = resolutionData.cloneReadOnly();
            }
            return dataForEtm;
        }

        /**
         * Global and lead-specific results go into one set, and retainAll then drops everything
         * not in SUPPORTED_STEP_MEASUREMENTS.
         */
        private IImmutableMeasurementSet getStepMeasurements(IETMLibrary etmLibrary) {
            IMutableMeasurementSet measurements = new MutableMeasurementSet();
            etmLibrary.updateGlobalResults(measurements);
            etmLibrary.updateLeadSpecificResults(measurements);
            measurements.retainAll(SUPPORTED_STEP_MEASUREMENTS);
            return ImmutableMeasurementSet.createWithoutClone((IMeasurementSet) measurements);
        }

        /**
         * Sized from ETM's average-beat layout so an invalid result has the same shape as a valid
         * one. Every sample's state is set to 1.
         */
        private IImmutableSampleList2D createEmptyAverageList() {
            IMutableSampleList2D emptyAverages = MutableSampleArray2D.createFilledArray(etm.getAverageDataInfo(), etm.getAverageSampleCount());
            emptyAverages.fillStates(0, emptyAverages.getSampleCount(), (byte) 1);
            return emptyAverages.cloneReadOnly();
        }
    }
}

package ch.schiller.ecg.dataprocessor.saecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.stubs.ecg.QrsDetector;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaEcgLibraryTest {

    private static final SignalMetaData2D META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
            Resolution.ONE_MICRO, SamplingFrequency.of(1000), List.of(EECGSignal.ECG_X, EECGSignal.ECG_Y, EECGSignal.ECG_Z));

    private final SaEcgAcquireModel model = new SaEcgAcquireModel();
    private final AtomicInteger finished = new AtomicInteger();

    /** Plays X, Y, Z of the ECG in 40 ms blocks, triggers where the QRS detector finds R peaks; inverts the beats whose index is in odd. */
    private SaEcgLibrary play(SaEcgConfig config, int[][] ecg, Set<Integer> odd) {
        int[][] xyz = Arrays.copyOfRange(ecg, 2, 5);
        Set<Integer> peaks = new TreeSet<>();
        Arrays.stream(QrsDetector.detect(xyz, 1000)).forEach(peaks::add);
        int beat = 0;
        for (int peak : peaks) {
            if (odd.contains(beat++)) {
                for (int n = peak - 60; n < peak + 60; n++) {
                    xyz[0][n] = -xyz[0][n];
                }
            }
        }
        SaEcgLibrary library = new SaEcgLibrary(ELeadConfiguration.XYZ_Frank_Bipolar, config, model, finished::incrementAndGet);
        for (int from = 0; from < xyz[0].length; from += 40) {
            MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(META, 40);
            for (int n = 0; n < 40; n++) {
                for (int lead = 0; lead < 3; lead++) {
                    block.setValue(n, lead, xyz[lead][from + n]);
                }
                if (peaks.contains(from + n)) {
                    block.setMarker(n, EMarker.QRS_TRIGGER);
                }
            }
            library.processSamples(ImmutableSampleList2D.createWithoutClone(block));
        }
        return library;
    }

    private int value(ENumericSignal signal) {
        return model.measurementsProperty().get().get(signal).getValue();
    }

    private SaEcgConfig config(int targetBeats, double targetNoise) {
        SaEcgConfig config = new SaEcgConfig();
        config.setTargetBeats(targetBeats);
        config.setTargetNoiseMicroVolt(targetNoise);
        return config;
    }

    @Test
    void latePotentialsProlongTheFilteredQrsAndLowerItsEnd() {
        play(config(1000, 0), SyntheticXyzEcg.generate(1000, 20, 75, false, 3, 7), Set.of());
        IImmutableMeasurementSet normal = model.measurementsProperty().get();
        play(config(1000, 0), SyntheticXyzEcg.generate(1000, 20, 75, true, 3, 7), Set.of());

        assertEquals(ESaMasterlead.Saecg_Lead_X, model.masterleadProperty().get());
        assertEquals(ESaPolarity.Saecg_Polarity_Positive, model.polarityProperty().get());
        assertEquals(75, value(ENumericSignal.SAECG_HR));
        assertEquals(24, value(ENumericSignal.SAECG_ACCEPTED_BEATS));
        int qrs = normal.get(ENumericSignal.SAECG_QRS_DURATION_RES).getValue();
        assertTrue(qrs > 80 && qrs < 114 && value(ENumericSignal.SAECG_QRS_DURATION_RES) > qrs + 20, qrs + " ms");
        assertTrue(normal.get(ENumericSignal.SAECG_LAS_DURATION_RES).getValue() < 38 && value(ENumericSignal.SAECG_LAS_DURATION_RES) > 38);
        assertTrue(normal.get(ENumericSignal.SAECG_RMS40MS_RES).getValue() > 2 * value(ENumericSignal.SAECG_RMS40MS_RES));
        assertEquals(value(ENumericSignal.SAECG_QRS_DURATION_RES), model.filteredProperty().get().findMarker(EMarker.QRS_OFFSET, 0)
                - model.filteredProperty().get().findMarker(EMarker.QRS_ONSET, 0));
        assertTrue(model.averageProperty().get().findMarker(EMarker.QRS_ONSET, 0) > 0);
        assertEquals(4, model.filteredProperty().get().getSignalCount());
        assertEquals(0, finished.get());
    }

    @Test
    void averagingLowersTheNoise() {
        play(config(1000, 0), SyntheticXyzEcg.generate(1000, 4, 75, false, 5, 3), Set.of());
        int fewBeats = value(ENumericSignal.SAECG_ESTIMATED_NOISE_RES);
        play(config(1000, 0), SyntheticXyzEcg.generate(1000, 40, 75, false, 5, 3), Set.of());
        assertTrue(fewBeats >= 2 * value(ENumericSignal.SAECG_ESTIMATED_NOISE_RES), fewBeats + " µV");
    }

    @Test
    void beatsUnlikeTheTemplateAreRejected() {
        play(config(1000, 0), SyntheticXyzEcg.generate(1000, 12, 75, false, 3, 5), Set.of(3, 7, 11));
        assertEquals(3, value(ENumericSignal.SAECG_REJECTED_BEATS));
        assertEquals(11, value(ENumericSignal.SAECG_ACCEPTED_BEATS));
    }

    @Test
    void recordingIsCompleteAtTheTargetBeatsOrAtTheNoiseLevelAfterTenSeconds() {
        play(config(5, 0), SyntheticXyzEcg.generate(1000, 12, 75, false, 3, 5), Set.of());
        assertEquals(1, finished.get());
        assertEquals(5, value(ENumericSignal.SAECG_ACCEPTED_BEATS));

        play(config(1000, 100), SyntheticXyzEcg.generate(1000, 9.6, 75, false, 3, 5), Set.of());
        assertEquals(1, finished.get());
        SaEcgLibrary library = play(config(1000, 100), SyntheticXyzEcg.generate(1000, 11, 75, false, 3, 5), Set.of());
        assertEquals(2, finished.get());
        assertEquals(13, value(ENumericSignal.SAECG_ACCEPTED_BEATS));

        library.manualStop();
        library.reset();
        assertEquals(2, finished.get());
        assertNull(model.averageProperty().get());
        assertTrue(model.measurementsProperty().get().getSignals().isEmpty());
    }
}

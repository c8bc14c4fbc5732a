/*
 * Round-trips every kind of recording data through SemaFileWriter and SemaFileLoader, and checks
 * that the loader's validation strength decides which inconsistent or damaged files it rejects.
 * samples builds a small two-lead signal with known values. withRecording hangs a recording, visit
 * and patient onto the data before writing, because the read-back checks walk that chain. allTypes
 * supplies one minimally filled instance of each data class to the parameterized test. The
 * rejection test writes a rescue file once, reopens it under several strengths and finally
 * corrupts one byte.
 */
package ch.schiller.ecg.fileformat.sema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.AbstractEcgData;
import ch.schiller.ecg.fileformat.spi.model.ErgoSpirometryData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.fileformat.spi.model.ExerciseStep;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.fileformat.spi.model.SaEcgData;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.EndRecordEvent;
import ch.schiller.ecg.pdms.model.event.rescue.MarkerEvent;

import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SemaFileTest {

    @TempDir
    Path folder;

    private static IImmutableSampleList2D samples() {
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), List.of(EECGSignal.ECG_I, EECGSignal.ECG_II));
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta, 10);
        for (int idx = 0; idx < 10; idx++) {
            samples.set(idx, 0, 7 * idx, (byte) 0);
            samples.set(idx, 1, -idx, (byte) 0);
        }
        // The mutable array is kept nowhere else, so the returned list is its only holder even
        // without a copy.
        return ImmutableSampleList2D.createWithoutClone(samples);
    }

    /**
     * Links data to a fresh Recording of the data's own recording type, placed in a Visit of
     * patient P-1; ECG data also gets the Standard12 lead configuration. Returns the same object
     * so the call can wrap a constructor.
     */
    private static <T extends RecordingData> T withRecording(T data) {
        Recording recording = new Recording();
        recording.setRecordingType(data.getRecordingType());
        Patient patient = new Patient();
        patient.setPatientId("P-1");
        Visit visit = new Visit();
        patient.addVisit(visit);
        visit.addRecording(recording);
        data.setRecording(recording);
        if (data instanceof AbstractEcgData) {
            ((AbstractEcgData) data).setLeadConfig(ELeadConfiguration.Standard12);
        }
        return data;
    }

    /**
     * Suppliers rather than instances are returned, so each run of the parameterized test builds
     * fresh objects and sample lists. Each entry fills only where its type holds samples: a rhythm
     * list, exercise or spirometry step maps, rescue sample lists or an SA-ECG average.
     */
    static Stream<Supplier<RecordingData>> allTypes() {
        return Stream.of(() -> {
            RestingEcgData d = new RestingEcgData();
            d.setRhythmSampleList(samples());
            return d;
        }, () -> {
            RestingRhythmEcgData d = new RestingRhythmEcgData();
            d.setRhythmSampleList(samples());
            return d;
        }, () -> {
            ExerciseEcgData d = new ExerciseEcgData();
            d.setRhythmSampleList(samples());
            d.setStepMap(new TreeMap<>(Map.of(0, new ExerciseStep(samples(), samples()))));
            return d;
        }, () -> {
            ErgoSpirometryData d = new ErgoSpirometryData();
            d.setRhythmSampleList(samples());
            return d;
        }, () -> {
            SpirometryData d = new SpirometryData();
            // The Pre_FVC step carries one sample list and an empty second list; the round-trip
            // test checks that exactly one sample list comes back.
            d.setStepMap(Map.of(ESpirometryStepType.Pre_FVC, new SpirometryData.SpirometryStep(List.of(samples()), List.of())));
            return d;
        }, () -> {
            RescueData d = new RescueData();
            d.setSampleLists(List.of(samples()));
            return d;
        }, () -> {
            SaEcgData d = new SaEcgData();
            d.setAverageSampleList(samples());
            return d;
        });
    }

    @ParameterizedTest
    @MethodSource("allTypes")
    void eachRecordingDataTypeSurvivesWriteAndRead(Supplier<RecordingData> type) throws Exception {
        RecordingData data = withRecording(type.get());
        Path file = folder.resolve("data.sema3");
        // Written and loaded by URI here and by Path in the other test, so both overloads of
        // storeFile and loadFile are used.
        new SemaFileWriter().storeFile(file.toUri(), data);

        // Loading as the base class RecordingData lets one call serve all seven types, while the
        // concrete class must still come back unchanged.
        RecordingData read = new SemaFileLoader(EValidationStrength.Weak).loadFile(file.toUri(), RecordingData.class);

        assertSame(data.getClass(), read.getClass());
        // The recording id, and the patient id reached through recording, visit and patient, prove
        // that the links set by withRecording survive the file.
        assertEquals(data.getRecording().getId(), read.getRecording().getId());
        assertEquals("P-1", read.getRecording().getVisit().getPatient().getPatientId());
        if (read instanceof RestingEcgData) {
            assertEquals(70 - 7, ((RestingEcgData) read).getRhythmSampleList().getValue(9, 0));
        }
        if (read instanceof SpirometryData) {
            assertEquals(1, ((SpirometryData) read).getStepMap().get(ESpirometryStepType.Pre_FVC).getSampleLists().size());
        }
        if (read instanceof RescueData) {
            // Lead II of sample 9 holds -9.
            assertEquals(-9, ((RescueData) read).findEcgSampleList().orElseThrow().getValue(9, 1));
        }
    }

    @Test
    void loaderRefusesFilesThatBreakItsRules() throws Exception {
        // The rescue data gets an event list with an analysis marker at 100 and an end record at
        // 500, but no start record.
        RescueData rescue = withRecording(new RescueData());
        MutableEventList events = new MutableEventList();
        events.add(new MarkerEvent(ch.schiller.ecg.data.event.EEventType.ANALYSIS_START, 100));
        events.add(new EndRecordEvent(500));
        rescue.setEventList(events.cloneImmutable());
        Path file = folder.resolve("rescue.sema3");
        // Written once; every load below reopens this same file.
        new SemaFileWriter().storeFile(file, rescue);

        // weak validation takes it; strong validation finds the events without a START_RECORD
        new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class);
        assertThrows(SemaFileFormatException.class,
                () -> new SemaFileLoader(EValidationStrength.Strong).loadFile(file, RescueData.class));
        // the wrong data type is refused at any strength
        assertThrows(SemaFileFormatException.class,
                () -> new SemaFileLoader(EValidationStrength.None).loadFile(file, SaEcgData.class));

        // a changed byte breaks the checksum: refused unless validation is off
        try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "rw")) {
            // Reads the byte twenty from the end, seeks back because read advanced the position,
            // and rewrites it with its lowest bit flipped, which always changes the value.
            raf.seek(raf.length() - 20);
            int b = raf.read();
            raf.seek(raf.length() - 20);
            raf.write(b ^ 0x01);
        }
        assertThrows(SemaFileFormatException.class,
                () -> new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class));
    }
}

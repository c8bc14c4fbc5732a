/*
 * Builds one synthetic rescue recording, plus small event lists, for the analysis and report
 * tests. rescueData assembles the patient, visit and recording metadata, the event list from
 * rescueEvents, three wave sample lists at RATE and one 1 Hz trend list. writeFile runs that data
 * through RescueModel on the JavaFX thread via fx, then SemaFileWriter stores it. The compression
 * phases in rescueEvents and the impedance wave use the same windows, so compressing must stay in
 * step with the START_CC and END_CC times. at, cc, endCc and events let tests write an event list
 * in one expression.
 */
package ch.schiller.recording.rescue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IEventList;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisInterruptedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.CCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.DefiElectrodeConnectedEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.MarkerEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EAnalysisResult;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EElectrodeType;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EOperatingModeState;
import ch.schiller.recording.rescue.ui.RescueModel;
import ch.schiller.stubs.ecg.SyntheticEcg;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Test data: a 3.5 minute defibrillator recording (ECG I-III and the pad ECG at 250 Hz, the pad impedance, trends
 * at 1 Hz) with an AED analysis, a shock, two compression phases of mixed quality, a disconnection, an interrupted
 * analysis and a manual event; and helpers to write event lists.
 */
public final class RescueTestData {

    /**
     * Samples per second for every wave list; the trend list uses 1 Hz instead.
     */
    public static final int RATE = 250;
    /**
     * The recording end time, the sample counts and END_RECORD all derive from this value, e.g.
     * 210 × 250 = 52 500 wave samples per lead.
     */
    public static final int DURATION_MS = 210_000;
    /**
     * Absolute start of both visit and recording; tests add event offsets to it, e.g.
     * START.plusSeconds(70) for a cycle that starts at 70 000 ms.
     */
    public static final ZonedDateTime START = ZonedDateTime.of(2026, 3, 2, 9, 15, 0, 0, ZoneId.of("Europe/Zurich"));

    private RescueTestData() {
    }

    /**
     * Writes the recording file {@code rescue-R-1.sema3} into the folder (e.g. the {@code recordings} folder of a data
     * folder, where the store finds it) through the module's save path: the review model filled with the recording
     * fills the data written; run under a display (it starts JavaFX).
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the target folder, which is created with its parents if absent; the path of
        // the written file is printed.
        System.out.println(writeFile(Files.createDirectories(Path.of(args[0]))));
        // Stops the JavaFX toolkit that fx started.
        javafx.application.Platform.exit();
    }

    public static Path writeFile(Path folder) throws Exception {
        RescueData data = rescueData();
        // The model round trip runs on the FX thread; its result is only awaited and never used,
        // so the file below is written from data itself.
        fx(() -> {
            RescueModel model = new RescueModel();
            model.fillModelWithRescueData(data);
            return model.fillRescueDataWithModel(data);
        });
        // The file name is the patient id after "rescue-", followed by the extension that
        // EFileFormat gives for SEMA3.
        Path file = folder.resolve("rescue-R-1." + EFileFormat.SEMA3.getExtension());
        new SemaFileWriter().storeFile(file, data);
        return file;
    }

    public static Event at(int ms, EEventType type) {
        return new MarkerEvent(type, ms);
    }

    /**
     * Rate and depth are narrowed to short because CCEvent takes them that way; values above 32
     * 767 would wrap.
     */
    public static Event cc(int ms, int rate, int depth, ECCRecoil recoil) {
        return new CCEvent(ms, (short) rate, (short) depth, recoil);
    }

    public static Event endCc(int ms) {
        // Every END_CC built here carries the same fixed values, so only its time differs.
        return new EndCCEvent(EEventType.END_CC, ms, (short) 110, (short) 0, (short) 50);
    }

    /**
     * Events are added in argument order, and the mutable list is returned as an immutable copy.
     */
    public static IEventList events(Event... events) {
        MutableEventList list = new MutableEventList();
        for (Event event : events) {
            list.add(event);
        }
        return list.cloneImmutable();
    }

    /** The events of the recording: cycles start at 0, 10 s and 148 s. */
    public static IEventList rescueEvents() {
        MutableEventList list = new MutableEventList();
        // The fixed script has AED mode, an analysis with fibrillation and then a shock, followed
        // by a resuscitation span from 25 s to 200 s. That span holds two compression phases
        // (26–146 s and 160–200 s), split by a second analysis at 148 s that is interrupted, and
        // within them a 4 s pad disconnection from 100 s and a 2 s electrode failure from 170 s.
        List.of(at(0, EEventType.START_RECORD), new OperatingModeEvent(1000, EOperatingModeState.AED),
                new DefiElectrodeConnectedEvent(2000, EElectrodeType.Adult), at(10_000, EEventType.ANALYSIS_START),
                new AnalysisResultEvent(14_000, EAnalysisResult.Fibrillation), at(18_000, EEventType.ANALYSIS_END),
                at(20_000, EEventType.CHARGE), new ShockEvent(24_000, (short) 200, (short) 80),
                at(25_000, EEventType.RESUSCITATION_START), at(26_000, EEventType.START_CC), at(60_000, EEventType.MANUAL),
                at(100_000, EEventType.DEFI_ELECTRODE_DISCONNECTED),
                new DefiElectrodeConnectedEvent(104_000, EElectrodeType.Adult), endCc(146_000),
                at(148_000, EEventType.ANALYSIS_START), new AnalysisInterruptedEvent(150_000, "Motion"),
                at(156_000, EEventType.ANALYSIS_END), at(160_000, EEventType.START_CC),
                at(170_000, EEventType.ELECTRODES_FAILURE_START), at(172_000, EEventType.ELECTRODES_FAILURE_END),
                endCc(200_000), at(200_000, EEventType.RESUSCITATION_END), at(DURATION_MS, EEventType.END_RECORD))
                .forEach(list::add);
        // compressions every 2 s: good, too fast, too shallow, poor recoil
        for (int ms = 28_000; ms < 146_000; ms += 2000) {
            // The quality changes every 10 s in a cycle of four, e.g. ms 38 000 gives 3 % 4 = 3
            // (poor recoil), and 44 000 gives 4 % 4 = 0 (good).
            int phase = ms / 10_000 % 4;
            // In each phase only one of rate, depth or recoil leaves the good values, so each kind
            // of fault appears alone.
            list.add(cc(ms, phase == 1 ? 130 : 110, phase == 2 ? 38 : 52, phase == 3 ? ECCRecoil.Poor : ECCRecoil.Ok));
        }
        // In the second phase every compression is good: 19 of them from 162 000 to 198 000,
        // before END_CC at 200 000.
        for (int ms = 162_000; ms < 200_000; ms += 2000) {
            list.add(cc(ms, 112, 55, ECCRecoil.Ok));
        }
        return list.cloneImmutable();
    }

    /** The rescue recording with its patient, visit, wave data, trends and events. */
    public static RescueData rescueData() {
        Patient patient = new Patient();
        patient.setPatientId("R-1");
        patient.setLastname("Rescue");
        patient.setFirstname("Rita");
        patient.setBirthdate(LocalDate.of(1954, 7, 1));
        patient.setGender(EGender.Female);
        Visit visit = new Visit();
        visit.setStartTime(START);
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.Rescue);
        recording.setStartTime(START);
        // The milliseconds are widened to long before scaling to nanoseconds, because 210 000 × 1
        // 000 000 would overflow an int.
        recording.setEndTime(START.plusNanos(DURATION_MS * 1_000_000L));
        recording.setDeviceModel("AED stand-in");
        visit.addRecording(recording);

        RescueData data = new RescueData();
        data.setRecording(recording);
        data.setLeadConfig(ELeadConfiguration.Defi);
        data.setDisplayedPowerlineFilter(EPowerlineFilter.OFF);
        IEventList events = rescueEvents();
        data.setEventList(events);
        // One sample per 1/RATE s gives 210 × 250 = 52 500; the integer division drops any part
        // second of DURATION_MS.
        int count = DURATION_MS / 1000 * RATE;
        // The lambdas below read the result as ecg[lead][sample].
        int[][] ecg = SyntheticEcg.generate(RATE, DURATION_MS / 1000.0, 90);
        // All three lists share count and RATE: ECG I–III, the pad ECG copied from lead II
        // (ecg[1]), and the impedance. n * 1000 / RATE turns a sample index into ms, e.g. n = 6500
        // gives 26 000, the first compressing sample. The impedance is a sine with amplitude 400
        // at 1.85 cycles per second during compression, and 0 otherwise.
        data.setSampleLists(List.of(waves(List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III), Resolution.ONE_MICRO,
                        count, (lead, n) -> ecg[lead][n]),
                waves(List.of(EECGSignal.ECG_DEFI), Resolution.ONE_MICRO, count, (lead, n) -> ecg[1][n]),
                waves(List.of(EECGSignal.DEFI_DELTA_Z1), Resolution.ONE_MILLI, count,
                        (lead, n) -> compressing(n * 1000 / RATE) ? (int) (400 * Math.sin(n * 2 * Math.PI * 1.85 / RATE)) : 0)));
        // Six trend signals, in the same order as base.
        List<ISignal> trends = List.of(ENumericSignal.HR, ENumericSignal.SPO2_1, ENumericSignal.CO2_E_MMHG,
                ENumericSignal.CO2_PRESS, ENumericSignal.RR_C, ENumericSignal.T1);
        int[] base = {90, 94, 36, 760, 12, 36};
        // One row per second: 210 rows at 1 Hz.
        MutableSampleArray2D trendSamples = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(
                SignalBandwidthFactory.UNDEFINED, EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1), trends),
                DURATION_MS / 1000);
        for (int s = 0; s < DURATION_MS / 1000; s++) {
            for (int signal = 0; signal < trends.size(); signal++) {
                // Each trend moves up to ±3 around its base over a 20 s time scale, with a phase
                // shift by its index, while index 3 (CO2_PRESS) stays flat. E.g. s = 0, signal 0
                // gives 90 + round(3 · sin 0) = 90.
                trendSamples.setValue(s, signal, base[signal] + (signal == 3 ? 0 : (int) Math.round(3 * Math.sin(s / 20.0 + signal))));
            }
        }
        data.setTrendDataLists(List.of(trendSamples.cloneReadOnly()));
        return data;
    }

    /**
     * The start is inclusive and the end exclusive, matching the START_CC/END_CC pairs in
     * rescueEvents.
     */
    private static boolean compressing(int ms) {
        return ms >= 26_000 && ms < 146_000 || ms >= 160_000 && ms < 200_000;
    }

    private interface Wave {
        int value(int lead, int sample);
    }

    /**
     * Fills each lead in turn for count samples at RATE with diagnostic bandwidth, then returns a
     * read-only copy.
     */
    private static IImmutableSampleList2D waves(List<ISignal> signals, Resolution resolution, int count, Wave wave) {
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(
                SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF, resolution, SamplingFrequency.of(RATE), signals), count);
        for (int lead = 0; lead < signals.size(); lead++) {
            for (int n = 0; n < count; n++) {
                samples.setValue(n, lead, wave.value(lead, n));
            }
        }
        return samples.cloneReadOnly();
    }

    /** Runs the code on the JavaFX thread (started once) and returns its result. */
    public static <T> T fx(Callable<T> code) throws Exception {
        try {
            // Platform.startup may succeed only once per JVM, and later calls throw
            // IllegalStateException, which here just means the toolkit is already up.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit runs already
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        // Any throwable, errors included, completes the future exceptionally, so get rethrows it
        // wrapped in an ExecutionException.
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 30 s and then throws TimeoutException, while the FX task itself keeps
        // running.
        return result.get(30, TimeUnit.SECONDS);
    }
}

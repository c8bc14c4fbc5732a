package ch.schiller.recording.iectest;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.cse.ECSEDataset;
import ch.schiller.recording.iectest.cts.ConvertReferenceFiles;
import ch.schiller.recording.iectest.cts.ECTSMeasurement;
import ch.schiller.recording.recg.analyze.worker.MeasureETMWorker;
import ch.schiller.stubs.ecg.EcgCsv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test data of our own: a designed 12-lead waveform for each test signal (rate and size vary with the
 * signal), reference CSV files for ConvertReferenceFiles with the values of that design, and reference
 * XML files put on the class path where the loaders read them.
 */
public final class IecTestData {

    public static final int RATE = 500;
    public static final List<EECGSignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_aVR,
            EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V3, EECGSignal.ECG_V4,
            EECGSignal.ECG_V5, EECGSignal.ECG_V6);
    public static final ECalculatedSignal[] GLOBALS = {ECalculatedSignal.QT, ECalculatedSignal.P_DUR, ECalculatedSignal.PQ, ECalculatedSignal.QRS};
    /** The waves P, a small Q, R, S and T, Hann-shaped: start and length in ms from QRS onset, amplitude in µV. */
    private static final int[][] WAVES = {{-160, 100, 150}, {0, 20, -30}, {20, 50, 1000}, {70, 30, -300}, {240, 140, 300}};
    /** The design's GLOBALS in ms. */
    private static final int[] INTERVALS = {WAVES[4][0] + WAVES[4][1], WAVES[0][1], -WAVES[0][0], WAVES[3][0] + WAVES[3][1]};
    /** Every lead shows the same waves, scaled by its gain (in the order of LEADS). */
    private static final double[] GAINS = {1, 1.2, 0.5, 0.9, 0.6, 0.8, 0.7, 1.1, 1, 0.9, 0.8, 0.6};
    private static final int[] BPM = {50, 60, 75, 80, 100};

    private static Path ctsCsv;

    private IecTestData() {
    }

    /** 12 s (a whole number of beats, so that it loops), 50 to 100 bpm, amplitudes 60 to 120 %, in µV. */
    public static int[][] waveform(Enum<?> w) {
        double rr = 60000.0 / BPM[w.ordinal() % BPM.length];
        int[][] ecg = new int[GAINS.length][RATE * 12];
        for (int n = 0; n < ecg[0].length; n++) {
            double v = 0;
            for (int[] wave : WAVES) {
                double u = ((n * 1000.0 / RATE - 400 - wave[0]) % rr + rr) % rr;
                v += u <= wave[1] ? wave[2] * (1 - Math.cos(2 * Math.PI * u / wave[1])) / 2 : 0;
            }
            for (int lead = 0; lead < GAINS.length; lead++) {
                ecg[lead][n] = (int) Math.round(v * scale(w) * GAINS[lead]);
            }
        }
        return ecg;
    }

    private static double scale(Enum<?> w) {
        return 0.6 + 0.1 * (w.ordinal() % 7);
    }

    public static Path writeWaveform(Path folder, Enum<?> w) throws IOException {
        Files.createDirectories(folder);
        Path file = folder.resolve(w.name() + ".csv");
        try (Writer out = Files.newBufferedWriter(file)) {
            EcgCsv.write(out, RATE, LEADS.stream().map(Enum::name).toArray(String[]::new), waveform(w));
        }
        return file;
    }

    /** The waveform as recorded samples (1 µV, no powerline filter). */
    public static IImmutableSampleList2D samples(Enum<?> w) {
        int[][] ecg = waveform(w);
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
                EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(RATE), new ArrayList<ISignal>(LEADS)), ecg[0].length);
        for (int lead = 0; lead < ecg.length; lead++) {
            for (int n = 0; n < ecg[lead].length; n++) {
                samples.setValue(n, lead, ecg[lead][n]);
            }
        }
        return samples.cloneReadOnly();
    }

    /** What the resting ECG measurement finds in the waveform. */
    public static IImmutableMeasurementSet measure(Enum<?> w) {
        MeasureETMWorker worker = new MeasureETMWorker(samples(w), EPowerlineFilter.OFF, false);
        worker.doETMMeasuring();
        return worker.getMeasuredMeasurements();
    }

    /**
     * Makes the CTS reference files (DC and AC) from our reference CSV files with ConvertReferenceFiles and
     * puts them on the class path, once; returns the folder of the CSV files.
     */
    public static synchronized Path installCtsReference() throws IOException {
        if (ctsCsv == null) {
            Path dir = Files.createTempDirectory("ctsref");
            writeReferenceCsvs(dir);
            Path xml = convert(dir);
            for (String name : new String[] {"cts_normdata_dc.xml", "cts_normdata_ac.xml"}) {
                putOnClassPath(ECTSMeasurement.class, name, Files.readAllBytes(xml.resolve(name)));
            }
            ctsCsv = dir;
        }
        return ctsCsv;
    }

    /** Runs ConvertReferenceFiles on the folder and returns the folder it wrote to (the one it prints). */
    public static Path convert(Path csvDir) throws IOException {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            ConvertReferenceFiles.main(csvDir.toString());
        } finally {
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8).trim();
        return Paths.get(text.substring(text.lastIndexOf(" to ") + 4));
    }

    /** Puts the CSE reference file for the data sets on the class path. */
    public static void installCseReference(ECSEDataset... datasets) throws IOException {
        putOnClassPath(ECSEDataset.class, "cse_ma1_normdata.xml", cseReferenceXml(datasets).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * refcsv, tolcsv and tolcsv_ac with a file per CTS signal: the global lines {@code QT:;<ms>} … and a
     * line per lead measurement, {@code R-Ampl;<mV for I>;…;<mV for V6>} (durations in ms), all from the
     * design of the waveform. Tolerances:
     * 10 ms, and 25 µV (DC) or 50 µV (AC).
     */
    public static void writeReferenceCsvs(Path dir) throws IOException {
        String[] rows = {"PPos-Ampl", "PNeg-Ampl", "Q-Dur", "Q-Ampl", "R-Dur", "R-Ampl", "S-Dur", "S-Ampl", "J-Ampl", "TPos-Ampl", "TNeg-Ampl"};
        int[] waves = {0, -1, 1, 1, 2, 2, 3, 3, -1, 4, -1};
        String[] prefixes = {"QT:", "P:", "PQ:", "QRS:"};
        for (String sub : new String[] {"refcsv", "tolcsv", "tolcsv_ac"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        for (ECTSNormData w : ECTSNormData.values()) {
            StringBuilder ref = new StringBuilder();
            StringBuilder tol = new StringBuilder();
            StringBuilder tolAc = new StringBuilder();
            for (int i = 0; i < GLOBALS.length; i++) {
                ref.append(prefixes[i]).append(';').append(INTERVALS[i]).append('\n');
                tol.append(prefixes[i]).append(";10\n");
                tolAc.append(prefixes[i]).append(";10\n");
            }
            for (int row = 0; row < rows.length; row++) {
                boolean duration = rows[row].endsWith("Dur");
                ref.append(rows[row]);
                tol.append(rows[row]);
                tolAc.append(rows[row]);
                for (double gain : GAINS) {
                    int[] wave = waves[row] < 0 ? new int[3] : WAVES[waves[row]];
                    ref.append(';').append(duration ? String.valueOf(wave[1]) : String.format(Locale.ROOT, "%.3f", wave[2] * scale(w) * gain / 1000));
                    tol.append(duration ? ";10" : ";0.025");
                    tolAc.append(duration ? ";10" : ";0.05");
                }
                ref.append('\n');
                tol.append('\n');
                tolAc.append('\n');
            }
            Files.writeString(dir.resolve("refcsv").resolve(w.name() + ".csv"), ref);
            Files.writeString(dir.resolve("tolcsv").resolve(w.name() + ".csv"), tol);
            Files.writeString(dir.resolve("tolcsv_ac").resolve(w.name() + ".csv"), tolAc);
        }
    }

    /** The CSE reference file: the four intervals (ms) of the design for each data set. */
    public static String cseReferenceXml(Enum<?>... datasets) {
        StringBuilder xml = new StringBuilder("<csenormdata>\n");
        for (Enum<?> w : datasets) {
            xml.append(" <test data=\"").append(w.name()).append("\"><globals>");
            for (ECalculatedSignal signal : GLOBALS) {
                xml.append("<signal id=\"").append(signal.name()).append("\"><value>")
                        .append(INTERVALS[List.of(GLOBALS).indexOf(signal)]).append("</value></signal>");
            }
            xml.append("</globals></test>\n");
        }
        return xml.append("</csenormdata>\n").toString();
    }

    /** Puts the file on the test class path as the resource beside the class (where its loader reads it). */
    public static void putOnClassPath(Class<?> beside, String name, byte[] content) throws IOException {
        try {
            Path root = Paths.get(IecTestData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path target = root.resolve(beside.getPackageName().replace('.', '/')).resolve(name);
            Files.createDirectories(target.getParent());
            Files.write(target, content);
        } catch (java.net.URISyntaxException ex) {
            throw new IOException(ex);
        }
    }
}

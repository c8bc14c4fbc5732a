package ch.schiller.recording.iectest;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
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
import ch.schiller.stubs.ecg.SyntheticEcg;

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
 * Test data of our own: a synthetic 12-lead waveform for each test signal (rate and size vary with the
 * signal), reference CSV files for ConvertReferenceFiles with what the measurement finds in them, and
 * reference XML files put on the class path where the loaders read them. {@code main(dir)} writes the
 * waveforms and reference CSVs for a manual try.
 */
public final class IecTestData {

    public static final int RATE = 500;
    public static final List<EECGSignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_aVR,
            EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2, EECGSignal.ECG_V3, EECGSignal.ECG_V4,
            EECGSignal.ECG_V5, EECGSignal.ECG_V6);
    public static final ECalculatedSignal[] GLOBALS = {ECalculatedSignal.QT, ECalculatedSignal.P_DUR, ECalculatedSignal.PQ, ECalculatedSignal.QRS};

    private static Path ctsCsv;

    private IecTestData() {
    }

    /** Writes the waveforms of all CTS and CSE signals to dir/mecg and the reference CSV files to dir/reference. */
    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        for (Enum<?> w : ECTSNormData.values()) {
            writeWaveform(dir.resolve("mecg"), w);
        }
        for (Enum<?> w : ECSEDataset.values()) {
            writeWaveform(dir.resolve("mecg"), w);
        }
        writeReferenceCsvs(dir.resolve("reference"));
        Files.writeString(dir.resolve("cse_ma1_normdata.xml"), cseReferenceXml(ECSEDataset.values()));
    }

    /** 12 s (a whole number of beats, so that it loops), 50 to 85 bpm, amplitudes 60 to 120 %, in µV. */
    public static int[][] waveform(Enum<?> w) {
        int[][] ecg = SyntheticEcg.generate(RATE, 12, 50 + 5 * (w.ordinal() % 8));
        double scale = 0.6 + 0.1 * (w.ordinal() % 7);
        for (int[] lead : ecg) {
            for (int n = 0; n < lead.length; n++) {
                lead[n] = (int) Math.round(lead[n] * scale);
            }
        }
        return ecg;
    }

    public static Path writeWaveform(Path folder, Enum<?> w) throws IOException {
        Files.createDirectories(folder);
        Path file = folder.resolve(w.name() + ".csv");
        try (Writer out = Files.newBufferedWriter(file)) {
            EcgCsv.write(out, RATE, SyntheticEcg.LEADS, waveform(w));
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

    public static double value(IImmutableMeasurementSet set, ISignal signal, EResolution resolution) {
        Measurement m = set.get(signal);
        return m == null ? 0 : m.getFactor().convertToResolution(resolution, m.getValue());
    }

    /**
     * refcsv, tolcsv and tolcsv_ac with a file per CTS signal: the global lines {@code QT:;<ms>} … and a
     * line per lead measurement, {@code R-Ampl;<mV for I>;…;<mV for V6>} (durations in ms). Tolerances:
     * 10 ms, and 25 µV (DC) or 50 µV (AC).
     */
    public static void writeReferenceCsvs(Path dir) throws IOException {
        String[][] rows = {{"PPos-Ampl", "PPOS_AMPL"}, {"PNeg-Ampl", "PNEG_AMPL"}, {"Q-Dur", "Q_DUR"}, {"Q-Ampl", "Q_AMPL"},
            {"R-Dur", "R_DUR"}, {"R-Ampl", "R_AMPL"}, {"S-Dur", "S_DUR"}, {"S-Ampl", "S_AMPL"}, {"J-Ampl", "J_AMPL"},
            {"TPos-Ampl", "TPOS_AMPL"}, {"TNeg-Ampl", "TNEG_AMPL"}};
        String[] prefixes = {"QT:", "P:", "PQ:", "QRS:"};
        for (String sub : new String[] {"refcsv", "tolcsv", "tolcsv_ac"}) {
            Files.createDirectories(dir.resolve(sub));
        }
        for (ECTSNormData w : ECTSNormData.values()) {
            IImmutableMeasurementSet set = measure(w);
            StringBuilder ref = new StringBuilder();
            StringBuilder tol = new StringBuilder();
            StringBuilder tolAc = new StringBuilder();
            for (int i = 0; i < GLOBALS.length; i++) {
                ref.append(prefixes[i]).append(';').append(Math.round(value(set, GLOBALS[i], EResolution.MILLI))).append('\n');
                tol.append(prefixes[i]).append(";10\n");
                tolAc.append(prefixes[i]).append(";10\n");
            }
            for (String[] row : rows) {
                ELeadMeasurement measurement = ELeadMeasurement.valueOf(row[1]);
                boolean duration = row[0].endsWith("Dur");
                ref.append(row[0]);
                tol.append(row[0]);
                tolAc.append(row[0]);
                for (EECGSignal lead : LEADS) {
                    double v = value(set, measurement.getSignalForLead(lead), duration ? EResolution.MILLI : EResolution.MICRO);
                    ref.append(';').append(duration ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, "%.3f", v / 1000));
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

    /** The CSE reference file: the four intervals (ms) the measurement finds in each data set's waveform. */
    public static String cseReferenceXml(Enum<?>... datasets) {
        StringBuilder xml = new StringBuilder("<csenormdata>\n");
        for (Enum<?> w : datasets) {
            IImmutableMeasurementSet set = measure(w);
            xml.append(" <test data=\"").append(w.name()).append("\"><globals>");
            for (ECalculatedSignal signal : GLOBALS) {
                xml.append("<signal id=\"").append(signal.name()).append("\"><value>")
                        .append(Math.round(value(set, signal, EResolution.MILLI))).append("</value></signal>");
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

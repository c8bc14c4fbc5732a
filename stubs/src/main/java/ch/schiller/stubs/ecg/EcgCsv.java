/*
 * Stand-in part: the ECG file format of the amplifier stand-in (CsvEcgAmplifier). It stands in for
 * the electrodes on a patient.
 */
package ch.schiller.stubs.ecg;

import ch.schiller.ecg.data.EECGSignal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A multi-lead ECG in a text file. Lines starting with # are comments. The first other line is
 * {@code rate=HZ} (samples per second), the next one names the leads, comma-separated (I, II, III,
 * aVR, aVL, aVF, V1 … V6, -aVR, C4r, X, Y, Z, or the names ECG_I …), and every further line holds
 * one sample per lead in µV. Without III, aVR, aVL and aVF they are derived from I and II.
 */
public final class EcgCsv {

    private final int samplingRate;
    private final List<EECGSignal> leads;
    private final int[][] samples;

    private EcgCsv(int samplingRate, List<EECGSignal> leads, int[][] samples) {
        this.samplingRate = samplingRate;
        this.leads = leads;
        this.samples = samples;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public List<EECGSignal> getLeads() {
        return leads;
    }

    /** Samples in µV, [lead][sample]. */
    public int[][] getSamples() {
        return samples;
    }

    public static EcgCsv read(BufferedReader reader) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line.trim());
            }
        }
        if (lines.size() < 3 || !lines.get(0).toLowerCase(Locale.ROOT).startsWith("rate=")) {
            throw new IOException("Expected rate=HZ, the lead names and samples");
        }
        int rate = (int) Math.round(Double.parseDouble(lines.get(0).substring(5).trim()));
        List<EECGSignal> leads = new ArrayList<>();
        for (String name : lines.get(1).split(",")) {
            leads.add(lead(name.trim()));
        }
        List<int[]> columns = new ArrayList<>();
        for (int i = 0; i < leads.size(); i++) {
            columns.add(new int[lines.size() - 2]);
        }
        for (int row = 2; row < lines.size(); row++) {
            String[] values = lines.get(row).split(",");
            if (values.length != leads.size()) {
                throw new IOException("Line " + (row + 1) + " has " + values.length + " values for " + leads.size() + " leads");
            }
            for (int i = 0; i < values.length; i++) {
                columns.get(i)[row - 2] = (int) Math.round(Double.parseDouble(values[i].trim()));
            }
        }
        deriveLimbLeads(leads, columns);
        return new EcgCsv(rate, leads, columns.toArray(new int[0][]));
    }

    private static EECGSignal lead(String name) throws IOException {
        for (EECGSignal signal : EECGSignal.values()) {
            if (signal.isLead() && (signal.getDisplayName(Locale.ROOT).equals(name) || signal.name().equalsIgnoreCase(name))) {
                return signal;
            }
        }
        throw new IOException("Unknown lead " + name);
    }

    private static void deriveLimbLeads(List<EECGSignal> leads, List<int[]> columns) {
        int i = leads.indexOf(EECGSignal.ECG_I);
        int ii = leads.indexOf(EECGSignal.ECG_II);
        if (i < 0 || ii < 0 || leads.contains(EECGSignal.ECG_III)) {
            return;
        }
        int count = columns.get(i).length;
        int[][] derived = new int[4][count];
        for (int n = 0; n < count; n++) {
            int a = columns.get(i)[n];
            int b = columns.get(ii)[n];
            derived[0][n] = b - a;
            derived[1][n] = -Math.round((a + b) / 2f);
            derived[2][n] = Math.round(a - b / 2f);
            derived[3][n] = Math.round(b - a / 2f);
        }
        EECGSignal[] limb = {EECGSignal.ECG_III, EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF};
        for (int k = 0; k < limb.length; k++) {
            leads.add(ii + 1 + k, limb[k]);
            columns.add(ii + 1 + k, derived[k]);
        }
    }

    /** Writes samples ([lead][sample], µV) with the given lead names in this format. */
    public static void write(Writer out, int samplingRate, String[] leadNames, int[][] samples) throws IOException {
        out.write("# ECG for the amplifier stand-in: rate in Hz, lead names, then one line per sample in µV\n");
        out.write("rate=" + samplingRate + "\n" + String.join(",", leadNames) + "\n");
        StringBuilder line = new StringBuilder();
        for (int n = 0; n < samples[0].length; n++) {
            line.setLength(0);
            for (int lead = 0; lead < samples.length; lead++) {
                line.append(lead == 0 ? "" : ",").append(samples[lead][n]);
            }
            out.write(line.append('\n').toString());
        }
    }
}

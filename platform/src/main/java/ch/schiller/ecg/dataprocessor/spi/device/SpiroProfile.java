/*
 * Immutable flow recording that SimuSpiroDevice plays. The constructor and getFlow copy the array,
 * so neither side can change the other's data. read parses a text file into a profile, and the
 * patient-effort flag decides whether playback scales the flow randomly.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A flow curve a spirometer plays or expects: flow in ml/s (expiration positive) at a sampling
 * rate. A patient profile stands for a patient's effort, which varies from trial to trial; a
 * syringe's does not.
 */
public final class SpiroProfile {

    /**
     * Rate of every profile built in SimuSpiroDevice, and of files read without a rate setting.
     */
    public static final int DEFAULT_SAMPLING_HZ = 100;

    private final String name;
    private final int samplingHz;
    private final int[] flow;
    private final boolean patientEffort;

    public SpiroProfile(String name, int samplingHz, int[] flow, boolean patientEffort) {
        // A rate of zero or less is rejected, which also covers a "# rate=0" line in a file.
        if (samplingHz <= 0) {
            throw new IllegalArgumentException("Sampling rate must be positive: " + samplingHz);
        }
        this.name = name;
        this.samplingHz = samplingHz;
        this.flow = flow.clone();
        this.patientEffort = patientEffort;
    }

    /**
     * Reads a profile from a text file: one flow value in l/s a line (of several columns separated
     * by ';', ',' or blanks the last one); lines starting with '#' are comments, "# rate=N" sets the
     * sampling rate in Hz (default 100).
     */
    public static SpiroProfile read(String name, Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int rate = DEFAULT_SAMPLING_HZ;
        // Sized for the worst case of one value per line, then trimmed to count.
        int[] values = new int[lines.size()];
        int count = 0;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.startsWith("#")) {
                // Blanks are removed and case is folded, so "# Rate = 50" sets 50 Hz. Other
                // comment lines are ignored, and a later rate line overrides an earlier one.
                String setting = line.substring(1).replace(" ", "").toLowerCase(Locale.ROOT);
                if (setting.startsWith("rate=")) {
                    rate = Integer.parseInt(setting.substring(5));
                }
            } else if (!line.isEmpty()) {
                // The last column is the flow, so "0.25;1.5" gives 1500 ml/s. A trailing separator
                // leaves no empty last column, because split drops trailing empty strings.
                String[] columns = line.split("[;,\\s]+");
                try {
                    values[count++] = (int) Math.round(Double.parseDouble(columns[columns.length - 1]) * 1000);
                } catch (NumberFormatException ex) {
                    throw new IOException(file + ": not a flow value: " + raw, ex);
                }
            }
        }
        return new SpiroProfile(name, rate, Arrays.copyOf(values, count), true);
    }

    public String getName() {
        return name;
    }

    public int getSamplingHz() {
        return samplingHz;
    }

    /** The flow in ml/s, a copy. */
    public int[] getFlow() {
        return flow.clone();
    }

    /**
     * Gives the length without the copy that getFlow makes.
     */
    public int getSampleCount() {
        return flow.length;
    }

    public boolean isPatientEffort() {
        return patientEffort;
    }

    @Override
    public String toString() {
        return name;
    }
}

/*
 * Stand-in part: the QRS detection shared by the ECG amplifier stand-in and the ECG measurement
 * library stand-in (ETMNative). It stands in for the detectors inside the amplifier and the library.
 */
package ch.schiller.stubs.ecg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds R peaks: the slopes of all leads are summed and smoothed over 80 ms; every stretch above 30 %
 * of the highest value (at least {@link #MIN_SLOPE} µV per sample) is one QRS, and its R peak is the
 * sample that lies farthest from the stretch's starting level, summed over the leads. Two peaks are
 * at least 250 ms apart.
 */
public final class QrsDetector {

    /** Smallest smoothed slope sum, in µV per sample, that counts as a QRS. */
    static final double MIN_SLOPE = 20;

    private QrsDetector() {
    }

    /** @param leads samples in µV, [lead][sample] */
    public static int[] detect(int[][] leads, int samplingRate) {
        int count = leads.length == 0 ? 0 : leads[0].length;
        double[] slope = new double[count];
        for (int[] lead : leads) {
            for (int n = 1; n < count - 1; n++) {
                slope[n] += Math.abs(lead[n + 1] - lead[n - 1]) / 2.0;
            }
        }
        int window = Math.max(1, samplingRate * 80 / 1000);
        double[] smooth = new double[count];
        double sum = 0;
        for (int n = 0; n < count; n++) {
            sum += slope[n] - (n >= window ? slope[n - window] : 0);
            smooth[n] = sum / window;
        }
        double threshold = Math.max(MIN_SLOPE, 0.3 * Arrays.stream(smooth).max().orElse(0));
        int refractory = samplingRate / 4;
        List<Integer> peaks = new ArrayList<>();
        int n = 0;
        while (n < count) {
            if (smooth[n] < threshold) {
                n++;
                continue;
            }
            // the smoothing window trails, so the QRS starts up to one window before the crossing
            int start = Math.max(0, n - window);
            int end = n;
            while (end < count && smooth[end] >= threshold) {
                end++;
            }
            int peak = start;
            double best = -1;
            for (int m = start; m < end; m++) {
                double distance = 0;
                for (int[] lead : leads) {
                    distance += Math.abs(lead[m] - lead[start]);
                }
                if (distance > best) {
                    best = distance;
                    peak = m;
                }
            }
            if (peaks.isEmpty() || peak - peaks.get(peaks.size() - 1) >= refractory) {
                peaks.add(peak);
            }
            n = end;
        }
        return peaks.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Heart rate in beats per minute from the median RR interval, or -1 with fewer than two peaks. */
    public static int heartRate(int[] peaks, int samplingRate) {
        if (peaks.length < 2) {
            return -1;
        }
        int[] rr = new int[peaks.length - 1];
        for (int i = 1; i < peaks.length; i++) {
            rr[i - 1] = peaks[i] - peaks[i - 1];
        }
        Arrays.sort(rr);
        double medianRr = rr.length % 2 == 1 ? rr[rr.length / 2] : (rr[rr.length / 2 - 1] + rr[rr.length / 2]) / 2.0;
        return (int) Math.round(60.0 * samplingRate / medianRr);
    }
}

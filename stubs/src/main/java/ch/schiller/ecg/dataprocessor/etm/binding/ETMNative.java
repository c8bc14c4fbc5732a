/*
 * Stand-in for the native ECG measurement library (ETM). Plain measurements on the samples it is
 * given; it has no interpretation: statement and advice code lists stay empty.
 */
package ch.schiller.ecg.dataprocessor.etm.binding;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.utils.IntegerList;
import ch.schiller.stubs.ecg.QrsDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the R peaks of the rhythm (see {@link QrsDetector}), takes heart rate and RR from the median
 * RR interval and averages all complete beats into 1200 ms with the R peak at {@value #R_POSITION_MS}
 * ms. On the average it places QRS onset and offset, going out from the R peak (at most 150 ms), at
 * the first stretch of {@value #FLAT_MS} ms where the summed slope of all leads stays below 2 % of its
 * QRS maximum, so that a small Q or S wave belongs to the QRS and a P wave before the PR segment does
 * not. The T wave is searched between QRS offset + 60 ms and the next beat's QRS onset (one RR later),
 * the P wave between the previous beat's T offset (or QRS offset) and QRS onset − 20 ms; their onset
 * and offset lie where the summed slope around the wave falls below 10 % of the wave's steepest slope.
 * From these points come the global
 * intervals (ms), the frontal axes (from the wave areas in I and II) and the per-lead amplitudes (µV,
 * against the level 10 ms before QRS onset) and durations (ms).
 */
public class ETMNative implements IETMLibrary {

    static final int R_POSITION_MS = 450;
    private static final String VERSION = "Measurement stand-in 1.0";
    /** Smallest P or T amplitude, averaged over the leads, in µV that counts as a wave. */
    private static final double MIN_WAVE_UV = 15;
    /** Length in ms of the low-slope stretch that ends the QRS on either side. */
    private static final int FLAT_MS = 10;

    private final ETMConfig config;
    private ISampleList2D rhythm;
    private int[][] average;
    private SignalMetaData2D averageMeta;
    private int pOn = -1;
    private int pOff = -1;
    private int qrsOn = -1;
    private int qrsOff = -1;
    private int tOff = -1;
    private int heartRate = -1;
    private int rr = -1;

    public ETMNative(ETMConfig config) {
        this.config = config;
    }

    public static String getVersionStringStatic() {
        return VERSION;
    }

    @Override
    public String getVersionString() {
        return VERSION;
    }

    @Override
    public void setRhythmData(ISampleList2D rhythm) {
        this.rhythm = rhythm;
    }

    @Override
    public void measureExercise(EExercisePhase phase) {
        switch (phase) {
            case INIT:
            case CLEANUP:
                average = null;
                heartRate = -1;
                rr = -1;
                break;
            default:
                measureResting();
        }
    }

    @Override
    public void measureResting() {
        if (rhythm == null || rhythm.getSignalCount() == 0) {
            throw new ETMMeasurementException("No rhythm data");
        }
        int[][] leads = toMicroVolt(rhythm);
        int rate = rate();
        int[] peaks = QrsDetector.detect(leads, rate);
        if (peaks.length < 2) {
            throw new ETMMeasurementException("No beats found");
        }
        heartRate = QrsDetector.heartRate(peaks, rate);
        rr = (int) Math.round(60000.0 / heartRate);
        int before = samples(R_POSITION_MS);
        int length = getAverageSampleCount();
        long[][] sum = new long[leads.length][length];
        int beats = 0;
        for (int peak : peaks) {
            if (peak - before < 0 || peak - before + length > leads[0].length) {
                continue;
            }
            for (int lead = 0; lead < leads.length; lead++) {
                for (int n = 0; n < length; n++) {
                    sum[lead][n] += leads[lead][peak - before + n];
                }
            }
            beats++;
        }
        if (beats == 0) {
            throw new ETMMeasurementException("No complete beat");
        }
        average = new int[leads.length][length];
        for (int lead = 0; lead < leads.length; lead++) {
            for (int n = 0; n < length; n++) {
                average[lead][n] = (int) Math.round(sum[lead][n] / (double) beats);
            }
        }
        averageMeta = getAverageDataInfo();
        findFiducials();
    }

    @Override
    public void setAverageData(ISampleList2D averages) {
        average = toMicroVolt(averages);
        averageMeta = new SignalMetaData2D(averages.getMetaData().getSignalBandwidth(), averages.getMetaData().getPowerlineFilter(),
                Resolution.ONE_MICRO, averages.getMetaData().getSamplingFrequency(), averages.getMetaData().getSignalIds());
    }

    @Override
    public void setHR(int heartRate) {
        this.heartRate = heartRate;
    }

    @Override
    public void setRR(int rr) {
        this.rr = rr;
    }

    @Override
    public void remeasureResting(int pOn, int pOff, int qrsOn, int qrsOff, int tOff) {
        requireAverage();
        findFiducials();
        this.qrsOn = qrsOn;
        this.qrsOff = qrsOff;
        this.pOn = pOn != 0 ? pOn : this.pOn;
        this.pOff = pOff != 0 ? pOff : this.pOff;
        this.tOff = tOff != 0 ? tOff : this.tOff;
    }

    private void requireAverage() {
        if (average == null) {
            throw new ETMMeasurementException("Nothing measured");
        }
    }

    private int rate() {
        SignalMetaData2D meta = rhythm != null ? rhythm.getMetaData() : averageMeta;
        return (int) Math.round(meta != null ? meta.getSamplingFrequency().getHertz() : config.getSamplingFrequency().getHertz());
    }

    private int samples(double ms) {
        return (int) Math.round(ms * rate() / 1000);
    }

    private double ms(int samples) {
        return samples * 1000.0 / rate();
    }

    private static int[][] toMicroVolt(ISampleList2D list) {
        Resolution resolution = list.getMetaData().getResolution();
        int[][] leads = new int[list.getSignalCount()][list.getSampleCount()];
        for (int lead = 0; lead < leads.length; lead++) {
            for (int n = 0; n < list.getSampleCount(); n++) {
                leads[lead][n] = resolution.convertIntToResolution(list.getValue(n, lead), Resolution.ONE_MICRO);
            }
        }
        return leads;
    }

    /** Places the five fiducial points on the average; the R peak is at {@link #R_POSITION_MS}. */
    private void findFiducials() {
        int length = average[0].length;
        int r = Math.min(samples(R_POSITION_MS), length - 2);
        double[] slope = new double[length];
        for (int[] lead : average) {
            for (int n = 1; n < length - 1; n++) {
                slope[n] += Math.abs(lead[n + 1] - lead[n - 1]);
            }
        }
        double maxSlope = 0;
        for (int n = Math.max(1, r - samples(60)); n <= r + samples(60) && n < length - 1; n++) {
            maxSlope = Math.max(maxSlope, slope[n]);
        }
        qrsOn = qrsEnd(slope, r, -1, 0.02 * maxSlope);
        qrsOff = qrsEnd(slope, r, 1, 0.02 * maxSlope);
        int beat = rr > 0 ? samples(rr) : length;
        tOff = findWave(slope, Math.min(length - 2, qrsOff + samples(60)), Math.min(length - 2, qrsOn + beat - 1))[1];
        int[] pWave = findWave(slope, Math.max(1, (tOff >= 0 ? tOff : qrsOff) - beat + 1), qrsOn - samples(20));
        pOn = pWave[0];
        pOff = pWave[1];
    }

    /** From the R peak outwards (step -1 or 1) to the first sample of a stretch of FLAT_MS below the limit. */
    private int qrsEnd(double[] slope, int r, int step, double limit) {
        int bound = step < 0 ? Math.max(1, r - samples(150)) : Math.min(slope.length - 2, r + samples(150));
        int n = r;
        int low = 0;
        while (n != bound && low < samples(FLAT_MS)) {
            n += step;
            low = slope[n] < limit ? low + 1 : 0;
        }
        return n - step * Math.max(0, low - 1);
    }

    /**
     * Onset and offset of the largest wave between from and to: from the wave's peak deviation the
     * search goes out to the steepest point on each side and on until the slope falls below 10 % of
     * the steeper one. -1 and -1 when the wave is too small.
     */
    private int[] findWave(double[] slope, int from, int to) {
        int peak = -1;
        double peakDeviation = 0;
        for (int n = from; n <= to; n++) {
            double d = 0;
            for (int[] lead : average) {
                d += Math.abs(lead[n] - lead[baseIdx()]);
            }
            if (d > peakDeviation) {
                peakDeviation = d;
                peak = n;
            }
        }
        if (peak < 0 || peakDeviation / average.length < MIN_WAVE_UV) {
            return new int[] {-1, -1};
        }
        int left = steepest(slope, Math.max(from, peak - samples(150)), peak);
        int right = steepest(slope, peak, Math.min(to, peak + samples(150)));
        double limit = 0.1 * Math.max(slope[left], slope[right]);
        int on = left;
        while (on > from && slope[on - 1] >= limit) {
            on--;
        }
        int off = right;
        while (off < to && slope[off + 1] >= limit) {
            off++;
        }
        return new int[] {on, off};
    }

    private static int steepest(double[] slope, int from, int to) {
        int best = from;
        for (int n = from; n <= to; n++) {
            best = slope[n] > slope[best] ? n : best;
        }
        return best;
    }

    /** Amplitudes are measured against the level 10 ms before QRS onset. */
    private int baseIdx() {
        return Math.max(0, qrsOn - samples(10));
    }

    @Override
    public IImmutableMeasurementSet getGlobalResults() {
        IMutableMeasurementSet results = new MutableMeasurementSet();
        updateGlobalResults(results);
        return results.cloneReadOnly();
    }

    @Override
    public void updateGlobalResults(IMutableMeasurementSet m) {
        requireAverage();
        if (heartRate > 0) {
            m.put(new Measurement(ENumericSignal.HR, EResolution.NONE, heartRate));
            m.put(new Measurement(ECalculatedSignal.ETM_HR, EResolution.NONE, heartRate));
        }
        if (rr > 0) {
            m.put(new Measurement(ECalculatedSignal.ETM_RR, EResolution.MILLI, rr));
        }
        put(m, ECalculatedSignal.QRS_ON, EResolution.NONE, qrsOn);
        put(m, ECalculatedSignal.QRS_OFF, EResolution.NONE, qrsOff);
        put(m, ECalculatedSignal.P_ON, EResolution.NONE, pOn);
        put(m, ECalculatedSignal.P_OFF, EResolution.NONE, pOff);
        put(m, ECalculatedSignal.T_OFF, EResolution.NONE, tOff);
        m.put(new Measurement(ECalculatedSignal.QRS, EResolution.MILLI, (int) Math.round(ms(qrsOff - qrsOn))));
        putAxis(m, ECalculatedSignal.AXIS_QRS, qrsOn, qrsOff);
        if (pOn >= 0 && pOff > pOn) {
            m.put(new Measurement(ECalculatedSignal.P_DUR, EResolution.MILLI, (int) Math.round(ms(pOff - pOn))));
            m.put(new Measurement(ECalculatedSignal.PQ, EResolution.MILLI, (int) Math.round(ms(qrsOn - pOn))));
            putAxis(m, ECalculatedSignal.AXIS_P, pOn, pOff);
        }
        if (tOff > qrsOff) {
            double qt = ms(tOff - qrsOn);
            m.put(new Measurement(ECalculatedSignal.QT, EResolution.MILLI, (int) Math.round(qt)));
            putAxis(m, ECalculatedSignal.AXIS_T, qrsOff, tOff);
            if (rr > 0) {
                double rrSeconds = rr / 1000.0;
                putMs(m, ECalculatedSignal.QTC, qt / Math.sqrt(rrSeconds));
                putMs(m, ECalculatedSignal.QTC_FRIDERICIA, qt / Math.cbrt(rrSeconds));
                putMs(m, ECalculatedSignal.QTC_FRAMINGHAM, qt + 154 * (1 - rrSeconds));
                putMs(m, ECalculatedSignal.QTC_HODGES, qt + 1.75 * (60000.0 / rr - 60));
            }
        }
        int svi = -amplitude(EECGSignal.ECG_V1, false);
        int sviii = -amplitude(EECGSignal.ECG_V3, false);
        if (has(EECGSignal.ECG_V1) && has(EECGSignal.ECG_V5) && has(EECGSignal.ECG_V6)) {
            putUv(m, ECalculatedSignal.SOKOLOW_LYON_IDX,
                    svi + Math.max(amplitude(EECGSignal.ECG_V5, true), amplitude(EECGSignal.ECG_V6, true)));
        }
        if (has(EECGSignal.ECG_aVL) && has(EECGSignal.ECG_V3)) {
            putUv(m, ECalculatedSignal.CORNELL_VOLTAGE, amplitude(EECGSignal.ECG_aVL, true) + sviii);
        }
        if (has(EECGSignal.ECG_I) && has(EECGSignal.ECG_III)) {
            putUv(m, ECalculatedSignal.LEWIS_IDX, amplitude(EECGSignal.ECG_I, true) - amplitude(EECGSignal.ECG_III, false)
                    - amplitude(EECGSignal.ECG_III, true) + amplitude(EECGSignal.ECG_I, false));
        }
    }

    private static void put(IMutableMeasurementSet m, ISignal signal, EResolution resolution, int value) {
        if (value >= 0) {
            m.put(new Measurement(signal, resolution, value));
        }
    }

    private static void putMs(IMutableMeasurementSet m, ISignal signal, double ms) {
        m.put(new Measurement(signal, EResolution.MILLI, (int) Math.round(ms)));
    }

    private static void putUv(IMutableMeasurementSet m, ISignal signal, int microVolt) {
        m.put(new Measurement(signal, EResolution.MICRO, microVolt));
    }

    /** Frontal axis of a wave from its areas in I and II (or aVF). */
    private void putAxis(IMutableMeasurementSet m, ISignal signal, int from, int to) {
        int i = index(EECGSignal.ECG_I);
        int ii = index(EECGSignal.ECG_II);
        int avf = index(EECGSignal.ECG_aVF);
        if (i < 0 || (ii < 0 && avf < 0)) {
            return;
        }
        double x = area(i, from, to);
        double y = ii >= 0 ? (2 * area(ii, from, to) - x) / Math.sqrt(3) : 2 * area(avf, from, to) / Math.sqrt(3);
        m.put(new Measurement(signal, EResolution.NONE, (int) Math.round(Math.toDegrees(Math.atan2(y, x)))));
    }

    private double area(int lead, int from, int to) {
        double sum = 0;
        for (int n = from; n <= to; n++) {
            sum += average[lead][n] - average[lead][baseIdx()];
        }
        return sum;
    }

    private int index(ISignal lead) {
        return averageMeta.getSignalIdx(lead);
    }

    private boolean has(ISignal lead) {
        return index(lead) >= 0;
    }

    /** The R (positive) or S (negative, as a negative value) amplitude of the lead in µV, 0 if absent. */
    private int amplitude(ISignal lead, boolean positive) {
        int idx = index(lead);
        if (idx < 0) {
            return 0;
        }
        int extreme = 0;
        for (int n = qrsOn; n <= qrsOff; n++) {
            int d = average[idx][n] - average[idx][baseIdx()];
            extreme = positive ? Math.max(extreme, d) : Math.min(extreme, d);
        }
        return extreme;
    }

    @Override
    public void updateLeadSpecificResults(IMutableMeasurementSet m) {
        requireAverage();
        for (int idx = 0; idx < average.length; idx++) {
            ISignal lead = averageMeta.getSignal(idx);
            if (lead instanceof EECGSignal && ((EECGSignal) lead).isLead()) {
                measureLead(m, lead, average[idx]);
            }
        }
    }

    private void measureLead(IMutableMeasurementSet m, ISignal lead, int[] a) {
        int base = a[baseIdx()];
        List<int[]> deflections = deflections(a, base, qrsOn, qrsOff);
        int rIdx = -1;
        for (int k = 0; k < deflections.size(); k++) {
            if (deflections.get(k)[2] > 0 && (rIdx < 0 || deflections.get(k)[2] > deflections.get(rIdx)[2])) {
                rIdx = k;
            }
        }
        if (rIdx >= 0) {
            putDeflection(m, lead, ELeadMeasurement.R_AMPL, ELeadMeasurement.R_DUR, deflections.get(rIdx));
        }
        int[] q = extreme(deflections, 0, rIdx < 0 ? deflections.size() : rIdx);
        if (q != null) {
            putDeflection(m, lead, ELeadMeasurement.Q_AMPL, ELeadMeasurement.Q_DUR, q);
        }
        int[] s = rIdx < 0 ? null : extreme(deflections, rIdx + 1, deflections.size());
        if (s != null) {
            putDeflection(m, lead, ELeadMeasurement.S_AMPL, ELeadMeasurement.S_DUR, s);
        }
        if (pOn >= 0) {
            putPeak(m, lead, ELeadMeasurement.PPOS_AMPL, ELeadMeasurement.PNEG_AMPL, a, base, pOn, pOff);
        }
        if (tOff > qrsOff) {
            putPeak(m, lead, ELeadMeasurement.TPOS_AMPL, ELeadMeasurement.TNEG_AMPL, a, base, qrsOff, tOff);
            m.put(new Measurement(ELeadMeasurement.QT_INTV.getSignalForLead(lead), EResolution.MILLI,
                    (int) Math.round(ms(tOff - qrsOn))));
        }
        putUv(m, ELeadMeasurement.J_AMPL.getSignalForLead(lead), a[qrsOff] - base);
        ELeadMeasurement[] amplitudes = {ELeadMeasurement.J10_AMPL, ELeadMeasurement.J20_AMPL, ELeadMeasurement.J30_AMPL,
                ELeadMeasurement.J40_AMPL, ELeadMeasurement.J50_AMPL, ELeadMeasurement.J60_AMPL, ELeadMeasurement.J70_AMPL,
                ELeadMeasurement.J80_AMPL, ELeadMeasurement.J90_AMPL, ELeadMeasurement.J100_AMPL};
        ELeadMeasurement[] slopes = {ELeadMeasurement.J10_SLP, ELeadMeasurement.J20_SLP, ELeadMeasurement.J30_SLP,
                ELeadMeasurement.J40_SLP, ELeadMeasurement.J50_SLP, ELeadMeasurement.J60_SLP, ELeadMeasurement.J70_SLP,
                ELeadMeasurement.J80_SLP, ELeadMeasurement.J90_SLP, ELeadMeasurement.J100_SLP};
        for (int k = 0; k < amplitudes.length; k++) {
            int n = qrsOff + samples(10 * (k + 1));
            if (n + 1 < a.length) {
                putUv(m, amplitudes[k].getSignalForLead(lead), a[n] - base);
                // µV per second at the point: slope over the neighbouring samples
                putUv(m, slopes[k].getSignalForLead(lead), (int) Math.round((a[n + 1] - a[n - 1]) * rate() / 2.0));
            }
        }
        int j80 = qrsOff + samples(80);
        if (j80 < a.length) {
            putUv(m, ELeadMeasurement.ST_SLP.getSignalForLead(lead), (int) Math.round((a[j80] - a[qrsOff]) / 0.08));
            double integral = 0;
            for (int n = qrsOff; n < j80; n++) {
                integral += (a[n] - base) / (double) rate();
            }
            putUv(m, ELeadMeasurement.ST_INTEG.getSignalForLead(lead), (int) Math.round(integral));
        }
    }

    /** The runs of one sign of a − base between from and to: start, end, extreme (µV). */
    private static List<int[]> deflections(int[] a, int base, int from, int to) {
        List<int[]> runs = new ArrayList<>();
        int start = from;
        for (int n = from; n <= to; n++) {
            boolean end = n == to || Integer.signum(a[n + 1] - base) != Integer.signum(a[start] - base);
            if (end) {
                int extreme = 0;
                for (int k = start; k <= n; k++) {
                    int d = a[k] - base;
                    extreme = Math.abs(d) > Math.abs(extreme) ? d : extreme;
                }
                if (extreme != 0) {
                    runs.add(new int[] {start, n, extreme});
                }
                start = n + 1;
            }
        }
        return runs;
    }

    /** The deepest negative run among runs[from, to), or null. */
    private static int[] extreme(List<int[]> runs, int from, int to) {
        int[] best = null;
        for (int k = from; k < to; k++) {
            if (runs.get(k)[2] < 0 && (best == null || runs.get(k)[2] < best[2])) {
                best = runs.get(k);
            }
        }
        return best;
    }

    private void putDeflection(IMutableMeasurementSet m, ISignal lead, ELeadMeasurement amplitude, ELeadMeasurement duration, int[] run) {
        putUv(m, amplitude.getSignalForLead(lead), run[2]);
        m.put(new Measurement(duration.getSignalForLead(lead), EResolution.MILLI, (int) Math.round(ms(run[1] - run[0] + 1))));
    }

    private static void putPeak(IMutableMeasurementSet m, ISignal lead, ELeadMeasurement positive, ELeadMeasurement negative,
            int[] a, int base, int from, int to) {
        int max = 0;
        int min = 0;
        for (int n = from; n <= to; n++) {
            max = Math.max(max, a[n] - base);
            min = Math.min(min, a[n] - base);
        }
        if (max >= MIN_WAVE_UV) {
            putUv(m, positive.getSignalForLead(lead), max);
        }
        if (min <= -MIN_WAVE_UV) {
            putUv(m, negative.getSignalForLead(lead), min);
        }
    }

    @Override
    public IImmutableSampleList2D getAverageLeads() {
        if (average == null) {
            return null;
        }
        MutableSampleArray2D list = MutableSampleArray2D.createFilledArray(averageMeta, average[0].length);
        for (int lead = 0; lead < average.length; lead++) {
            for (int n = 0; n < average[0].length; n++) {
                list.setValue(n, lead, average[lead][n]);
            }
        }
        mark(list, pOn, EMarker.P_ONSET);
        mark(list, pOff, EMarker.P_OFFSET);
        mark(list, qrsOn, EMarker.QRS_ONSET);
        mark(list, qrsOff, EMarker.QRS_OFFSET);
        mark(list, tOff, EMarker.T_OFFSET);
        return list.cloneReadOnly();
    }

    private static void mark(MutableSampleArray2D list, int idx, EMarker marker) {
        if (idx >= 0 && idx < list.getSampleCount()) {
            list.setMarker(idx, marker);
        }
    }

    @Override
    public SignalMetaData2D getAverageDataInfo() {
        if (rhythm != null) {
            SignalMetaData2D meta = rhythm.getMetaData();
            return new SignalMetaData2D(meta.getSignalBandwidth(), meta.getPowerlineFilter(), Resolution.ONE_MICRO,
                    meta.getSamplingFrequency(), meta.getSignalIds());
        }
        return averageMeta != null ? averageMeta : new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, config.getSamplingFrequency(), config.getLeadConfiguration().getSignals());
    }

    @Override
    public int getAverageSampleCount() {
        return samples(AVERAGE_LENGTH_MS);
    }

    /**
     * This stub has no interpretation and always returns an empty code list, unlike the ETM
     * library, which fills it with the codes of its interpretation statements for the measured
     * ECG.
     */
    @Override
    public IntegerList getInterpretationCodes() {
        return new IntegerList(0);
    }

    /**
     * The advice code list is always empty in this stub, unlike the ETM library, which fills it
     * along with the interpretation statements.
     */
    @Override
    public IntegerList getAdviceCodes() {
        return new IntegerList(0);
    }

    @Override
    public void close() {
        rhythm = null;
        average = null;
    }
}

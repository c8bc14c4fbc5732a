/*
 * Stand-in for the native SA-ECG library (signal-averaged ECG): it averages the X, Y and Z beats it
 * is fed, band-pass filters the average and measures the vector magnitude of the filtered average
 * (filtered QRS duration, RMS40, LAS40, noise). Plain arithmetic on the samples it is given.
 */
package ch.schiller.ecg.dataprocessor.saecg;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.ISignalBandwidth;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.filter.Biquad;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A beat is the window from {@value #BEFORE_MS} ms before to {@value #AFTER_MS} ms after a
 * QRS_TRIGGER of the wave data. The first valid beat is the template (the reference); its master lead
 * is the one of X, Y, Z with the largest swing over the QRS ({@value #QRS_HALF_MS} ms around the
 * trigger), its polarity the sign of the larger deflection there. Each further beat is shifted by up
 * to {@value #SHIFT_MS} ms to correlate best with the template over the QRS of the master lead and is
 * averaged when that correlation reaches the config's minimum and all its samples are valid; else it
 * is rejected (while the template has no partner yet, the rejected beat becomes the template).
 * <p>
 * After each beat the model gets the average (X, Y, Z; QRS onset and offset where the spatial
 * velocity passes 10 % of its QRS maximum, searched inwards from 150 ms around the trigger), the
 * filtered average (each lead high- and low-pass filtered forwards and backwards) with its vector
 * magnitude, and the measurements. On the magnitude: the noise is its RMS over the 40 ms from 40 ms
 * into the beat; the filtered QRS begins and ends where its 5 ms mean passes the noise window's mean
 * + 3 SD, searched from 200 ms before the trigger on and from 250 ms after it back; RMS40 is the RMS
 * of its last 40 ms, LAS the time it has stayed below 40 µV before the end. The heart rate comes
 * from the mean interval of all triggers. The recording is complete at the config's number of
 * averaged beats, or once the noise reaches the config's level after at least 10 s.
 */
public final class SaEcgLibrary {

    static final int BEFORE_MS = 300;
    static final int AFTER_MS = 400;
    static final int SHIFT_MS = 5;
    static final int QRS_HALF_MS = 60;
    private static final long MIN_NOISE_STOP_MS = 10_000;
    private static final double LAS_LEVEL_UV = 40;
    private static final List<ISignal> FILTERED = List.of(EECGSignal.SAECG_X_FILTERED, EECGSignal.SAECG_Y_FILTERED,
            EECGSignal.SAECG_Z_FILTERED, EECGSignal.SAECG_VECTOR_FILTERED);

    private final List<ISignal> leads;
    private final SaEcgConfig config;
    private final SaEcgAcquireModel model;
    private final Runnable onFinished;

    private SignalMetaData2D input;
    private double rate;
    private int before;
    private int width;
    private int shift;
    private double[][] ring;
    private boolean[] ringValid;
    private long received;
    private final Deque<Long> triggers = new ArrayDeque<>();
    private long firstTrigger = -1;
    private long lastTrigger;
    private int triggerCount;
    private double[][] template;
    private double[][] sum;
    private int master;
    private ESaPolarity polarity;
    private int accepted;
    private int rejected;
    private boolean finished;

    /**
     * @param leadConfig its X, Y and Z leads are averaged
     * @param onFinished called once the recording is complete (on the thread that fed the last samples or
     *                   that stopped it)
     */
    public SaEcgLibrary(ELeadConfiguration leadConfig, SaEcgConfig config, SaEcgAcquireModel model, Runnable onFinished) {
        this.leads = leadConfig.getCorrespondingXyzSignals();
        this.config = config;
        this.model = model;
        this.onFinished = onFinished;
        model.clear();
    }

    /** Takes a block of wave data; blocks without the X, Y and Z leads are passed over. */
    public synchronized void processSamples(ISampleList2D samples) {
        SignalMetaData2D meta = samples.getMetaData();
        int[] columns = leads.stream().mapToInt(meta::getSignalIdx).toArray();
        if (finished || leads.isEmpty() || Arrays.stream(columns).anyMatch(c -> c < 0)) {
            return;
        }
        if (input == null) {
            start(meta);
        }
        double toMicroVolt = meta.getResolution().convertDoubleToResolution(1, Resolution.ONE_MICRO);
        for (int n = 0; n < samples.getSampleCount(); n++, received++) {
            int slot = (int) (received % ringValid.length);
            boolean valid = true;
            for (int lead = 0; lead < 3; lead++) {
                ring[lead][slot] = samples.getValue(n, columns[lead]) * toMicroVolt;
                valid &= samples.isSampleValid(n, columns[lead]);
            }
            ringValid[slot] = valid;
            if (samples.isMarkerSet(n, EMarker.QRS_TRIGGER)) {
                triggers.add(received);
            }
        }
        while (!finished && !triggers.isEmpty() && triggers.peek() - before + width + shift <= received) {
            beat(triggers.poll());
        }
    }

    /** Ends the recording with the beats averaged so far. */
    public synchronized void manualStop() {
        finish();
    }

    /** Drops the recording; nothing more is published. */
    public synchronized void reset() {
        finished = true;
        model.clear();
    }

    private void start(SignalMetaData2D meta) {
        input = meta;
        rate = meta.getSamplingFrequency().getHertz();
        before = samples(BEFORE_MS);
        width = before + samples(AFTER_MS);
        shift = samples(SHIFT_MS);
        int capacity = (int) Math.ceil(rate * 4);
        ring = new double[3][capacity];
        ringValid = new boolean[capacity];
    }

    private void beat(long trigger) {
        if (firstTrigger < 0) {
            firstTrigger = trigger;
        }
        lastTrigger = trigger;
        triggerCount++;
        long start = trigger - before;
        if (start - shift < 0 || start - shift < received - ringValid.length) {
            return;
        }
        if (template == null) {
            if (valid(start)) {
                startTemplate(start);
            } else {
                rejected++;
            }
        } else {
            int bestShift = 0;
            double best = -2;
            for (int s = -shift; s <= shift; s++) {
                double correlation = correlation(start + s);
                if (correlation > best) {
                    best = correlation;
                    bestShift = s;
                }
            }
            if (best >= config.getMinCorrelation() && valid(start + bestShift)) {
                for (int lead = 0; lead < 3; lead++) {
                    for (int n = 0; n < width; n++) {
                        sum[lead][n] += value(lead, start + bestShift + n);
                    }
                }
                accepted++;
            } else {
                rejected++;
                if (accepted == 1 && valid(start)) {
                    startTemplate(start);
                }
            }
        }
        if (accepted > 0) {
            double noise = publish();
            if (accepted >= config.getTargetBeats() || (noise <= config.getTargetNoiseMicroVolt()
                    && received * 1000 / rate >= MIN_NOISE_STOP_MS)) {
                finish();
            }
        }
    }

    private void finish() {
        if (!finished) {
            finished = true;
            onFinished.run();
        }
    }

    private void startTemplate(long start) {
        template = new double[3][width];
        double largestSwing = -1;
        for (int lead = 0; lead < 3; lead++) {
            for (int n = 0; n < width; n++) {
                template[lead][n] = value(lead, start + n);
            }
            double base = template[lead][before - samples(QRS_HALF_MS)];
            double max = base;
            double min = base;
            for (int n = before - samples(QRS_HALF_MS); n < before + samples(QRS_HALF_MS); n++) {
                max = Math.max(max, template[lead][n]);
                min = Math.min(min, template[lead][n]);
            }
            if (max - min > largestSwing) {
                largestSwing = max - min;
                master = lead;
                polarity = max - base >= base - min ? ESaPolarity.Saecg_Polarity_Positive : ESaPolarity.Saecg_Polarity_Negative;
            }
        }
        sum = new double[3][];
        for (int lead = 0; lead < 3; lead++) {
            sum[lead] = template[lead].clone();
        }
        accepted = 1;
    }

    /** Pearson correlation of the beat starting at start with the template, over the QRS of the master lead. */
    private double correlation(long start) {
        int from = before - samples(QRS_HALF_MS);
        int count = 2 * samples(QRS_HALF_MS);
        double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
        for (int n = from; n < from + count; n++) {
            double a = template[master][n];
            double b = value(master, start + n);
            sa += a;
            sb += b;
            saa += a * a;
            sbb += b * b;
            sab += a * b;
        }
        double cov = sab - sa * sb / count;
        double var = (saa - sa * sa / count) * (sbb - sb * sb / count);
        return var <= 0 ? 0 : cov / Math.sqrt(var);
    }

    private boolean valid(long start) {
        for (long n = start; n < start + width; n++) {
            if (!ringValid[(int) (n % ringValid.length)]) {
                return false;
            }
        }
        return true;
    }

    private double value(int lead, long sample) {
        return ring[lead][(int) (sample % ringValid.length)];
    }

    /** Computes and publishes the result of the beats averaged so far; returns the noise in µV. */
    private double publish() {
        double[][] average = new double[3][width];
        double[][] filtered = new double[4][width];
        double lowPass = Math.min(config.getLowPassHz(), 0.45 * rate);
        for (int lead = 0; lead < 3; lead++) {
            for (int n = 0; n < width; n++) {
                average[lead][n] = sum[lead][n] / accepted;
            }
            filtered[lead] = average[lead].clone();
            Biquad.highPass(config.getHighPassHz(), rate).filtfilt(filtered[lead]);
            Biquad.lowPass(lowPass, rate).filtfilt(filtered[lead]);
        }
        double[] magnitude = filtered[3];
        for (int n = 0; n < width; n++) {
            magnitude[n] = Math.sqrt(filtered[0][n] * filtered[0][n] + filtered[1][n] * filtered[1][n]
                    + filtered[2][n] * filtered[2][n]);
        }
        int noiseFrom = samples(40);
        int noiseTo = noiseFrom + samples(40);
        double mean = 0, square = 0;
        for (int n = noiseFrom; n < noiseTo; n++) {
            mean += magnitude[n];
            square += magnitude[n] * magnitude[n];
        }
        mean /= noiseTo - noiseFrom;
        square /= noiseTo - noiseFrom;
        double noise = Math.sqrt(square);
        double threshold = mean + 3 * Math.sqrt(Math.max(0, square - mean * mean));
        int onset = -1;
        for (int n = before - samples(200); n < before && onset < 0; n++) {
            onset = mean(magnitude, n) > threshold ? n : -1;
        }
        int offset = -1;
        for (int n = before + samples(250); n > before && offset < 0; n--) {
            offset = mean(magnitude, n) > threshold ? n : -1;
        }
        int[] qrs = unfilteredQrs(average);

        IMutableMeasurementSet measurements = new MutableMeasurementSet();
        measurements.put(new Measurement(ENumericSignal.SAECG_ACCEPTED_BEATS, EResolution.NONE, accepted));
        measurements.put(new Measurement(ENumericSignal.SAECG_REJECTED_BEATS, EResolution.NONE, rejected));
        if (triggerCount > 1) {
            measurements.put(new Measurement(ENumericSignal.SAECG_HR, EResolution.NONE,
                    (int) Math.round(60 * rate * (triggerCount - 1) / (lastTrigger - firstTrigger))));
        }
        measurements.put(new Measurement(ENumericSignal.SAECG_ESTIMATED_NOISE_RES, EResolution.MICRO, (int) Math.round(noise)));
        if (qrs[0] >= 0 && qrs[1] > qrs[0]) {
            measurements.put(new Measurement(ENumericSignal.SAECG_QRS_DURATION_AVG, EResolution.MILLI, ms(qrs[1] - qrs[0])));
        }
        if (onset >= 0 && offset > onset) {
            double rms = 0;
            for (int n = offset - samples(40); n < offset; n++) {
                rms += magnitude[n] * magnitude[n];
            }
            int las = offset;
            while (las > onset && magnitude[las] < LAS_LEVEL_UV) {
                las--;
            }
            measurements.put(new Measurement(ENumericSignal.SAECG_QRS_DURATION_RES, EResolution.MILLI, ms(offset - onset)));
            measurements.put(new Measurement(ENumericSignal.SAECG_RMS40MS_RES, EResolution.MICRO,
                    (int) Math.round(Math.sqrt(rms / samples(40)))));
            measurements.put(new Measurement(ENumericSignal.SAECG_LAS_DURATION_RES, EResolution.MILLI, ms(offset - las)));
        }
        ISignalBandwidth band = SignalBandwidthFactory.create(config.getHighPassHz(), lowPass);
        model.update(ESaMasterlead.values()[1 + master], polarity,
                list(input.getSignalBandwidth(), leads, template, -1, -1),
                list(input.getSignalBandwidth(), leads, average, qrs[0], qrs[1]),
                list(band, FILTERED, filtered, onset, offset), measurements.cloneReadOnly());
        return noise;
    }

    /** QRS onset and offset of the average, or -1. */
    private int[] unfilteredQrs(double[][] average) {
        double[] velocity = new double[width];
        double max = 0;
        for (int n = 1; n < width - 1; n++) {
            for (int lead = 0; lead < 3; lead++) {
                velocity[n] += Math.abs(average[lead][n + 1] - average[lead][n - 1]) / 2;
            }
            if (Math.abs(n - before) <= samples(QRS_HALF_MS)) {
                max = Math.max(max, velocity[n]);
            }
        }
        int onset = before - samples(150);
        while (onset < before && velocity[onset] < 0.1 * max) {
            onset++;
        }
        int offset = before + samples(150);
        while (offset > before && velocity[offset] < 0.1 * max) {
            offset--;
        }
        return max > 0 ? new int[] {onset, offset} : new int[] {-1, -1};
    }

    /** The mean over 5 ms around n. */
    private double mean(double[] values, int n) {
        int half = Math.max(1, samples(5) / 2);
        double total = 0;
        for (int k = n - half; k <= n + half; k++) {
            total += values[k];
        }
        return total / (2 * half + 1);
    }

    private IImmutableSampleList2D list(ISignalBandwidth band, List<ISignal> signals, double[][] values, int onset, int offset) {
        MutableSampleArray2D list = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(band,
                input.getPowerlineFilter(), Resolution.ONE_MICRO, input.getSamplingFrequency(), signals), width);
        for (int signal = 0; signal < signals.size(); signal++) {
            for (int n = 0; n < width; n++) {
                list.setValue(n, signal, (int) Math.round(values[signal][n]));
            }
        }
        list.setMarker(before, EMarker.QRS_TRIGGER);
        if (onset >= 0 && offset > onset) {
            list.setMarker(onset, EMarker.QRS_ONSET);
            list.setMarker(offset, EMarker.QRS_OFFSET);
        }
        return ImmutableSampleList2D.createWithoutClone(list);
    }

    private int samples(int milliseconds) {
        return (int) Math.round(milliseconds * rate / 1000);
    }

    private int ms(int samples) {
        return (int) Math.round(samples * 1000 / rate);
    }
}

/*
 * Simulates a spirometer by replaying the flow arrays of SpiroProfiles. start picks the profile
 * and, for patient profiles, fixes a random effort factor. It then schedules a task on a daemon
 * thread that sends one block of samples to the listener every 100 ms. The FVC, SVC and MVV
 * profiles are volatile and can be replaced through the setters; the static builders compose them
 * from half-sine, ramp and pause segments through the private Curve. start and stop are
 * synchronized and share the timer field, and start always stops the previous playback first.
 */
package ch.schiller.ecg.dataprocessor.spi.device;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * The spirometer simulator: plays a flow profile in real time, in blocks of 100 ms (flow in ml/s,
 * every sample flagged as simulated), and zero flow after the profile's end. A patient profile is
 * played with an effort that varies from play to play (94 to 100 % of its flow), so that trials
 * differ. Its FVC, SVC and MVV profiles are built from a few parameters (or read from files, see
 * {@link SpiroProfile#read}); the calibration profile pumps a syringe with a small gain error.
 */
public final class SimuSpiroDevice implements ISpiroDevice {

    /**
     * Block period in ms, which also sets the block length: 10 samples at 100 Hz.
     */
    static final int BLOCK_MS = 100;
    private static final double MIN_EFFORT = 0.94;

    private final DeviceIdentification deviceId = new DeviceIdentification("Spirometer", "Spirometer (simulation)", "simu");
    private final Random random = new Random();
    /**
     * Volatile because the setters may run on another thread than start, which reads the FVC
     * profile as its default.
     */
    private volatile SpiroProfile fvcProfile = forcedProfile(4800, 9500);
    private volatile SpiroProfile svcProfile = slowProfile(5000, 600);
    private volatile SpiroProfile mvvProfile = ventilationProfile(1800, 75, 15);
    private final SpiroProfile calibrationProfile = syringeProfile(3000, 12, 1.012, 0.991);
    /**
     * Non-null only while playing; read and written only inside the synchronized start and stop.
     */
    private ScheduledExecutorService timer;

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    public SpiroProfile getFvcProfile() {
        return fvcProfile;
    }

    public void setFvcProfile(SpiroProfile profile) {
        fvcProfile = profile;
    }

    public SpiroProfile getSvcProfile() {
        return svcProfile;
    }

    public void setSvcProfile(SpiroProfile profile) {
        svcProfile = profile;
    }

    public SpiroProfile getMvvProfile() {
        return mvvProfile;
    }

    public void setMvvProfile(SpiroProfile profile) {
        mvvProfile = profile;
    }

    public SpiroProfile getCalibrationProfile() {
        return calibrationProfile;
    }

    /** Plays the profile (null: the FVC profile) from its start. */
    @Override
    public synchronized void start(@Nullable SpiroProfile profile, ISampleDataListener listener) {
        // Stopping first leaves a single timer, so a new start never interleaves blocks of two
        // profiles.
        stop();
        SpiroProfile played = profile != null ? profile : fvcProfile;
        // Effort is drawn once per start, in the range [0.94, 1). For example, 0.97 scales a 9500
        // ml/s peak to 9215 ml/s. Syringe profiles play at exactly 1.
        double effort = played.isPatientEffort() ? MIN_EFFORT + random.nextDouble() * (1 - MIN_EFFORT) : 1;
        int[] flow = played.getFlow();
        // Samples per block: 100 Hz gives 100 * 100 / 1000 = 10. The integer division floors, so
        // rates under 10 Hz would give 0, hence the minimum of 1.
        int blockSize = Math.max(1, played.getSamplingHz() * BLOCK_MS / 1000);
        SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF,
                Resolution.ONE_MILLI, SamplingFrequency.of(played.getSamplingHz()),
                Collections.singletonList(EECGSignal.SPIRO_FLOW));
        // The same channel and meta data objects go with every block of this playback.
        ChannelMetaData channel = new ChannelMetaData("Spirometer flow", EDataType.WAVEDATA, meta, blockSize);
        // A one-element array lets the lambda advance the read position across runs; only the
        // timer thread touches it.
        int[] position = {0};
        Runnable block = () -> {
            MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta, blockSize);
            for (int idx = 0; idx < blockSize; idx++, position[0]++) {
                // Past the end of the profile the position keeps counting, and zero flow is sent
                // until stop.
                int value = position[0] < flow.length ? (int) Math.round(flow[position[0]] * effort) : 0;
                samples.set(idx, 0, value, (byte) 0x80);
            }
            // Called on the timer thread, not on the thread that called start.
            listener.sampleDataAdded(channel, samples.cloneReadOnly());
        };
        // A daemon thread, so a playback left running does not keep the JVM alive.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "spirometer-simulation");
            thread.setDaemon(true);
            return thread;
        });
        // The first block comes after one period, then every 100 ms at a fixed rate, so the blocks
        // follow wall-clock time rather than drifting with the duration of each run.
        timer.scheduleAtFixedRate(block, BLOCK_MS, BLOCK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (timer == null) {
            return;
        }
        // shutdown stops further periodic runs and lets a running block finish. Waiting up to 1 s
        // keeps a late block from reaching the listener after stop returns, as long as that block
        // ends within the second.
        timer.shutdown();
        try {
            timer.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // The interrupt flag is restored, and the timer is cleared either way.
            Thread.currentThread().interrupt();
        }
        timer = null;
    }

    // -- profiles built from parameters (100 Hz, ml/s) --------------------------------------------

    /**
     * Two tidal breaths, a full inspiration, then a forced expiration that rises to the peak flow in
     * 0.1 s and falls off as the peak flow times (1 + a t)^-3 (a flow-volume curve slightly concave,
     * as in a healthy adult) until the flow is below 10 ml/s, and a forced inspiration.
     */
    public static SpiroProfile forcedProfile(int fvcMl, int pefMlPerS) {
        // After two 500 ml tidal breaths, this inspires 0.75 FVC (3600 ml for the default 4800) in
        // 2 s, then holds for 0.3 s at full inspiration.
        Curve curve = new Curve().pause(1).tidal(500, 2).halfSine(-0.75 * fvcMl, 2).pause(0.3);
        double rampSeconds = 0.1;
        curve.ramp(pefMlPerS, rampSeconds);
        // The linear ramp moves PEF * 0.1 / 2 ml, which is 475 ml for 9500 ml/s; the decay must
        // move the rest, 4325 ml.
        double rest = fvcMl - pefMlPerS * rampSeconds / 2;
        // The integral of P(1 + a t)^-3 over t >= 0 is P / (2a). So a = P / (2 rest) makes the
        // decay expire exactly the rest; the defaults give a = 9500 / 8650, about 1.10 per second.
        double a = 0.5 * pefMlPerS / rest;
        for (double t = 0; ; t += curve.dt()) {
            double flow = pefMlPerS * Math.pow(1 + a * t, -3);
            // Stops once the flow drops under 10 ml/s, which for the defaults is after about 8 s,
            // when (1 + a t)^3 exceeds 950. The cut tail and the 15 s cap leave the expired volume
            // slightly under FVC.
            if (flow < 10 || t > 15) {
                break;
            }
            curve.add(flow);
        }
        // The final forced inspiration takes 0.95 FVC in 2.5 s.
        return new SpiroProfile("FVC", SpiroProfile.DEFAULT_SAMPLING_HZ,
                curve.halfSine(-0.95 * fvcMl, 2.5).pause(1).toArray(), true);
    }

    /** Tidal breathing, a slow full inspiration, a slow full expiration, back to tidal breathing. */
    public static SpiroProfile slowProfile(int vcMl, int tidalMl) {
        // For vcMl 5000 and tidalMl 600, this inspires 2700 ml, expires 5000 ml over 6 s, then
        // inspires 1700 ml. The net is one tidal volume towards expiration.
        int[] flow = new Curve().pause(1).tidal(tidalMl, 4).halfSine(-(0.6 * vcMl - tidalMl / 2.0), 2.5)
                .halfSine(vcMl, 6).halfSine(-(0.4 * vcMl - tidalMl / 2.0), 2).tidal(tidalMl, 2).pause(1).toArray();
        return new SpiroProfile("SVC", SpiroProfile.DEFAULT_SAMPLING_HZ, flow, true);
    }

    /** Deep fast breathing of the tidal volume at the rate (per minute) for the given seconds. */
    public static SpiroProfile ventilationProfile(int tidalMl, int ratePerMinute, int seconds) {
        Curve curve = new Curve().pause(1);
        // Half a breath lasts 30 / rate seconds: 0.4 s at 75 per minute, peaking near 1800 * π /
        // 0.8 ≈ 7069 ml/s. The breath count uses integer division, so 15 s at 75 per minute gives
        // 18 breaths, and 10 s gives 12 rather than 12.5.
        double half = 30.0 / ratePerMinute;
        for (int breath = 0; breath < seconds * ratePerMinute / 60; breath++) {
            curve.halfSine(-tidalMl, half).halfSine(tidalMl, half);
        }
        return new SpiroProfile("MVV", SpiroProfile.DEFAULT_SAMPLING_HZ, curve.pause(1).toArray(), true);
    }

    /**
     * A syringe of the volume pumped in and out the given number of times at varying speed, the
     * sensor reading inspiration and expiration with the given gains.
     */
    public static SpiroProfile syringeProfile(int volumeMl, int pumps, double inspirationGain, double expirationGain) {
        Curve curve = new Curve().pause(1);
        for (int pump = 0; pump < pumps; pump++) {
            // Stroke times cycle through 0.8, 1.0, 1.2 and 1.4 s, which varies the peak flow; 3000
            // ml in 0.8 s peaks near 5890 ml/s. With the default gains, the 3000 ml syringe reads
            // 3036 ml in and 2973 ml out.
            double seconds = 0.8 + 0.2 * (pump % 4);
            curve.halfSine(-volumeMl * inspirationGain, seconds).pause(0.3).halfSine(volumeMl * expirationGain, seconds).pause(0.3);
        }
        // Marked as no patient effort, so start plays it without the random scaling.
        return new SpiroProfile("Syringe " + volumeMl + " ml", SpiroProfile.DEFAULT_SAMPLING_HZ, curve.toArray(), false);
    }

    /** Builds a flow curve at the default rate. */
    private static final class Curve {
        /**
         * Growable buffer of flow in ml/s at 100 Hz; it doubles when full, so any length fits.
         */
        private double[] flow = new double[1024];
        private int count;

        double dt() {
            return 1.0 / SpiroProfile.DEFAULT_SAMPLING_HZ;
        }

        Curve add(double value) {
            if (count == flow.length) {
                flow = Arrays.copyOf(flow, count * 2);
            }
            flow[count++] = value;
            return this;
        }

        Curve pause(double seconds) {
            // Rounds to whole samples, so 0.3 s gives 30 zeros.
            for (int idx = 0; idx < Math.round(seconds / dt()); idx++) {
                add(0);
            }
            return this;
        }

        /** Moves the volume (ml, expiration positive) in the given seconds along half a sine. */
        Curve halfSine(double volume, double seconds) {
            int samples = (int) Math.round(seconds / dt());
            for (int idx = 0; idx < samples; idx++) {
                // Takes midpoint samples of A·π/(2T)·sin(π t / T), whose integral over T is
                // exactly A, so the segment moves the given volume. For example, 500 ml in 2.4 s
                // peaks at about 327 ml/s. A negative volume is an inspiration.
                add(volume * Math.PI / (2 * seconds) * Math.sin(Math.PI * (idx + 0.5) / samples));
            }
            return this;
        }

        Curve ramp(double peak, double seconds) {
            int samples = (int) Math.round(seconds / dt());
            // Starts at index 1, so the first sample is already above zero and the last equals the
            // peak: a 0.1 s ramp to 9500 gives 950, 1900, ..., 9500.
            for (int idx = 1; idx <= samples; idx++) {
                add(peak * idx / samples);
            }
            return this;
        }

        /** Breaths of the tidal volume, 1.6 s in and 2.4 s out. */
        Curve tidal(double volume, int breaths) {
            for (int breath = 0; breath < breaths; breath++) {
                // Each breath moves zero net volume: in first, then out.
                halfSine(-volume, 1.6).halfSine(volume, 2.4);
            }
            return this;
        }

        int[] toArray() {
            int[] values = new int[count];
            for (int idx = 0; idx < count; idx++) {
                // Rounded to whole ml/s, the unit SpiroProfile stores.
                values[idx] = (int) Math.round(flow[idx]);
            }
            return values;
        }
    }
}

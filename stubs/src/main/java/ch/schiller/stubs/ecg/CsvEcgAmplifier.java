/*
 * Stand-in for the ECG amplifier: plays a multi-lead ECG from a CSV file (format: EcgCsv), looping
 * in real time, with QRS trigger markers, the heart rate it finds and quality data with the
 * electrodes of the leads the file holds connected.
 */
package ch.schiller.stubs.ecg;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.lqm.ELqmSignal;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadToElectrodeMapping;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.ecg.dataprocessor.spi.device.IEcgAmplifier;
import ch.schiller.services.settings.XMLSettingsProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every {@value #BLOCK_MS} ms it sends the samples due since the start as one wave block (1 µV,
 * diagnostic bandwidth, no powerline filter), the R peaks found in the file marked QRS_TRIGGER.
 * Once a second it sends a numeric block with the heart rate of the last four RR intervals played
 * (state 1 until two beats were played) and a quality block (see {@link ELqmSignal}): all
 * electrodes connected, the noise of each lead over the last second and the R and S amplitudes of
 * the last beat. At the end of the file it starts again from the beginning. Given a lead
 * configuration it sends that configuration's leads: those the file holds with their samples, the
 * others at 0 µV with state 1 (lead off) and their electrodes off.
 */
public final class CsvEcgAmplifier implements IEcgAmplifier {

    private static final Logger LOG = LoggerFactory.getLogger(CsvEcgAmplifier.class);
    static final int BLOCK_MS = 40;

    private final DeviceIdentification deviceId = new DeviceIdentification("ECG amplifier", "ECG amplifier (file playback)", "csv");
    private ScheduledExecutorService timer;
    private EcgCsv csv;
    @Nullable
    private ELeadConfiguration leadConfiguration;
    private Recording recording;
    private long startNanos;

    /** @param csvFile the file to play, or null for the demo ECG */
    public CsvEcgAmplifier(@Nullable Path csvFile) throws IOException {
        play(csvFile);
    }

    /**
     * An amplifier that plays the file the setting names (see {@link AmplifierSetting}) and
     * switches when the setting changes.
     */
    public static CsvEcgAmplifier fromSetting(XMLSettingsProperty<AmplifierSetting> setting) throws IOException {
        CsvEcgAmplifier amplifier = new CsvEcgAmplifier(path(setting.get()));
        setting.addListener((obs, oldValue, newValue) -> {
            try {
                amplifier.play(path(newValue));
            } catch (IOException ex) {
                LOG.error("Cannot play {}", newValue.getCsvFile(), ex);
            }
        });
        return amplifier;
    }

    private static Path path(AmplifierSetting setting) {
        return setting == null || setting.getCsvFile() == null || setting.getCsvFile().isBlank() ? null
                : Paths.get(setting.getCsvFile());
    }

    /**
     * Switches to another file (null: the demo ECG, 6 s of {@link SyntheticEcg} at 500 Hz and 80 bpm, which loops
     * seamlessly); playing goes on from its beginning, in real time from now.
     */
    public synchronized void play(@Nullable Path csvFile) throws IOException {
        if (csvFile == null) {
            StringWriter demo = new StringWriter();
            EcgCsv.write(demo, 500, SyntheticEcg.LEADS, SyntheticEcg.generate(500, 6, 80));
            csv = EcgCsv.read(new BufferedReader(new StringReader(demo.toString())));
        } else {
            try (BufferedReader reader = Files.newBufferedReader(csvFile, StandardCharsets.UTF_8)) {
                csv = EcgCsv.read(reader);
            }
        }
        setLeadConfiguration(leadConfiguration);
    }

    /** Sends the configuration's leads from now on (null or one without leads: the leads of the file). */
    @Override
    public synchronized void setLeadConfiguration(@Nullable ELeadConfiguration configuration) {
        leadConfiguration = configuration;
        recording = new Recording(csv, configuration);
        startNanos = System.nanoTime();
    }

    @Override
    public DeviceIdentification getDeviceId() {
        return deviceId;
    }

    @Override
    public EAmplifierType getAmplifierType() {
        return EAmplifierType.DC;
    }

    @Override
    public synchronized void start(ISampleDataListener sink) {
        stop();
        recording.restart();
        startNanos = System.nanoTime();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ECG amplifier stand-in");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(() -> tick(sink), 0, BLOCK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    private void tick(ISampleDataListener sink) {
        Recording current;
        long elapsedMs;
        synchronized (this) {
            current = recording;
            elapsedMs = (System.nanoTime() - startNanos) / 1_000_000;
        }
        current.emit(sink, elapsedMs);
    }

    /** One file being played: the samples of the leads sent (null for a lead the file lacks), R peaks and play position. */
    static final class Recording {
        private final int rate;
        private final int[][] samples;
        private final int length;
        private final List<EElectrodePosition> electrodes = new ArrayList<>();
        private final Set<EElectrodePosition> electrodesOff = new TreeSet<>();
        private final Set<Integer> peaks = new TreeSet<>();
        private final ChannelMetaData waveChannel;
        private final ChannelMetaData hrChannel;
        private final ChannelMetaData qualityChannel;
        private final List<Long> playedPeaks = new ArrayList<>();
        private long played;
        private long playedAtStart;
        private long lastSecond;

        Recording(EcgCsv csv, @Nullable ELeadConfiguration configuration) {
            this.rate = csv.getSamplingRate();
            List<? extends ISignal> leads = configuration == null || configuration.getSignals().isEmpty() ? csv.getLeads()
                    : configuration.getSignals();
            this.samples = new int[leads.size()][];
            Set<EElectrodePosition> connected = new TreeSet<>(Set.of(EElectrodePosition.RIGHT_LEG));
            for (int lead = 0; lead < samples.length; lead++) {
                int column = csv.getLeads().indexOf(leads.get(lead));
                samples[lead] = column < 0 ? null : csv.getSamples()[column];
                (column < 0 ? electrodesOff : connected).addAll(LeadToElectrodeMapping.getElectrodePositions(leads.get(lead)));
            }
            electrodesOff.removeAll(connected);
            connected.addAll(electrodesOff);
            electrodes.addAll(connected);
            this.length = csv.getSamples()[0].length;
            Arrays.stream(QrsDetector.detect(csv.getSamples(), rate)).forEach(peaks::add);
            SamplingFrequency frequency = SamplingFrequency.of(rate);
            waveChannel = new ChannelMetaData("ecg", EDataType.WAVEDATA, new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
                    EPowerlineFilter.OFF, Resolution.ONE_MICRO, frequency, leads), rate * BLOCK_MS / 1000);
            hrChannel = new ChannelMetaData("hr", EDataType.NUMERIC, new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
                    EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1), List.of(ENumericSignal.HR)), 1);
            List<ISignal> quality = new ArrayList<>();
            electrodes.forEach(e -> quality.add(ELqmSignal.forElectrode(e)));
            quality.addAll(leads);
            for (ISignal lead : leads) {
                quality.add(ELeadMeasurement.R_AMPL.getSignalForLead(lead));
                quality.add(ELeadMeasurement.S_AMPL.getSignalForLead(lead));
            }
            qualityChannel = new ChannelMetaData("quality", EDataType.QUALITY, new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
                    EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(1), quality), 1);
        }

        void restart() {
            playedAtStart = played;
            lastSecond = 0;
        }

        /** Sends everything due by elapsedMs after the start. */
        void emit(ISampleDataListener sink, long elapsedMs) {
            long due = playedAtStart + elapsedMs * rate / 1000;
            if (due <= played) {
                return;
            }
            int count = (int) (due - played);
            MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(waveChannel.getSignalMetaData(), count);
            for (int k = 0; k < count; k++, played++) {
                int n = (int) (played % length);
                for (int lead = 0; lead < samples.length; lead++) {
                    if (samples[lead] == null) {
                        block.setState(k, lead, (byte) 1);
                    } else {
                        block.setValue(k, lead, samples[lead][n]);
                    }
                }
                if (peaks.contains(n)) {
                    block.setMarker(k, EMarker.QRS_TRIGGER);
                    playedPeaks.add(played);
                    if (playedPeaks.size() > 5) {
                        playedPeaks.remove(0);
                    }
                }
            }
            sink.sampleDataAdded(waveChannel, ImmutableSampleList2D.createWithoutClone(block));
            if (elapsedMs / 1000 > lastSecond) {
                lastSecond = elapsedMs / 1000;
                sink.sampleDataAdded(hrChannel, ImmutableSampleList2D.createWithoutClone(heartRate()));
                sink.sampleDataAdded(qualityChannel, ImmutableSampleList2D.createWithoutClone(quality()));
            }
        }

        private MutableSampleArray2D heartRate() {
            MutableSampleArray2D hr = MutableSampleArray2D.createFilledArray(hrChannel.getSignalMetaData(), 1);
            int beats = playedPeaks.size();
            if (beats < 2) {
                hr.set(0, 0, 0, (byte) 1);
            } else {
                double meanRr = (playedPeaks.get(beats - 1) - playedPeaks.get(0)) / (double) (beats - 1);
                hr.setValue(0, 0, (int) Math.round(60.0 * rate / meanRr));
            }
            return hr;
        }

        private MutableSampleArray2D quality() {
            SignalMetaData2D meta = qualityChannel.getSignalMetaData();
            MutableSampleArray2D quality = MutableSampleArray2D.createFilledArray(meta, 1);
            int leads = samples.length;
            int firstLead = meta.getSignalCount() - 3 * leads;
            for (int e = 0; e < firstLead; e++) {
                quality.setValue(0, e, electrodesOff.contains(electrodes.get(e)) ? ELqmSignal.CONTACT_OFF : ELqmSignal.CONTACT_OK);
            }
            for (int lead = 0; lead < leads; lead++) {
                if (samples[lead] == null) {
                    continue;
                }
                quality.setValue(0, firstLead + lead, noise(lead));
                int[] rs = lastBeatAmplitudes(lead);
                quality.setValue(0, firstLead + leads + 2 * lead, rs[0]);
                quality.setValue(0, firstLead + leads + 2 * lead + 1, rs[1]);
            }
            return quality;
        }

        private int value(int lead, long position) {
            return samples[lead][(int) (((position % length) + length) % length)];
        }

        /** Noise in µV over the last second: the median absolute second difference, scaled for white noise. */
        private int noise(int lead) {
            int[] d = new int[rate];
            for (int k = 0; k < rate; k++) {
                long n = played - 1 - k;
                d[k] = Math.abs(value(lead, n) - 2 * value(lead, n - 1) + value(lead, n - 2));
            }
            Arrays.sort(d);
            return (int) Math.round(1.4826 * d[rate / 2] / Math.sqrt(6));
        }

        /** R (highest) and S (lowest, negative) deflection within 60 ms of the last R peak, against 70 ms before it. */
        private int[] lastBeatAmplitudes(int lead) {
            if (playedPeaks.isEmpty()) {
                return new int[] {0, 0};
            }
            long peak = playedPeaks.get(playedPeaks.size() - 1);
            int window = rate * 60 / 1000;
            int base = value(lead, peak - rate * 70 / 1000);
            int max = 0;
            int min = 0;
            for (long n = peak - window; n <= peak + window; n++) {
                max = Math.max(max, value(lead, n) - base);
                min = Math.min(min, value(lead, n) - base);
            }
            return new int[] {max, min};
        }
    }
}

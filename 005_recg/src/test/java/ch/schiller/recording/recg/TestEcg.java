/*
 * Supplies the shared fixtures of the resting ECG tests: the twelve standard leads, 500 Hz signal
 * metadata, synthetic rhythms, measurement sets and the global services. rhythm copies the
 * generator's lead-by-sample arrays into a sample array described by meta(LEADS). measurements
 * builds an immutable set from single values. services must run before any model or worker that
 * looks up services is used.
 */
package ch.schiller.recording.recg;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.ImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.recording.recg.analyze.RecgAcronymProvider;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.stubs.license.RefusingLicenseService;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/** Test data and services: a synthetic 12-lead ECG at 500 Hz and the services the resting ECG looks up. */
public final class TestEcg {

    /**
     * The order matters, because rhythm writes the generator's lead i into column i, so lead i of
     * SyntheticEcg.generate is taken as LEADS.get(i).
     */
    public static final List<ISignal> LEADS = List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
            EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2,
            EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6);
    /**
     * Samples per second: 500 samples make 1 s, and one sample lasts 2 ms.
     */
    public static final int RATE = 500;

    private TestEcg() {
    }

    public static SignalMetaData2D meta(List<ISignal> leads) {
        return new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF, Resolution.ONE_MICRO,
                SamplingFrequency.of(RATE), leads);
    }

    /** The synthetic ECG (SyntheticEcg of the stubs) of the given length and rate, all 12 leads. */
    public static IImmutableSampleList2D rhythm(double seconds, double bpm) {
        int[][] leads = SyntheticEcg.generate(RATE, seconds, bpm);
        // Sized by the first lead, so all leads must be as long, and the generator must return no
        // more leads than LEADS holds.
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(meta(LEADS), leads[0].length);
        for (int lead = 0; lead < leads.length; lead++) {
            for (int n = 0; n < leads[lead].length; n++) {
                samples.setValue(n, lead, leads[lead][n]);
            }
        }
        return samples.cloneReadOnly();
    }

    public static IImmutableMeasurementSet measurements(Measurement... values) {
        // Starts from an empty set made writable, adds each value and returns a read-only set;
        // with no arguments the result is empty.
        IMutableMeasurementSet set = new ImmutableMeasurementSet().cloneWritable();
        for (Measurement value : values) {
            set.put(value);
        }
        return set.cloneReadOnly();
    }

    /** Registers the refusing licence, device info, user and the standard acronyms, unless already there. */
    public static void services() throws IOException {
        // Only DeviceInfo is checked, so this method registers the four services together, once,
        // however many test classes call it.
        if (!ServiceLookup.exists(DeviceInfo.class)) {
            // Settings go to a new temporary directory, so the tests never share a settings
            // location.
            DeviceInfo device = new DeviceInfo(new XMLSettingsService(Files.createTempDirectory("recg-settings")));
            ServiceLookup.add(device);
            ServiceLookup.add(new SystemUserSubject("tester", device));
            ServiceLookup.add(new RefusingLicenseService());
            ServiceLookup.add(new RecgAcronymProvider());
        }
    }
}

/*
 * For each shown lead, reads the noise measurement filed under that lead, converts it to µV and
 * sorts the lead into a bad or a noisy bucket by the two thresholds. It emits at most one Error
 * NOISE hint and one Warning NOISE hint, each naming its leads and their exploring electrodes.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList2D;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Leads whose noise (the quality block's value under the lead's own signal, in µV) reaches
 * {@value #ERROR_NOISE_UV} µV give an error hint, from {@value #WARNING_NOISE_UV} µV a warning. The
 * hint names each noisy lead's exploring electrode.
 */
public final class LeadQualityInterpreter implements IQualityDataInterpreter {

    /**
     * Both thresholds are inclusive: 40 µV warns, 39 does not.
     */
    public static final int WARNING_NOISE_UV = 40;
    public static final int ERROR_NOISE_UV = 100;

    @Override
    public List<QualityHint> interpret(ISampleList2D waveSamples, ISampleList2D offsetSamples, IMeasurementSet quality) {
        List<ISignal> bad = new ArrayList<>();
        List<ISignal> noisy = new ArrayList<>();
        for (ISignal lead : waveSamples.getMetaData().getSignalIds()) {
            // Leads with no noise value in the quality block are skipped rather than treated as
            // clean or bad.
            Measurement noise = quality.get(lead);
            if (noise == null) {
                continue;
            }
            // Converting to MICRO compares the thresholds in µV whatever resolution the value was
            // stored in.
            int microVolt = noise.convert(EResolution.MICRO).getValue();
            // The error test runs first, so each lead falls into exactly one bucket: 100 µV is an
            // error and 99 µV a warning.
            if (microVolt >= ERROR_NOISE_UV) {
                bad.add(lead);
            } else if (microVolt >= WARNING_NOISE_UV) {
                noisy.add(lead);
            }
        }
        List<QualityHint> hints = new ArrayList<>();
        if (!bad.isEmpty()) {
            hints.add(new QualityHint(EQualityHintType.NOISE, ESeverity.Error, electrodes(bad), bad));
        }
        if (!noisy.isEmpty()) {
            hints.add(new QualityHint(EQualityHintType.NOISE, ESeverity.Warning, electrodes(noisy), noisy));
        }
        return hints;
    }

    private static Set<EElectrodePosition> electrodes(List<ISignal> leads) {
        Set<EElectrodePosition> electrodes = new LinkedHashSet<>();
        for (ISignal lead : leads) {
            // limit(1) keeps only the exploring electrode. An unmapped lead adds none, so a hint
            // can list a lead without a matching electrode.
            LeadToElectrodeMapping.getElectrodePositions(lead).stream().limit(1).forEach(electrodes::add);
        }
        return electrodes;
    }
}

/*
 * Computes the net QRS of I, II, aVR and aVF from the quality block's R and S amplitudes and tests
 * two sign patterns. It yields at most one LEAD_REVERSAL warning. The arm swap is tested first,
 * and the right-arm/left-leg swap only when the arm swap does not match.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList2D;

import java.util.ArrayList;
import java.util.List;

/**
 * Limb electrode reversals from the net QRS (R amplitude plus the negative S amplitude) of the latest
 * beat: a negative QRS in I with a positive one in aVR points to swapped arm electrodes; negative QRS
 * in II and aVF with a positive aVR to swapped right arm and left leg electrodes. Only QRS of at
 * least {@value #MIN_NET_QRS_UV} µV count.
 */
public final class LeadReversalInterpreter implements IQualityDataInterpreter {

    /**
     * The limit applies to the absolute net value, so QRS of either sign count once they reach 100
     * µV.
     */
    public static final int MIN_NET_QRS_UV = 100;

    @Override
    public List<QualityHint> interpret(ISampleList2D waveSamples, ISampleList2D offsetSamples, IMeasurementSet quality) {
        // The shown leads only decide which leads the hint names; the amplitudes are read from the
        // quality set whether the lead is shown or not.
        List<ISignal> leads = waveSamples.getMetaData().getSignalIds();
        int i = netQrs(quality, EECGSignal.ECG_I);
        int ii = netQrs(quality, EECGSignal.ECG_II);
        int avr = netQrs(quality, EECGSignal.ECG_aVR);
        int avf = netQrs(quality, EECGSignal.ECG_aVF);
        List<QualityHint> hints = new ArrayList<>();
        if (i < 0 && avr > 0) {
            hints.add(hint(leads, EElectrodePosition.RIGHT_ARM, EElectrodePosition.LEFT_ARM));
        } else if (ii < 0 && avf < 0 && avr > 0) {
            hints.add(hint(leads, EElectrodePosition.RIGHT_ARM, EElectrodePosition.LEFT_LEG));
        }
        return hints;
    }

    private static QualityHint hint(List<ISignal> leads, EElectrodePosition first, EElectrodePosition second) {
        // The hint's leads are the union of the leads using either electrode, computed by the same
        // rule as for the contact hints.
        List<EElectrodePosition> electrodes = List.of(first, second);
        return new QualityHint(EQualityHintType.LEAD_REVERSAL, ESeverity.Warning, electrodes,
                ElectrodeStateInterpreter.affectedLeads(electrodes, leads));
    }

    /** The net QRS in µV, 0 when unknown or below {@link #MIN_NET_QRS_UV}. */
    private static int netQrs(IMeasurementSet quality, EECGSignal lead) {
        // R and S come from the per-lead measurement signals of R_AMPL and S_AMPL, not from the
        // lead's own signal, which holds its noise.
        Measurement r = quality.get(ELeadMeasurement.R_AMPL.getSignalForLead(lead));
        Measurement s = quality.get(ELeadMeasurement.S_AMPL.getSignalForLead(lead));
        // With neither amplitude present the lead is unknown, and 0 keeps it out of both patterns.
        if (r == null && s == null) {
            return 0;
        }
        // A missing amplitude counts as 0. For example, R 800 and S -900 give -100, which passes;
        // R 500 and S -450 give 50, which returns 0.
        int net = (r == null ? 0 : r.convert(EResolution.MICRO).getValue()) + (s == null ? 0 : s.convert(EResolution.MICRO).getValue());
        return Math.abs(net) >= MIN_NET_QRS_UV ? net : 0;
    }
}

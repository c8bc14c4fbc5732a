/*
 * Defines the lead sets a recording can hold. Each is tied to a lead group, a flag for the Frank
 * leads X, Y and Z, and its leads in standard order. getSignals can reorder the limb leads for the
 * Cabrera view, and fromSignals picks the largest set that the recorded signals cover.
 */
package ch.schiller.ecg;

import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import static ch.schiller.ecg.data.EECGSignal.*;

/** The set of leads a recording holds, each listed in the standard lead order. */
public enum ELeadConfiguration {
    UNDEFINED(ELeadGroup.LeadGroup_NoLeads, false),
    Defi(ELeadGroup.LeadGroup_01, false, ECG_DEFI),
    Standard12(ELeadGroup.LeadGroup_12, false,
            ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF, ECG_V1, ECG_V2, ECG_V3, ECG_V4, ECG_V5, ECG_V6),
    /** The standard 12 leads with C4r taking the place of V4. */
    Standard12_with_C4r(ELeadGroup.LeadGroup_12, false,
            ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF, ECG_V1, ECG_V2, ECG_V3, ECG_C4r, ECG_V5, ECG_V6),
    /** Limb leads with the bipolar Frank leads X, Y and Z. */
    XYZ_Frank_Bipolar(ELeadGroup.LeadGroup_09, true,
            ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF, ECG_X, ECG_Y, ECG_Z),
    /** The standard 12 leads with the orthogonal Frank leads X, Y and Z. */
    XYZ_Frank_Orthogonal(ELeadGroup.LeadGroup_15, true,
            ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF, ECG_V1, ECG_V2, ECG_V3, ECG_V4, ECG_V5, ECG_V6,
            ECG_X, ECG_Y, ECG_Z);

    private final ELeadGroup leadGroup;
    private final boolean xyz;
    private final List<ISignal> signals;

    ELeadConfiguration(ELeadGroup leadGroup, boolean xyz, EECGSignal... signals) {
        this.leadGroup = leadGroup;
        this.xyz = xyz;
        // The list is unmodifiable, so callers of getSignals cannot change a constant's leads.
        this.signals = Collections.unmodifiableList(Arrays.asList(signals));
    }

    public ELeadGroup getLeadGroup() {
        return leadGroup;
    }

    /** The leads in the standard order. */
    public List<ISignal> getSignals() {
        return signals;
    }

    /**
     * The leads in the given order. CABRERA shows the limb leads as aVL, I, -aVR, II, aVF, III;
     * the other leads keep their place after them.
     */
    public List<ISignal> getSignals(ELeadOrder order) {
        // Any order but CABRERA, null included, returns the standard list unchanged. So does any
        // configuration without aVR, such as Defi or UNDEFINED.
        if (order != ELeadOrder.CABRERA || !signals.contains(ECG_aVR)) {
            return signals;
        }
        // The six limb leads are replaced as a block, with -aVR taking aVR's place.
        // XYZ_Frank_Bipolar in Cabrera order thus gives aVL, I, -aVR, II, aVF, III, X, Y, Z.
        List<ISignal> result = new ArrayList<>(Arrays.asList(ECG_aVL, ECG_I, ECG_NaVR, ECG_II, ECG_aVF, ECG_III));
        for (ISignal signal : signals) {
            if (!LIMB_LEADS.contains(signal)) {
                result.add(signal);
            }
        }
        return Collections.unmodifiableList(result);
    }

    /** X, Y and Z when this configuration records them, in that order; otherwise empty. */
    public List<ISignal> getCorrespondingXyzSignals() {
        return xyz ? List.of(ECG_X, ECG_Y, ECG_Z) : List.of();
    }

    /**
     * The configuration with the most leads that the given signals all hold (-aVR counts as aVR);
     * other signals are ignored. UNDEFINED when no configuration fits.
     */
    public static ELeadConfiguration fromSignals(Collection<? extends ISignal> recorded) {
        ELeadConfiguration best = UNDEFINED;
        for (ELeadConfiguration config : values()) {
            boolean all = true;
            for (ISignal lead : config.signals) {
                // A configuration that lists aVR also fits a recording holding -aVR instead, so a
                // Cabrera-ordered recording is still recognised.
                all &= recorded.contains(lead) || (lead == ECG_aVR && recorded.contains(ECG_NaVR));
            }
            // Only a strictly larger set replaces the best so far. When both 12-lead sets fit, the
            // earlier Standard12 wins, and an empty collection leaves UNDEFINED.
            if (all && config.signals.size() > best.signals.size()) {
                best = config;
            }
        }
        return best;
    }

    /**
     * Enum constants are built before this static field is set, so only code that runs after class
     * initialisation, as getSignals does, may read it.
     */
    private static final List<ISignal> LIMB_LEADS = List.of(ECG_I, ECG_II, ECG_III, ECG_aVR, ECG_aVL, ECG_aVF);
}

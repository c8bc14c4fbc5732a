/*
 * Holds a fixed table from lead signals to the electrodes they are measured between, with two
 * static lookups on it. The quality interpreters use these lookups to go from noisy leads to
 * electrodes, and from bad electrodes back to the leads they disturb. Only the listed EECGSignal
 * leads are known; every other signal maps to nothing.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import static ch.schiller.ecg.EElectrodePosition.*;

/**
 * The electrodes each ECG lead is measured between, the exploring electrode first: I = LA − RA,
 * II = LL − RA, III = LL − LA, the augmented leads against the other two limb electrodes, the chest
 * leads at their chest electrode.
 */
public final class LeadToElectrodeMapping {

    /**
     * Map.ofEntries builds an unmodifiable map and fails at class load on a duplicate key. aVR and
     * NaVR list the same electrodes, and RIGHT_LEG appears in no list.
     */
    private static final Map<ISignal, List<EElectrodePosition>> ELECTRODES = Map.ofEntries(
            Map.entry(EECGSignal.ECG_I, List.of(LEFT_ARM, RIGHT_ARM)),
            Map.entry(EECGSignal.ECG_II, List.of(LEFT_LEG, RIGHT_ARM)),
            Map.entry(EECGSignal.ECG_III, List.of(LEFT_LEG, LEFT_ARM)),
            Map.entry(EECGSignal.ECG_aVR, List.of(RIGHT_ARM, LEFT_ARM, LEFT_LEG)),
            Map.entry(EECGSignal.ECG_NaVR, List.of(RIGHT_ARM, LEFT_ARM, LEFT_LEG)),
            Map.entry(EECGSignal.ECG_aVL, List.of(LEFT_ARM, RIGHT_ARM, LEFT_LEG)),
            Map.entry(EECGSignal.ECG_aVF, List.of(LEFT_LEG, RIGHT_ARM, LEFT_ARM)),
            Map.entry(EECGSignal.ECG_V1, List.of(C1)),
            Map.entry(EECGSignal.ECG_V2, List.of(C2)),
            Map.entry(EECGSignal.ECG_V3, List.of(C3)),
            Map.entry(EECGSignal.ECG_V4, List.of(C4)),
            Map.entry(EECGSignal.ECG_V5, List.of(C5)),
            Map.entry(EECGSignal.ECG_V6, List.of(C6)),
            Map.entry(EECGSignal.ECG_C4r, List.of(C4R)));

    /**
     * Static helpers only; no instances.
     */
    private LeadToElectrodeMapping() {
    }

    /** The electrodes of the lead, exploring electrode first; empty for signals without a known placement. */
    public static List<EElectrodePosition> getElectrodePositions(ISignal lead) {
        // Unknown signals give an empty list, never null, so callers can stream or test it
        // directly.
        return ELECTRODES.getOrDefault(lead, List.of());
    }

    /**
     * The leads among the given ones that use the electrode. The neutral electrode (and any other
     * electrode no lead names) disturbs every lead.
     */
    public static List<ISignal> getAffectedLeads(EElectrodePosition electrode, Collection<? extends ISignal> leads) {
        List<ISignal> affected = new ArrayList<>();
        // Scans all table entries on every call. The result is false for an electrode no lead
        // lists, such as RIGHT_LEG.
        boolean anyLeadUsesIt = ELECTRODES.values().stream().anyMatch(e -> e.contains(electrode));
        for (ISignal lead : leads) {
            if (!anyLeadUsesIt ? ELECTRODES.containsKey(lead) : getElectrodePositions(lead).contains(electrode)) {
                affected.add(lead);
            }
        }
        // The result follows the order of the given leads.
        return affected;
    }
}

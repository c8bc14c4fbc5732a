/*
 * Reads every electrode's contact code from the quality set and sorts the electrodes into off and
 * weak lists, in enum order. It emits at most two hints, an Error for all off electrodes and then
 * a Warning for all weak ones. Each hint names the shown leads those electrodes disturb. The
 * shared affectedLeads helper is also used by LeadReversalInterpreter.
 */
package ch.schiller.ecg.dataprocessor.lqm.hint;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.ISampleList2D;
import ch.schiller.ecg.dataprocessor.lqm.ELqmSignal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Electrodes that are off give an error hint, electrodes with weak contact a warning. */
public final class ElectrodeStateInterpreter implements IQualityDataInterpreter {

    @Override
    public List<QualityHint> interpret(ISampleList2D waveSamples, ISampleList2D offsetSamples, IMeasurementSet quality) {
        List<EElectrodePosition> off = new ArrayList<>();
        List<EElectrodePosition> weak = new ArrayList<>();
        for (ELqmSignal signal : ELqmSignal.values()) {
            Measurement contact = quality.get(signal);
            // A missing contact measurement, or any code other than 1 or 2, leaves the electrode
            // out of both lists.
            if (contact != null && contact.getValue() == ELqmSignal.CONTACT_OFF) {
                off.add(signal.getElectrode());
            } else if (contact != null && contact.getValue() == ELqmSignal.CONTACT_WEAK) {
                weak.add(signal.getElectrode());
            }
        }
        // Only the signals of the wave block can be named as affected leads.
        List<ISignal> leads = waveSamples.getMetaData().getSignalIds();
        List<QualityHint> hints = new ArrayList<>();
        if (!off.isEmpty()) {
            hints.add(new QualityHint(EQualityHintType.ELECTRODE_OFF, ESeverity.Error, off, affectedLeads(off, leads)));
        }
        if (!weak.isEmpty()) {
            hints.add(new QualityHint(EQualityHintType.ELECTRODE_WEAK, ESeverity.Warning, weak, affectedLeads(weak, leads)));
        }
        return hints;
    }

    /**
     * Takes the union of each electrode's affected leads, with duplicates collapsed. For example,
     * RA and LA off with leads I, II and III gives {I, II} and then {I, III}, so {I, II, III}.
     */
    static Set<ISignal> affectedLeads(List<EElectrodePosition> electrodes, List<ISignal> leads) {
        Set<ISignal> affected = new LinkedHashSet<>();
        for (EElectrodePosition electrode : electrodes) {
            affected.addAll(LeadToElectrodeMapping.getAffectedLeads(electrode, leads));
        }
        return affected;
    }
}

/*
 * Builds one sample of lead-quality data for a 12-lead recording and runs three quality
 * interpreters through the compound interpreter. The data covers electrode contact states, a
 * per-lead value, and R and S amplitudes. The test checks the order of the merged hints and the
 * electrodes or leads that each hint names.
 */
package ch.schiller.ecg.dataprocessor.lqm;

import ch.schiller.ecg.EElectrodePosition;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.MeasurementSetAdapter;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.lqm.hint.CompoundQualityDataInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.EQualityHintType;
import ch.schiller.ecg.dataprocessor.lqm.hint.ESeverity;
import ch.schiller.ecg.dataprocessor.lqm.hint.ElectrodeStateInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.IQualityDataInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadQualityInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.LeadReversalInterpreter;
import ch.schiller.ecg.dataprocessor.lqm.hint.QualityHint;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QualityInterpreterTest {

    @Test
    void hintsComeMostSevereFirstWithTheirElectrodesAndLeads() {
        List<ISignal> leads = ELeadConfiguration.Standard12.getSignals();
        SignalMetaData2D waveMeta = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF,
                Resolution.ONE_MICRO, SamplingFrequency.of(500), leads);
        ISignal rI = ELeadMeasurement.R_AMPL.getSignalForLead(EECGSignal.ECG_I);
        ISignal sI = ELeadMeasurement.S_AMPL.getSignalForLead(EECGSignal.ECG_I);
        ISignal rAvr = ELeadMeasurement.R_AMPL.getSignalForLead(EECGSignal.ECG_aVR);
        // One quality sample at 1 Hz, with columns in this order: C1 contact, LL contact, V2
        // value, R in I, S in I, R in aVR; the setValue calls below fill them by these column
        // indexes.
        MutableSampleArray2D quality = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
                EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(1),
                List.of(ELqmSignal.ELECTRODE_C1, ELqmSignal.ELECTRODE_LL, EECGSignal.ECG_V2, rI, sI, rAvr)), 1);
        quality.setValue(0, 0, ELqmSignal.CONTACT_OFF);
        // C1 is off and LL only weak, so one error hint and one weaker hint are expected.
        quality.setValue(0, 1, ELqmSignal.CONTACT_WEAK);
        quality.setValue(0, 2, 60);
        quality.setValue(0, 3, 100);
        quality.setValue(0, 4, -900);
        quality.setValue(0, 5, 700);

        // The waveform is a single filled sample and the second argument is null; the adapter
        // exposes sample 0 of the quality array as a measurement set.
        List<QualityHint> hints = new CompoundQualityDataInterpreter(new IQualityDataInterpreter[] {new LeadQualityInterpreter(),
                new LeadReversalInterpreter(), new ElectrodeStateInterpreter()})
                .interpret(MutableSampleArray2D.createFilledArray(waveMeta, 1), null, new MeasurementSetAdapter(quality.cloneReadOnly(), 0));

        // Hints must arrive most severe first: electrode off, noise, reversal, then weak
        // electrode.
        assertEquals(List.of(EQualityHintType.ELECTRODE_OFF, EQualityHintType.NOISE, EQualityHintType.LEAD_REVERSAL,
                EQualityHintType.ELECTRODE_WEAK), hints.stream().map(QualityHint::getHintType).toList());
        assertEquals(ESeverity.Error, hints.get(0).getSeverity());
        // An off C1 is expected to affect V1 only.
        assertEquals(Set.of(EECGSignal.ECG_V1), hints.get(0).getLeads());
        // The value 60 on V2 is expected to give a noise hint naming electrode C2.
        assertEquals(List.of(EElectrodePosition.C2), hints.get(1).getElectrodes());
        assertEquals(List.of(EElectrodePosition.RIGHT_ARM, EElectrodePosition.LEFT_ARM), hints.get(2).getElectrodes());
        assertEquals(Set.of(EECGSignal.ECG_II, EECGSignal.ECG_III, EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF),
                hints.get(3).getLeads());
    }
}

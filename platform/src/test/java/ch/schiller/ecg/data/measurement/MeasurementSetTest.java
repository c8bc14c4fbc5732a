/*
 * Tests measurement sets keyed by signal: independence of read-only and writable copies,
 * replacement on put and putAll, and retainAll. It also checks merging lists of sets index by
 * index, and that lead measurements report their lead as signal group.
 */
package ch.schiller.ecg.data.measurement;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class MeasurementSetTest {

    /**
     * HR at resolution NONE keeps the value as given, so getValue returns it unchanged.
     */
    private static Measurement hr(int value) {
        return new Measurement(ENumericSignal.HR, EResolution.NONE, value);
    }

    /**
     * The helper returns a read-only snapshot, so later changes to the builder cannot leak in.
     */
    private static IImmutableMeasurementSet set(Measurement... measurements) {
        MutableMeasurementSet set = new MutableMeasurementSet();
        for (Measurement measurement : measurements) {
            set.put(measurement);
        }
        return set.cloneReadOnly();
    }

    private static final Measurement QT = new Measurement(ECalculatedSignal.QT, EResolution.MILLI, 400);

    @Test
    void copiesAreIndependentOfTheirSource() {
        MutableMeasurementSet set = new MutableMeasurementSet();
        set.put(hr(60));
        IImmutableMeasurementSet readOnly = set.cloneReadOnly();
        IMutableMeasurementSet writable = readOnly.cloneWritable();
        // put replaces the HR already stored (60 becomes 70) instead of adding a second one.
        set.put(hr(70));
        writable.put(QT);
        assertEquals(60, readOnly.get(ENumericSignal.HR).getValue());
        // Copying a read-only set again as read-only is expected to return the same instance.
        assertSame(readOnly, readOnly.cloneReadOnly());
        assertFalse(readOnly.containsMeasurementFor(ECalculatedSignal.QT));
        // The writable copy holds its own HR plus QT, so it has 2 measurements while the read-only
        // set stays without QT.
        assertEquals(2, writable.getMeasurements().size());
        assertEquals(70, set.get(ENumericSignal.HR).getValue());
    }

    @Test
    void putAllReplacesAndRetainAllDrops() {
        MutableMeasurementSet set = new MutableMeasurementSet();
        set.put(hr(60));
        MutableMeasurementSet other = new MutableMeasurementSet();
        other.put(hr(80));
        other.put(QT);
        // putAll lets the other set win on shared signals: HR 60 is overwritten with 80, and QT is
        // added.
        set.putAll(other);
        assertEquals(80, set.get(ENumericSignal.HR).getValue());
        // retainAll keeps only signals in the list, leaving QT alone.
        set.retainAll(List.of(ECalculatedSignal.QT));
        assertEquals(List.of(QT), List.copyOf(set.getMeasurements()));
        assertTrue(MeasurementUtils.EMPTY_SET.getOptional(ENumericSignal.HR).isEmpty());
    }

    @Test
    void mergeListsAtSameIndexJoinsTrials() {
        // The outer list holds one list of sets per trial. Index 0 merges HR 60 with QT into 2
        // measurements. The second trial has no index 1, so index 1 holds only HR 61, and the
        // result has the longer list's length of 2.
        List<IImmutableMeasurementSet> merged = MeasurementUtils.mergeListsAtSameIndex(List.of(
                List.of(set(hr(60)), set(hr(61))), List.of(set(QT))));
        assertEquals(2, merged.size());
        assertEquals(2, merged.get(0).getMeasurements().size());
        assertEquals(61, merged.get(1).get(ENumericSignal.HR).getValue());
        assertNull(merged.get(1).get(ECalculatedSignal.QT));
    }

    @Test
    void leadMeasurementsGroupByLead() {
        ISignal stInV5 = ELeadMeasurement.J_AMPL.getSignalForLead(EECGSignal.ECG_V5);
        // A per-lead measurement groups under its lead, V5 here. A plain numeric signal like HR
        // groups under ISignal.UNDEFINED.
        assertEquals(EECGSignal.ECG_V5, new Measurement(stInV5, EResolution.MICRO, -100).getSignalGroup());
        assertEquals(ISignal.UNDEFINED, hr(60).getSignalGroup());
        assertFalse(ELeadMeasurement.J_AMPL.containsSignalForLead(ENumericSignal.HR));
    }
}

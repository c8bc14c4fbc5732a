/*
 * Tests lead configurations: which configuration a set of recorded signals maps to, lead ordering,
 * the matching XYZ signals, and the column layout of leads. The last test checks that every
 * constant of the reported enums has a translated text.
 */
package ch.schiller.ecg;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static ch.schiller.ecg.data.EECGSignal.*;
import static org.junit.jupiter.api.Assertions.*;

class ELeadConfigurationTest {

    @Test
    void fromSignalsPicksTheLargestConfigurationHeld() {
        // Extra non-lead signals such as HR must not stop a match; fromSignals is expected to
        // return the largest configuration whose leads are all present.
        List<ISignal> recorded = new ArrayList<>(ELeadConfiguration.Standard12.getSignals());
        recorded.add(ENumericSignal.HR);
        assertEquals(ELeadConfiguration.Standard12, ELeadConfiguration.fromSignals(recorded));
        recorded.addAll(List.of(ECG_X, ECG_Y, ECG_Z));
        assertEquals(ELeadConfiguration.XYZ_Frank_Orthogonal, ELeadConfiguration.fromSignals(recorded));
        // Replacing aVR by -aVR keeps the XYZ match, so inverted aVR is expected to stand in for
        // aVR.
        recorded.set(recorded.indexOf(ECG_aVR), ECG_NaVR);
        assertEquals(ELeadConfiguration.XYZ_Frank_Orthogonal, ELeadConfiguration.fromSignals(recorded));
        // Replacing V4 by C4r drops both the XYZ and the plain 12-lead match, leaving the C4r
        // variant.
        recorded.set(recorded.indexOf(ECG_V4), ECG_C4r);
        assertEquals(ELeadConfiguration.Standard12_with_C4r, ELeadConfiguration.fromSignals(recorded));
        // Two limb leads match no configuration, and the undefined one reports the no-leads group.
        assertEquals(ELeadConfiguration.UNDEFINED, ELeadConfiguration.fromSignals(List.of(ECG_I, ECG_II)));
        assertEquals(ELeadGroup.LeadGroup_NoLeads, ELeadConfiguration.UNDEFINED.getLeadGroup());
    }

    @Test
    void cabreraOrdersTheLimbLeads() {
        List<ISignal> cabrera = ELeadConfiguration.Standard12.getSignals(ELeadOrder.CABRERA);
        // Cabrera order puts the limb leads first as aVL, I, -aVR, II, aVF, III, with V1 following
        // at position 6; the list size stays 12.
        assertEquals(List.of(ECG_aVL, ECG_I, ECG_NaVR, ECG_II, ECG_aVF, ECG_III, ECG_V1), cabrera.subList(0, 7));
        assertEquals(12, cabrera.size());
        assertEquals(List.of(ECG_X, ECG_Y, ECG_Z), ELeadConfiguration.XYZ_Frank_Bipolar.getCorrespondingXyzSignals());
        assertTrue(ELeadConfiguration.Standard12.getCorrespondingXyzSignals().isEmpty());
    }

    @Test
    void layoutsSplitLeadsIntoColumns() {
        // getSignal takes (column, row): with 12 leads in 2 columns, column 1 starts at V1 and
        // column 0 ends at aVF in row 5.
        LeadSetLayout layout = LeadSetLayouts.layoutByColumnCount(ELeadConfiguration.Standard12, ELeadOrder.STANDARD, 2);
        assertEquals(6, layout.getRowCount());
        assertEquals(ECG_V1, layout.getSignal(1, 0));
        assertEquals(ECG_aVF, layout.getSignalsForColumn(0).get(5));
        LeadSetLayout nine = LeadSetLayouts.layoutByColumnCount(ELeadConfiguration.XYZ_Frank_Bipolar, ELeadOrder.STANDARD, 2);
        // With the nine leads of the bipolar XYZ set, the second column holds only four, and the
        // cell at column 1, row 4 is null.
        assertEquals(4, nine.getSignalsForColumn(1).size());
        assertNull(nine.getSignal(1, 4));
        assertEquals(ELeadGroup.LeadGroup_09, ELeadGroup.fromNumberOfLeads(9));
        // Only supported lead counts map to a group; 10 gives null.
        assertNull(ELeadGroup.fromNumberOfLeads(10));
    }

    @Test
    void reportedEnumsHaveATextForEveryConstant() {
        // A translation starting with the enum's simple class name counts as missing; value::name
        // puts the failing constant into the failure message.
        Stream.of(ELeadMeasurement.class, EGender.class, EPacemaker.class, EEventType.class)
                .flatMap(type -> Stream.of(type.getEnumConstants()))
                .forEach(value -> assertFalse(EnumTranslator.translate(value).startsWith(value.getDeclaringClass().getSimpleName()), value::name));
    }
}

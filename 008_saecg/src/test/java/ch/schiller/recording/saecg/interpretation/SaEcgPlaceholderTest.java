/*
 * Tests the placeholders of interpretation texts for signal-averaged ECG values. It covers how
 * their ids and names are looked up, and how the support class turns a model's measurements,
 * master lead and polarity into text.
 */
package ch.schiller.recording.saecg.interpretation;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IMutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.pdms.model.event.saecg.ESaMasterlead;
import ch.schiller.ecg.pdms.model.event.saecg.ESaPolarity;
import ch.schiller.recording.saecg.SaEcgModel;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SaEcgPlaceholderTest {

    @Test
    void idsCarryTheRecordingTypeWhileTheProviderFindsBareNames() {
        SaEcgPlaceholderProvider provider = new SaEcgPlaceholderProvider();
        // Enum ids carry the "SaECG" prefix and fromId needs that full id, while the provider
        // resolves the bare constant name.
        assertEquals("SaECGLASDuration", ESaEcgPlaceholder.LASDuration.getId());
        assertSame(ESaEcgPlaceholder.LASDuration, ESaEcgPlaceholder.fromId("SaECGLASDuration"));
        assertNull(ESaEcgPlaceholder.fromId("LASDuration"));
        assertSame(ESaEcgPlaceholder.LASDuration, provider.getPlaceholder("LASDuration"));
        // The provider lists every enum constant plus at least one placeholder beyond them.
        assertTrue(provider.getPlaceholders().containsAll(java.util.List.of(ESaEcgPlaceholder.values()))
                && provider.getPlaceholders().size() > ESaEcgPlaceholder.values().length);
        assertEquals("SA-ECG LAS40", ESaEcgPlaceholder.LASDuration.getDisplayName());
    }

    @Test
    void supportFillsInTheModelsValuesAndDashesForMissingOnes() {
        SaEcgModel model = new SaEcgModel();
        IMutableMeasurementSet values = new MutableMeasurementSet();
        values.put(new Measurement(ENumericSignal.SAECG_RMS40MS_RES, EResolution.MICRO, 17));
        // The model gets a read-only copy holding only the RMS value, so the LAS placeholder has
        // nothing to show.
        model.measurementsProperty().set(values.cloneReadOnly());
        model.masterleadProperty().set(ESaMasterlead.Saecg_Lead_Y);
        model.polarityProperty().set(ESaPolarity.Saecg_Polarity_Negative);
        SaEcgPlaceholderSupport support = new SaEcgPlaceholderSupport(false, null, null, null, null);

        // RMS 17 at MICRO is shown as "17", the missing LAS duration as "--", and lead Y with
        // negative polarity as "Y negative".
        assertEquals("17", support.getValue(model, new PlaceholderTextBlock(ESaEcgPlaceholder.RMS)));
        assertEquals("--", support.getValue(model, new PlaceholderTextBlock(ESaEcgPlaceholder.LASDuration)));
        assertEquals("Y negative", support.getValue(model, new PlaceholderTextBlock(ESaEcgPlaceholder.CorrelationTemplate)));
    }
}

/*
 * Checks the CTS reference data from both sides: values loaded for the DC and AC amplifier types
 * against fields of the reference CSV, and the writer's output against the converted XML. The
 * first test reads CAL20000.csv with the field helper and compares its numbers with what
 * CTSReferenceDataLoader returns. The second converts the installed reference and compares the
 * bytes. Both start from IecTestData.installCtsReference, which supplies the directory holding
 * refcsv.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.IecTestData;
import ch.schiller.recording.iectest.common.NormTestMeasurement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/** ConvertReferenceFiles makes the reference XML the loader reads; the writer writes it again unchanged. */
class CTSReferenceDataTest {

    @Test
    void convertedReferenceFilesHoldTheCsvValuesWithTheToleranceOfTheAmplifierType() throws Exception {
        Path csv = IecTestData.installCtsReference();
        List<String> ref = Files.readAllLines(csv.resolve("refcsv/CAL20000.csv"));
        // Two separate loaders, one per amplifier type, so the AC and DC tolerances can be
        // compared for the same waveform and lead.
        CTSTestResults dc = new CTSReferenceDataLoader().loadRefData(EAmplifierType.DC);
        CTSTestResults ac = new CTSReferenceDataLoader().loadRefData(EAmplifierType.AC);
        // Every waveform of ECTSNormData must have reference data in the DC set; the waveform name
        // is the failure message.
        for (ECTSNormData waveform : ECTSNormData.values()) {
            assertNotNull(dc.getDataForWaveForm(waveform), waveform.name());
        }
        NormTestMeasurement qt = dc.getDataForWaveForm(ECTSNormData.CAL20000).getNormGlobalMeasurementSet().getNormMeasurement(ECalculatedSignal.QT);
        assertEquals(Double.parseDouble(field(ref, "QT:", 1)), qt.getNormValue());
        assertEquals(10, qt.getNormDeviance());
        NormTestMeasurement r = dc.getLeadMeasurement(ECTSNormData.CAL20000, ECTSMeasurement.R_Amplitude, EECGSignal.ECG_II);
        // The CSV amplitude is scaled by 1000 before it is compared, and a delta is needed because
        // the product is a double.
        assertEquals(Double.parseDouble(field(ref, "R-Ampl", 2)) * 1000, r.getNormValue(), 1e-9);
        assertEquals(25, r.getNormDeviance(), 1e-9);
        // Same waveform, measurement and lead as above, but the AC tolerance is twice the DC one:
        // 50 against 25.
        assertEquals(50, ac.getLeadMeasurement(ECTSNormData.CAL20000, ECTSMeasurement.R_Amplitude, EECGSignal.ECG_II).getNormDeviance(), 1e-9);
        assertEquals(Double.parseDouble(field(ref, "R-Dur", 7)),
                dc.getLeadMeasurement(ECTSNormData.CAL20000, ECTSMeasurement.R_Duration, EECGSignal.ECG_V1).getNormValue());
    }

    @Test
    void writerWritesWhatTheLoaderReadByteForByte(@TempDir Path dir) throws Exception {
        Path xml = IecTestData.convert(IecTestData.installCtsReference()).resolve("cts_normdata_dc.xml");
        new CTSReferenceDataWriter().writeRefData(new CTSReferenceDataLoader().loadRefData(EAmplifierType.DC), dir.resolve("again.xml"));
        // A byte comparison, so any difference in formatting, order or whitespace fails, not only
        // a difference in values.
        assertArrayEquals(Files.readAllBytes(xml), Files.readAllBytes(dir.resolve("again.xml")));
    }

    /** Field n (after the label) of the line with the prefix. */
    private static String field(List<String> lines, String prefix, int n) {
        // Splitting on ";" puts the label at index 0, so n counts the fields after it: for a line
        // "R-Ampl;a;b", n = 2 gives b. A missing prefix throws NoSuchElementException from
        // orElseThrow, and a line with too few fields throws ArrayIndexOutOfBoundsException.
        return lines.stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().split(";")[n];
    }
}

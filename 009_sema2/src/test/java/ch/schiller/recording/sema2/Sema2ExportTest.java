/*
 * Tests the export of a recording as a label:value text file with an attached PDF, the
 * locale-independent weight format and the rules of the message formatter. Services are registered
 * as proxy stubs in the global ServiceLookup and are all removed after each test. The export test
 * registers two measurement providers and a PDF generator. It exports one resting recording into
 * the temporary folder through a facade configured by the fixture settings, then reads the written
 * file in Latin-1 and checks its lines.
 */
package ch.schiller.recording.sema2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static ch.schiller.recording.sema2.Sema2Fixtures.config;
import static ch.schiller.recording.sema2.Sema2Fixtures.stub;
import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.measurement.MutableMeasurementSet;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EPacemaker;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.export.Sema2ExportFacade;
import ch.schiller.recording.sema2.message.formatter.AbstractSema2MeasurementFormatter;
import ch.schiller.recording.sema2.message.formatter.ISema2Measurement;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;
import ch.schiller.recording.sema2.util.Sema2Utils;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Sema2ExportTest {

    /**
     * A last name with a non-ASCII letter, so the check fails unless the file is written and read
     * in Latin-1.
     */
    private static final String MUELLER = "M\u00fcller";

    @TempDir
    Path dir;

    /**
     * Tests register stubs in the global lookup, so everything is removed afterwards to keep the
     * tests independent.
     */
    @AfterEach
    void removeServices() {
        ServiceLookup.lookupAll(Object.class).forEach(ServiceLookup::remove);
    }

    /**
     * A measurement that answers only its signal and a NONE resolution; every other method answers
     * null.
     */
    private static ISema2Measurement measured(ENumericSignal signal) {
        return stub(ISema2Measurement.class, (method, args) -> method.equals("getSignal") ? signal
                : method.equals("getResolution") ? EResolution.NONE : null);
    }

    /** Registers resting ECG values as a module provides them: heart rate in tenths, a systolic pressure only. */
    private void provide(ERecordingType type, int heartRateDeci) {
        MutableMeasurementSet values = new MutableMeasurementSet();
        values.put(new Measurement(ENumericSignal.HR, EResolution.DECI, heartRateDeci));
        values.put(new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, 120));
        // Every method other than the three named ones returns a new formatter, which writes the
        // heart rate and the systolic and diastolic pair.
        ServiceLookup.add(stub(ISema2MeasurementProvider.class, (method, args) -> switch (method) {
            case "getRecordingTypes" -> Set.of(type);
            case "getSystolicBP" -> values.get(ENumericSignal.NIBP_SYS);
            // No diastolic value was put, so this lookup finds none and the export is expected to
            // write "--" in its place.
            case "getDiastolicBP" -> values.get(ENumericSignal.NIBP_DIA);
            default -> new AbstractSema2MeasurementFormatter(values) {
                @Override
                public void format(Sema2MessageFormatter formatter) {
                    addMeasurementValue(formatter, ESema2FieldLabel.RECG_HEART_RATE, measured(ENumericSignal.HR));
                    addMeasurementValue(formatter, ESema2FieldLabel.EECG_MAX_SYS_BP, measured(ENumericSignal.NIBP_SYS),
                            measured(ENumericSignal.NIBP_DIA));
                }
            };
        }));
    }

    /**
     * Height 16500 and weight 610000 are expected in the file as 165 and 61.
     */
    private static Recording recording() {
        Patient patient = new Patient();
        patient.setPatientId("P-0042");
        patient.setLastname(MUELLER);
        patient.setBirthdate(LocalDate.of(1960, 2, 29));
        patient.setGender(EGender.Female);
        patient.setHeight(16500);
        Visit visit = new Visit();
        visit.setVisitId("V-1");
        visit.setLocation("Room 3");
        patient.addVisit(visit);
        Recording recording = new Recording();
        visit.addRecording(recording);
        recording.setRecordingType(ERecordingType.RestingECG);
        // The start time is in the system zone, so the written date and time digits are the same
        // wherever the test runs.
        recording.setStartTime(ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.systemDefault()));
        recording.setWeight(610000);
        recording.setPacemaker(EPacemaker.Yes);
        recording.setDeviceId("DEV-7");
        recording.setOrderId("ORD-5");
        return recording;
    }

    /** The recording with the values of the first provider for its type, and the PDF beside it. */
    @Test
    void exportsRecordingWithMeasurementsAndPdf() throws IOException {
        // The exercise provider is registered first with 1500 tenths; the expected heart rate 72.5
        // shows that the provider is chosen by recording type, not by registration order.
        provide(ERecordingType.ExerciseECG, 1500);
        provide(ERecordingType.RestingECG, 725);
        // On create the stub writes "%PDF" to the path given as first argument and answers true;
        // the IOException is wrapped because the answer function cannot throw checked exceptions.
        ServiceLookup.add(stub(IPdfGenerator.class, (method, args) -> {
            try {
                return method.equals("create") ? Files.writeString((Path) args[0], "%PDF") != null : null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }));
        IReportDataModel data = stub(IReportDataModel.class, (method, args) -> null);

        new Sema2ExportFacade(config(dir, true)).exportRecording(recording(), data, null);

        // The export file name is not known in advance, so the one ".exp" file is searched and the
        // PDF is expected under the same base name with ".pdf".
        Path exported = Files.list(dir).filter(file -> file.toString().endsWith(".exp")).findFirst().orElseThrow();
        String pdf = exported.getFileName().toString().replace(".exp", ".pdf");
        assertEquals("%PDF", Files.readString(dir.resolve(pdf)));
        List<String> lines = Files.readAllLines(exported, ISO_8859_1);
        // Among the expected lines: 725 tenths as "72.5", systolic 120 with no diastolic as "120 /
        // --", and the PDF file name as a line of its own.
        assertTrue(lines.containsAll(List.of("0001:R", "0010:P-0042", "0011:" + MUELLER, "0013:19600229", "0014:2",
                "0016:165", "0022:Yes", "0041:20240506", "0042:070809", "0044:61", "0045:120", "0046:", "0076:Room 3",
                "0091:DEV-7", "0099:V-1", "0100:ORD-5", "1000:", "1011:72.5", "1407:120 / --",
                "0200:" + pdf)), lines::toString);
    }

    @Test
    void weightWithAFractionIsWrittenWithAPointAndReadBackUnderACommaLocale() {
        // The default locale is switched to German, which uses a decimal comma, and restored in
        // finally so later tests keep theirs.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 615000 is written as "61.5" with a point and parses back to the same number.
            assertEquals("61.5", Sema2Utils.weightToString(615000));
            assertEquals(615000, Sema2Utils.stringToWeight(Sema2Utils.weightToString(615000)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void linesAreSortedByLabelAndLongValuesWrapOrAreRefused() {
        Sema2MessageFormatter formatter = new Sema2MessageFormatter(Map.of());

        // The remark holds 70 a's, a space with ten b's, a CRLF, then 80 c's.
        formatter.addMultilineValue(ESema2FieldLabel.REC_REMARK4, "a".repeat(70) + " bbbbbbbbbb\r\n" + "c".repeat(80));
        formatter.addValue(ESema2FieldLabel.PAT_ID, "P-1");

        // Lines come out sorted by label, so the patient id added second comes first. Each line
        // value holds at most 75 characters. The 81-character first part breaks before the space,
        // which then starts the next line. The CRLF ends a line, and the 80 c's split into 75 and
        // 5.
        assertEquals(List.of("0010:P-1", "0092:" + "a".repeat(70), "0092: bbbbbbbbbb", "0092:" + "c".repeat(75),
                "0092:ccccc"), formatter.getMessageText().lines().toList());
        // 994 characters is the longest single value accepted; 995 characters, or a line break,
        // make addValue throw.
        formatter.addValue(ESema2FieldLabel.PAT_ID, "x".repeat(994));
        assertThrows(Sema2Exception.class, () -> formatter.addValue(ESema2FieldLabel.PAT_ID, "x".repeat(995)));
        assertThrows(Sema2Exception.class, () -> formatter.addValue(ESema2FieldLabel.PAT_ID, "a\nb"));
    }
}

/*
 * Exports GDT files through GDTExportFacade into a temporary directory and reads them back with
 * the Gdt helpers. Each test gets a fresh Gdt.Config rooted at that directory and registers the
 * stub services it needs with ServiceLookup, and every service is removed after the test. The
 * export tests cover a result with measurements and a PDF, an order for a patient, a failed export
 * and numbered file names. The last two tests use the message classes directly to check line
 * lengths, the set length and the wrapping of long values.
 */
package ch.schiller.recording.gdt;

import static ch.schiller.recording.gdt.Gdt.MUELLER;
import static org.junit.jupiter.api.Assertions.*;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.export.GDTExportFacade;
import ch.schiller.recording.gdt.message.GDT6300;
import ch.schiller.recording.gdt.message.GDT6302;
import ch.schiller.recording.gdt.message.GDT6310;
import ch.schiller.recording.gdt.message.GDTMessageParser;
import ch.schiller.recording.gdt.message.formatter.AbstractGDTMeasurementFormatter;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;
import ch.schiller.recording.gdt.model.EGDTMeasurementExportType;
import ch.schiller.recording.gdt.model.EGDTRecordingType;
import ch.schiller.recording.gdt.model.EOwnerType;
import ch.schiller.reporting.IPdfGenerator;
import ch.schiller.reporting.IReportDataModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GDTExportTest {

    @TempDir
    Path dir;
    private Gdt.Config config;

    @BeforeEach
    void setUp() {
        // A fresh config per test, so charset, mode, PDF and option changes do not carry over.
        config = new Gdt.Config(dir);
    }

    @AfterEach
    void removeServices() {
        // Removes every registered service, including the providers and stubs added by the tests.
        ServiceLookup.lookupAll(Object.class).forEach(ServiceLookup::remove);
    }

    /** Registers a measurement provider for one recording type, as a module does. */
    private static void provide(ERecordingType type, String table) {
        // The stub answers getRecordingTypes with the one type and any other call with a formatter
        // whose table is the given text.
        ServiceLookup.add(Gdt.stub(IGDTMeasurementProvider.class, (method, args) -> method.equals("getRecordingTypes")
                ? Set.of(type) : new AbstractGDTMeasurementFormatter() {
                    @Override
                    protected String createFormattedTable() {
                        return table;
                    }

                    @Override
                    public void formatAsReoccuringParamFields(GDTMessageFormatter formatter) {
                        // The same text is written as a multi-line parameter field labelled HR.
                        addMultilineParamField(formatter, "HR", "Heart rate", table);
                    }
                }));
    }

    /** The result of a recording, with the table of the first provider for its type and the PDF report. */
    @Test
    void exports6310ResultWithMeasurementsAndPdf() throws IOException {
        provide(ERecordingType.ExerciseECG, "Max load 150 W");
        provide(ERecordingType.RestingECG, "HR 72 bpm");
        provide(ERecordingType.RestingECG, "second provider");
        ServiceLookup.add(Gdt.stub(IPdfGenerator.class, (method, args) ->
                method.equals("create") ? Gdt.write((Path) args[0], "%PDF", 0) != null : null));
        config.pdf = new GDTPdfObject(EGDTPdfMode.Create, "Report");
        // Makes the measurements go out as the provider's preformatted table.
        config.options.put(GDTMessageFormatter.OPTION_MEASUREMENT_EXPORT_TYPE,
                EGDTMeasurementExportType.PreformattedResultTable);

        // A report model whose every call returns null.
        IReportDataModel data = Gdt.stub(IReportDataModel.class, (method, args) -> null);

        new GDTExportFacade(config).exportRecording(Gdt.recording(), data, null);

        // Named receiver then sender, with the GDT extension in the default mode.
        Path file = dir.resolve("EMR1DEV1.GDT");
        GDT6310 result = (GDT6310) Gdt.parse(file);
        assertEquals(List.of("EMR1", "DEV1", "P-0042", MUELLER, "Anna"), List.of(result.getReceiverId(),
                result.getSenderId(), result.getPatientId(), result.getLastname(), result.getFirstname()));
        List<String> fields = Gdt.fields(file);
        // the weight of the recording (61 kg) comes before the patient's
        assertTrue(fields.containsAll(List.of("310329021960", "31102", "3622165", "362361", "8402EKG01",
                "620006052024", "6201070809", "843206052024", "8439070809", "6228HR 72 bpm", "6302000001", "6303PDF",
                "6304Recording report", "6305Report.pdf")), fields::toString);
        assertFalse(fields.contains("6228second provider"));
        // The generator wrote into the export directory under the name from the PDF settings.
        assertEquals("%PDF", Files.readString(dir.resolve("Report.pdf")));
    }

    /** An order for a patient, from the device to the practice system, in the configured charset. */
    @Test
    void exports6302OrderInTheConfiguredCharset() throws IOException {
        Patient patient = Gdt.recording().getVisit().getPatient();
        // Set just before export, to check the value reaches the order unchanged.
        patient.setHeight(16550);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the file
        try {
            new GDTExportFacade(config).export6302(ERecordingType.Spirometry, patient);
        } finally {
            // Restored in finally, so a failed export does not leave the German locale for other
            // tests.
            Locale.setDefault(locale);
        }

        // The order goes the other way, so receiver and sender swap in the file name too.
        GDT6302 order = (GDT6302) Gdt.parse(dir.resolve("DEV1EMR1.GDT")); // read as Latin-1
        assertEquals(List.of("DEV1", "EMR1", "P-0042", MUELLER), List.of(order.getReceiverId(), order.getSenderId(),
                order.getPatientId(), order.getLastname()));
        assertEquals(EGDTRecordingType.Spirometry, order.getRecordingType());
        assertEquals(60000, order.getWeight());
        assertEquals(16550, order.getHeight());
    }

    @Test
    void leavesNoFileWhenACharacterDoesNotFitTheCharset() throws IOException {
        config.charset = "US-ASCII";
        // Even with a part file, a failed export must leave nothing behind.
        config.partFile = true;
        GDTExportFacade facade = new GDTExportFacade(config);
        Patient patient = Gdt.recording().getVisit().getPatient();

        assertThrows(GDTException.class, () -> facade.export6302(ERecordingType.RestingECG, patient));

        // The directory is empty: neither the part file nor the message remains.
        assertEquals(List.of(), Files.list(dir).toList());
    }

    @Test
    void autoincrementModeNumbersMessageAndPdfAfterTheHighestExtension() throws IOException {
        Path source = Gdt.write(Files.createDirectory(dir.resolve("in")).resolve("ecg.pdf"), "%PDF", 0);
        // Link mode copies the existing PDF from the separate "in" directory under the given name.
        config.pdf = new GDTPdfObject(EGDTPdfMode.Link, "Report.PDF", source);
        config.mode = EGDTFileExtensionMode.Autoincrement;
        // A file for another receiver counts too: the next number follows the highest extension in
        // the directory.
        Files.createFile(dir.resolve("OTHRDEV1.007"));
        GDTExportFacade facade = new GDTExportFacade(config);

        facade.exportRecording(Gdt.recording(), null, null);
        facade.exportRecording(Gdt.recording(), null, null);

        // Each export takes the next number, and the PDF carries the same one before a lower-case
        // extension.
        for (String name : List.of("EMR1DEV1.008", "Report.008.pdf", "EMR1DEV1.009", "Report.009.pdf")) {
            assertTrue(Files.exists(dir.resolve(name)), name);
        }
        assertTrue(Gdt.fields(dir.resolve("EMR1DEV1.009")).contains("6305Report.009.pdf"));
        Files.createFile(dir.resolve("OTHRDEV1.999"));
        // After 999 there is no three-digit extension left, so the export fails.
        assertThrows(GDTException.class, () -> facade.exportRecording(Gdt.recording(), null, null));
    }

    @Test
    void everyLineStartsWithItsLengthAndTheSetLengthIsTheMessageLength() throws IOException {
        GDT6300 query = new GDT6300(Gdt.EMR, Gdt.DEVICE, "V-7", EOwnerType.Visit);

        String text = query.convertToString(Map.of());

        for (String line : text.split("\r\n")) {
            // The first three digits give the line length including the CR LF.
            assertEquals(line.length() + 2, Integer.parseInt(line.substring(0, 3)), line);
        }
        // Field 8100 holds the length of the whole message, padded to five digits.
        assertEquals(List.of("80006300", "8100" + String.format("%05d", text.length()), "8315EMR1", "8316DEV1",
                "921802.10", "4100V-7"), Gdt.fields(text));
        // Parsing the text back gives an equal query.
        assertEquals(query, new GDTMessageParser().parseGDTMessage(new BufferedReader(new StringReader(text)), null));
    }

    @Test
    void longValuesWrapAtTheLastSpaceWithinTheFieldLengthOrAreRefused() {
        GDTMessageFormatter formatter = new GDTMessageFormatter(Map.of());

        formatter.addMultilineValue(EGDTFieldLabel.COMMENT,
                "a".repeat(50) + " " + "b".repeat(20) + "\r\n\n" + "c".repeat(130));

        // Lines wrap at 60 characters, at the last space if there is one, and that space starts
        // the next line; the lone LF gives an empty field, and the c's are cut hard at 60.
        assertEquals(List.of("6227" + "a".repeat(50), "6227 " + "b".repeat(20), "6227", "6227" + "c".repeat(60),
                "6227" + "c".repeat(60), "6227" + "c".repeat(10)), Gdt.fields(formatter.getMessageText()));
        formatter.addValue(EGDTFieldLabel.TESTPARAM_VALUE, "x".repeat(990));
        // 3 + 4 + 990 + 2 = 999 characters, the most a three-digit length can state.
        assertTrue(formatter.getMessageText().endsWith("9998420" + "x".repeat(990) + "\r\n"));
        // One more character would need a length of 1000.
        assertThrows(GDTException.class, () -> formatter.addValue(EGDTFieldLabel.TESTPARAM_VALUE, "x".repeat(991)));
        // A single-line field refuses a line break, unlike addMultilineValue.
        assertThrows(GDTException.class, () -> formatter.addValue(EGDTFieldLabel.COMMENT, "a\nb"));
    }
}

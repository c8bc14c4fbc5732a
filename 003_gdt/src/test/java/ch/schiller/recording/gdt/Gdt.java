/*
 * Supplies the shared fixtures of the GDT tests: a configuration for one folder, a sample patient
 * recording, interface stubs, and helpers that build, write, parse and split GDT texts. Texts are
 * written and read as ISO-8859-1, the charset Config reports. Gdt.write backdates each file, so a
 * test can choose which files count as older.
 */
package ch.schiller.recording.gdt;

import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.gdt.message.GDTMessage;
import ch.schiller.recording.gdt.message.GDTMessageParser;
import ch.schiller.recording.gdt.model.EGDTFileExtensionMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/** Fixtures of the GDT tests. */
final class Gdt {

    static final String EMR = "EMR1";
    static final String DEVICE = "DEV1";
    static final String MUELLER = "M\u00fcller";
    /**
     * It is in the system zone, so it equals the zone-less date and time 06052024 070809 that the
     * import test parses.
     */
    static final ZonedDateTime START = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.systemDefault());

    private Gdt() {
    }

    /** The settings a practice system would give: one folder for import and export. */
    static final class Config implements IGDTConfigProvider {
        final Path dir;
        /**
         * The fields are package-private and mutable, so a test can change the charset, extension
         * mode, PDF mode, part-file use or format options before building a reader or writer.
         */
        String charset = "ISO-8859-1";
        EGDTFileExtensionMode mode = EGDTFileExtensionMode.Static;
        GDTPdfObject pdf = new GDTPdfObject(EGDTPdfMode.None, null);
        boolean partFile;
        /**
         * getFormatOptions returns this map itself, so entries a test puts into it are seen by the
         * code that reads the format options.
         */
        final Map<String, Object> options = new HashMap<>();

        Config(Path dir) {
            this.dir = dir;
        }

        @Override public GDTPdfObject getGDTPdfObject() { return pdf; }
        @Override public boolean useAbsolutePdfPath() { return false; }
        @Override public boolean usePartFile() { return partFile; }
        @Override public String getEmrId() { return EMR; }
        @Override public String getDeviceId() { return DEVICE; }
        @Override public String getImportDirectory() { return dir.toString(); }
        @Override public String getExportDirectory() { return dir.toString(); }
        @Override public EGDTFileExtensionMode getFileExtensionMode() { return mode; }
        @Override public String getStaticFileExtension() { return STATIC_GDT_EXTENSION; }
        @Override public String getCharset() { return charset; }
        @Override public Map<String, Object> getFormatOptions() { return options; }
        /**
         * Both checks always pass, so setting validation never stops a test.
         */
        @Override public boolean isImportSettingOK() { return true; }
        @Override public boolean isExportSettingOK() { return true; }
    }

    /** A resting ECG of Anna Müller; the recording's weight differs from the patient's. */
    static Recording recording() {
        Patient patient = new Patient();
        patient.setPatientId("P-0042");
        patient.setLastname(MUELLER);
        patient.setFirstname("Anna");
        // The birthdate is a leap day, 29 February 1960.
        patient.setBirthdate(LocalDate.of(1960, 2, 29));
        patient.setGender(EGender.Female);
        patient.setHeight(16500);
        patient.setWeight(60000);
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        visit.addRecording(recording);
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setStartTime(START);
        recording.setWeight(610000);
        return recording;
    }

    /** An implementation of an interface that answers each call by method name; Object's methods go by identity. */
    @SuppressWarnings("unchecked")
    static <T> T stub(Class<T> type, BiFunction<String, Object[], Object> answer) {
        // If the answer function returns null for a method with a primitive return type, the proxy
        // throws a NullPointerException, so it must return a boxed value there.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
                switch (method.getName()) {
                    // equals and hashCode use identity, so stubs work as keys in maps and sets;
                    // toString goes to the answer function like any other method.
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> answer.apply(method.getName(), args);
                });
    }

    /** A GDT file text from field ids and values, each line with its length prefix. */
    static String file(String... idsAndValues) {
        StringBuilder text = new StringBuilder();
        // The arguments come in pairs, field id then value, so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            String line = idsAndValues[i] + idsAndValues[i + 1] + "\r\n";
            text.append(String.format("%03d", line.length() + 3)).append(line);
        }
        return text.toString();
    }

    /** Writes a Latin-1 file that was last modified the given minutes ago. */
    static Path write(Path file, String text, int minutesOld) {
        try {
            Files.writeString(file, text, StandardCharsets.ISO_8859_1);
            // A minutesOld of 0 means now; larger values move the time back in whole minutes.
            long modified = System.currentTimeMillis() - 60_000L * minutesOld;
            // setLastModifiedTime returns the path, which becomes the result.
            return Files.setLastModifiedTime(file, FileTime.fromMillis(modified));
        } catch (IOException e) {
            // The exception is made unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    static GDTMessage parse(Path file) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.ISO_8859_1)) {
            return new GDTMessageParser().parseGDTMessage(reader, file);
        }
    }

    /** The lines of a GDT text without their length prefix, e.g. "3000P-0042". */
    static List<String> fields(String text) {
        // Dropping three characters assumes every line has the three-digit prefix that file
        // writes; lines() also splits on CRLF.
        return text.lines().map(line -> line.substring(3)).toList();
    }

    static List<String> fields(Path file) throws IOException {
        return fields(Files.readString(file, StandardCharsets.ISO_8859_1));
    }
}

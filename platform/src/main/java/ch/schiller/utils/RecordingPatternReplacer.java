/*
 * Fills the brace placeholders of a file name pattern from a recording, or from a report format
 * name, and strips characters a file name cannot hold. Both replace methods collect placeholder
 * values into an ordered map and hand it to one shared replace step. That step runs one
 * case-insensitive literal pass per placeholder over the result of the previous pass. Missing data
 * along the recording, visit and patient chain turns into empty text rather than an error.
 */
package ch.schiller.utils;

import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the placeholders of a file name pattern (for example of an exported PDF report) and removes the characters
 * a file name cannot hold. Placeholders (case does not matter):
 * <ul>
 * <li>{@code {PatientId}}, {@code {LastName}}, {@code {FirstName}}, {@code {BirthDate}} (yyyyMMdd)</li>
 * <li>{@code {VisitId}}</li>
 * <li>{@code {RecordingId}}, {@code {RecordingType}}, {@code {Date}} (yyyyMMdd), {@code {Time}} (HHmmss) of the
 * recording start in the station's time zone</li>
 * <li>{@code {ReportFormat}}: the report format's name</li>
 * </ul>
 * A placeholder whose value is missing becomes empty; an unknown placeholder stays as it is.
 */
public final class RecordingPatternReplacer {

    /**
     * These constants are the exact text each pass searches for, so renaming one changes the
     * accepted pattern syntax; case is ignored only because replace compiles them with
     * CASE_INSENSITIVE.
     */
    public static final String PATIENT_ID = "{PatientId}";
    public static final String LAST_NAME = "{LastName}";
    public static final String FIRST_NAME = "{FirstName}";
    public static final String BIRTH_DATE = "{BirthDate}";
    public static final String VISIT_ID = "{VisitId}";
    public static final String RECORDING_ID = "{RecordingId}";
    public static final String RECORDING_TYPE = "{RecordingType}";
    public static final String DATE = "{Date}";
    public static final String TIME = "{Time}";
    public static final String REPORT_FORMAT = "{ReportFormat}";

    /**
     * Formatters are immutable, so one static instance is shared by all callers and threads;
     * DATE_FORMAT serves both the birth date and the recording date.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HHmmss");

    /** Characters that a file name cannot hold on Windows or Linux, and control characters. */
    private static final Pattern INVALID_CHARS = Pattern.compile("[<>:\"/\\\\|?*\\x00-\\x1F\\x7F]");

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private RecordingPatternReplacer() {
    }

    /** Replaces the patient, visit and recording placeholders with the recording's data. */
    public static String replacePatternWithRecordingData(String pattern, Recording recording) {
        // A null pattern returns null rather than empty text, while a null recording is allowed
        // and empties every placeholder.
        if (pattern == null) {
            return null;
        }
        // Insertion order is the order of replacement, and each pass scans the output of the
        // previous one. A value that itself contains a later placeholder's text, such as a last
        // name holding "{Date}", is therefore replaced again.
        Map<String, String> values = new LinkedHashMap<>();
        Visit visit = recording == null ? null : recording.getVisit();
        Patient patient = visit == null ? null : visit.getPatient();
        // Null values are kept in the map on purpose; replace turns them into empty text, so the
        // placeholder disappears instead of staying in the name.
        values.put(PATIENT_ID, patient == null ? null : patient.getPatientId());
        values.put(LAST_NAME, patient == null ? null : patient.getLastname());
        values.put(FIRST_NAME, patient == null ? null : patient.getFirstname());
        values.put(BIRTH_DATE, patient == null || patient.getBirthdate() == null ? null
                : DATE_FORMAT.format(patient.getBirthdate()));
        values.put(VISIT_ID, visit == null ? null : visit.getVisitId());
        values.put(RECORDING_ID, recording == null ? null : recording.getId());
        values.put(RECORDING_TYPE, recording == null || recording.getRecordingType() == null ? null
                : recording.getRecordingType().name());
        // The start instant is moved to the JVM's default zone before formatting. For example, a
        // start at 23:30 at offset +00:00, read in a zone at +02:00, yields Time 013000 and a Date
        // one day later.
        ZonedDateTime start = recording == null || recording.getStartTime() == null ? null
                : recording.getStartTime().withZoneSameInstant(ZoneId.systemDefault());
        // Date and Time come from the same converted value, so they always describe the same local
        // moment.
        values.put(DATE, start == null ? null : DATE_FORMAT.format(start));
        values.put(TIME, start == null ? null : TIME_FORMAT.format(start));
        return replace(pattern, values);
    }

    /** Replaces the report format placeholder with the given format name. */
    public static String replacePatternWithReportFormat(String pattern, String formatName) {
        if (pattern == null) {
            return null;
        }
        Map<String, String> values = new LinkedHashMap<>();
        // A null format name empties the placeholder, the same way as missing recording data.
        values.put(REPORT_FORMAT, formatName);
        return replace(pattern, values);
    }

    /** The text without the characters that a file name cannot hold on Windows or Linux. */
    public static String removeInvalidChars(String fileName) {
        if (fileName == null) {
            return null;
        }
        // Matches are removed, not replaced, so "a/b:c" becomes "abc". The replace methods do not
        // strip anything, so a value bringing in '/' or ':' stays until this is called.
        return INVALID_CHARS.matcher(fileName).replaceAll("");
    }

    /**
     * Pattern.quote makes the braces literal, and Matcher.quoteReplacement keeps '$' and '\' in
     * values from being read as group references. For example, "{lastname}-{TIME}" with a 14:05:09
     * start gives the last name followed by "-140509".
     */
    private static String replace(String pattern, Map<String, String> values) {
        String result = pattern;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Matcher m = Pattern.compile(Pattern.quote(entry.getKey()), Pattern.CASE_INSENSITIVE).matcher(result);
            result = m.replaceAll(Matcher.quoteReplacement(entry.getValue() == null ? "" : entry.getValue()));
        }
        return result;
    }
}

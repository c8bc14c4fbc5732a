/*
 * Builds a GDT message as a sequence of length-prefixed lines, each holding a three-digit total
 * length, the field label id, the value and CRLF. Callers add fields in message order through
 * addValue or the multi-line and date helpers, then call getMessageText. That call patches the
 * set-length field's placeholder with the final message length. The options map is copied on
 * construction and supplies the export type and the validated-interpretation flag, with defaults
 * when an option is absent or of the wrong type.
 */
package ch.schiller.recording.gdt.message.formatter;

import ch.schiller.commons.Strings;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.model.EGDTFieldLabel;
import ch.schiller.recording.gdt.model.EGDTMeasurementExportType;
import ch.schiller.recording.gdt.util.GDTUtils;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Helper class that takes care about line wrapping and line lengths
 */
@ParametersAreNonnullByDefault
public final class GDTMessageFormatter {

    public static final String OPTION_MEASUREMENT_EXPORT_TYPE = "measurementExportType";
    public static final String OPTION_EXPORT_VALIDATED_INTERPRETATION = "exportValidatedInterpretation";

    private static final String LINE_TERMINATOR = "\r\n";
    private static final int LINESIZE_LENGTH = 3;
    private static final int LABEL_LENGTH = 4;
    /**
     * 990 characters. With a four-character label and CRLF the line is 996 characters, plus the
     * three-digit prefix that gives 999, the largest value the prefix can hold.
     */
    private static final int MAX_SINGLE_LINE_VALUE_LENGTH = 992 - LINE_TERMINATOR.length();

    private final StringBuilder message = new StringBuilder();
    /**
     * -1 means no set-length field has been added yet. lengthSize is the width of its placeholder
     * value.
     */
    private int lengthOffset = -1;
    private int lengthSize = 0;

    private final Map<String, Object> formatOptions;

    public GDTMessageFormatter(Map<String, Object> formatOptions) {
        // Copying the map keeps later changes to the caller's map from affecting this formatter.
        this.formatOptions = new HashMap<>(formatOptions);
    }

    /**
     * Returns NoExport when the option is missing or not an EGDTMeasurementExportType.
     */
    public EGDTMeasurementExportType getMeasurementExportType() {
        Object exportType = formatOptions.get(OPTION_MEASUREMENT_EXPORT_TYPE);
        if (exportType instanceof EGDTMeasurementExportType) {
            return (EGDTMeasurementExportType) exportType;
        }
        return EGDTMeasurementExportType.NoExport;
    }

    /**
     * Returns false when the option is missing or not a Boolean.
     */
    public boolean isValidatedInterpretationNeeded() {
        Object exportInterpretation = formatOptions.get(OPTION_EXPORT_VALIDATED_INTERPRETATION);
        if (exportInterpretation instanceof Boolean) {
            return (Boolean) exportInterpretation;
        } else {
            return false;
        }
    }

    /**
     * Adds a single-line value to the message
     *
     * @throws GDTException if the value exceeds the maximum length or
     * contains line feeds
     */
    public void addValue(EGDTFieldLabel fieldLabel, String value) {

        Objects.requireNonNull(fieldLabel, "GDT field label cannot be null");
        Objects.requireNonNull(value, "GDT field value cannot be null");

        if (value.length() > MAX_SINGLE_LINE_VALUE_LENGTH) {
            throw new GDTException(String.format("Value length %d in GDT line exceeds maximum of %d", value.length(), MAX_SINGLE_LINE_VALUE_LENGTH));
        }

        if (value.contains("\n")) {
            throw new GDTException("Single line value cannot contain line feeds");
        }

        // Records where the placeholder value starts, after the prefix and label. If SET_LENGTH is
        // added twice, only the last one is patched.
        if (fieldLabel == EGDTFieldLabel.SET_LENGTH) {
            lengthOffset = message.length() + LINESIZE_LENGTH + LABEL_LENGTH;
            lengthSize = value.length();
        }

        String line = fieldLabel.getId() + value + LINE_TERMINATOR;
        // For example, a four-character label with a four-character value gives a line of 10
        // characters, so the prefix is "013".
        String lengthField = Strings.padLeft(String.valueOf(line.length() + LINESIZE_LENGTH), LINESIZE_LENGTH, '0');
        message.append(lengthField).append(line);
    }

    public void addDateValue(EGDTFieldLabel fieldLabel, ZonedDateTime date) {
        addValue(fieldLabel, GDTUtils.dateToString(date));
    }

    public void addDateValue(EGDTFieldLabel fieldLabel, LocalDate date) {
        String dateString = GDTUtils.DATEFORMAT.format(date);
        addValue(fieldLabel, dateString);
    }

    public void addTimeValue(EGDTFieldLabel fieldLabel, ZonedDateTime time) {
        addValue(fieldLabel, GDTUtils.timeToString(time));
    }

    /**
     * Adds a multi-line value to the message. Each line of the value is
     * written as a separate line of the same field. Lines longer than the
     * field's maximum length are wrapped at the last space within that
     * length, or cut at the maximum length if there is none.
     */
    public void addMultilineValue(EGDTFieldLabel fieldLabel, String value) {

        Objects.requireNonNull(fieldLabel, "GDT field label cannot be null");
        Objects.requireNonNull(value, "GDT field value cannot be null");

        // Splits on LF or CRLF. Java's split drops trailing empty strings, so a trailing line
        // break adds no line, while an empty value still yields one empty line.
        for (String line : value.split("\\r?\\n")) {
            for (String wrappedLine : wrapLongLines(fieldLabel, line)) {
                addValue(fieldLabel, wrappedLine);
            }
        }
    }

    /**
     * Pieces after a space break begin with that space. For example, with maxLength 10, "aaaa
     * bbbbbbbb" becomes "aaaa" and " bbbbbbbb".
     */
    private List<String> wrapLongLines(EGDTFieldLabel fieldLabel, String value) {
        if (value.length() == 0) {
            return Collections.singletonList("");
        }

        List<String> result = new ArrayList<>();
        int currentIdx = 0;
        while (currentIdx < value.length()) {
            if (value.length() - currentIdx <= fieldLabel.getMaxLength()) {
                result.add(value.substring(currentIdx));
                currentIdx = value.length();
            } else {
                int lastSpace = value.lastIndexOf(' ', currentIdx + fieldLabel.getMaxLength());
                // Requiring lastSpace to be after currentIdx keeps a space left at the start of a
                // piece from producing an empty piece that never advances.
                if (lastSpace > currentIdx) {
                    result.add(value.substring(currentIdx, lastSpace));
                    currentIdx = lastSpace;
                } else {
                    // No usable space was found, so the piece is cut at exactly maxLength
                    // characters.
                    int endIndex = Math.min(value.length(), currentIdx + fieldLabel.getMaxLength());
                    result.add(value.substring(currentIdx, endIndex));
                    currentIdx = endIndex;
                }
            }
        }
        return result;
    }

    /**
     * Returns the generated message and writes the size of the message into
     * the set length field, if one was added
     */
    public String getMessageText() {
        // The placeholder added with SET_LENGTH must be as wide as the digit count of the final
        // length, so the replacement keeps the message the same size.
        if (lengthOffset != -1) {
            String messageLength = Strings.padLeft(String.valueOf(message.length()), lengthSize, '0');
            message.replace(lengthOffset, lengthOffset + lengthSize, messageLength);
        }
        return message.toString();
    }

}

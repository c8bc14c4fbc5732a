/*
 * Collects Sema2 message lines of the form label id, ":", value, CRLF. It also checks length and
 * line-feed rules and wraps long multiline values into several lines that share a label. Date and
 * time values are converted to the JVM default zone before they are formatted. getMessageText
 * sorts the collected lines by their label prefix and joins them into the final text.
 */
package ch.schiller.recording.sema2.message.formatter;

import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.model.ESema2FieldLabel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public final class Sema2MessageFormatter {
  public static final String OPTION_EXPORT_VALIDATED_INTERPRETATION = "exportValidatedInterpretation"; //$NON-NLS-1$

  private static final String LINE_TERMINATOR            = "\r\n"; //$NON-NLS-1$
  /**
   * getMessageText reads the first four characters of each line as the sort key. The maximum value
   * length is 999 - 1 - 4 = 994 characters.
   */
  private static final int LABEL_LENGTH                  = 4;
  private static final String LABEL_VALUE_SEPARATOR      = ":"; //$NON-NLS-1$
  // maximum line length minus separator and field label
  private static final int MAX_SINGLE_LINE_VALUE_LENGTH  = 999 - LABEL_VALUE_SEPARATOR.length() - LABEL_LENGTH;

  private final List<String> content = new ArrayList<>();
  private final Map<String, Object> formatOptions;

  public Sema2MessageFormatter(Map<String, Object> formatOptions) {
    // The map is copied, so later changes to the caller's map do not affect option lookups.
    this.formatOptions = new HashMap<>(formatOptions);
  }

  /**
   * Returns true only when the option holds a Boolean true. A missing option or a String "true"
   * gives false.
   */
  public boolean isValidatedInterpretationNeeded() {
    Object exportInterpretation = formatOptions.get(OPTION_EXPORT_VALIDATED_INTERPRETATION);
    if (exportInterpretation instanceof Boolean) {
      return (boolean) exportInterpretation;
    } else {
      return false;
    }
  }

  public void addValue(ESema2FieldLabel fieldLabel, String value) {
    Objects.requireNonNull(fieldLabel, "Sema2 field label cannot be null"); //$NON-NLS-1$
    Objects.requireNonNull(value, "Sema2 field value cannot be null"); //$NON-NLS-1$

    // Values longer than 994 characters are rejected before the line-feed check runs.
    if (value.length() > MAX_SINGLE_LINE_VALUE_LENGTH) {
      throw new Sema2Exception(String.format("Value length %d in Sema2 line exceeds maximum of %d", value.length(), MAX_SINGLE_LINE_VALUE_LENGTH)); //$NON-NLS-1$
    }

    if (value.contains("\n")) { //$NON-NLS-1$
      throw new Sema2Exception("Single line value cannot contain line feeds"); //$NON-NLS-1$
    }

    // The line is stored with its CRLF already attached, so getMessageText only concatenates.
    String line = fieldLabel.getId() + LABEL_VALUE_SEPARATOR + value + LINE_TERMINATOR;
    content.add(line);
  }

  public void addDateValue(ESema2FieldLabel fieldLabel, ZonedDateTime date) {
    // The instant is first moved to the JVM default zone, so the written day depends on that zone.
    String dateString = DateTimeFormatter.ofPattern("yyyyMMdd").format(date.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()); //$NON-NLS-1$
    addValue(fieldLabel, dateString);
  }

  public void addDateValue(ESema2FieldLabel fieldLabel, LocalDate date) {
    String dateString = DateTimeFormatter.ofPattern("yyyyMMdd").format(date); //$NON-NLS-1$
    addValue(fieldLabel, dateString);
  }

  public void addTimeValue(ESema2FieldLabel fieldLabel, ZonedDateTime time) {
    String timeString = DateTimeFormatter.ofPattern("HHmmss").format(time.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()); //$NON-NLS-1$
    addValue(fieldLabel, timeString);
  }

  /**
   * Splits on LF or CRLF. An empty input or an empty line in the middle still produces a line with
   * an empty value, while trailing line breaks produce nothing.
   */
  public void addMultilineValue(ESema2FieldLabel fieldLabel, String value) {
    Objects.requireNonNull(fieldLabel, "Sema2 field label cannot be null"); //$NON-NLS-1$
    Objects.requireNonNull(value, "Sema2 field value cannot be null"); //$NON-NLS-1$

    // split into lines first
    for (String line : value.split("\\r?\\n")) { //$NON-NLS-1$
      // wrap long lines
      for (String wrappedLine : wrapLongLines(fieldLabel, line)) {
        addValue(fieldLabel, wrappedLine);
      }
    }
  }

  /**
   * With a max length of 10, "hello world again" becomes "hello", " world" and " again". The space
   * stays at the start of the next chunk.
   */
  private List<String> wrapLongLines(ESema2FieldLabel fieldLabel, String value) {
    if (value.length() == 0) {
      return Collections.singletonList(""); //$NON-NLS-1$
    }

    List<String> result = new ArrayList<>();
    int currentIdx = 0;

    // run through the entire string, finding wrapping points for long lines
    while (currentIdx < value.length()) {
      if (value.length() - currentIdx <= fieldLabel.getMaxLength()) {
        // we're at end of string and remaining chunk fits into single line
        result.add(value.substring(currentIdx));
        currentIdx = value.length();
      } else {
        // find possible wrap positions
        int lastSpace = value.lastIndexOf(' ', currentIdx + fieldLabel.getMaxLength());
        // The found space must lie beyond currentIdx, so a chunk that starts with a space cannot
        // match itself and stall the loop.
        if (lastSpace > currentIdx) {
          // wrap found, add substring from current index to the wrap position,
          // then update index to the wrap position
          result.add(value.substring(currentIdx, lastSpace));
          currentIdx = lastSpace;
        } else {
          // wrap not found, restrict substring to field's maximum length and update index to new position
          int endIndex = Math.min(value.length(), currentIdx + fieldLabel.getMaxLength());
          result.add(value.substring(currentIdx, endIndex));
          currentIdx = endIndex;
        }
      }
    }

    return result;
  }

  public String getMessageText() {
    // Collections.sort is stable, so lines with the same label keep the order in which they were
    // added, for example wrapped chunks. The sort reorders content in place.
    Collections.sort(content, (key1, key2) -> {
      return key1.substring(0, LABEL_LENGTH).compareTo(key2.substring(0, LABEL_LENGTH));
    });

    StringBuilder message = new StringBuilder();
    for (String entry : content) {
      message.append(entry);
    }

    return message.toString();
  }
}

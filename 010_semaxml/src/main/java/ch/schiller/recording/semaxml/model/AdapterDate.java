/*
 * Converts ISO date strings to LocalDate and back, mapping a literal two-quote marker to the
 * DomainModelHelpers.DELETE_DATE sentinel.
 */
package ch.schiller.recording.semaxml.model;

import ch.schiller.utils.DomainModelHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class AdapterDate extends XmlAdapter<String, LocalDate> {
  private static final String DELETE_PATTERN = "\"\"";

  @Override
  public LocalDate unmarshal(String date) {
    // "" marks a date that has to be deleted
    if (date != null && DELETE_PATTERN.equals(date.trim())) {
      // The marker is the two characters "" themselves, after trimming surrounding whitespace, not
      // an empty element.
      return DomainModelHelpers.DELETE_DATE;
    }

    // Any other text must be an ISO date, optionally with an offset; anything else throws a
    // DateTimeParseException.
    return LocalDate.parse(date, DateTimeFormatter.ISO_DATE);
  }

  @Override
  public String marshal(LocalDate date) {
    // The sentinel is not turned back into the marker; it is written as an ordinary ISO date.
    return DateTimeFormatter.ISO_DATE.format(date);
  }
}

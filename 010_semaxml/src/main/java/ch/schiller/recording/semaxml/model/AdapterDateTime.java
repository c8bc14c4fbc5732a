/*
 * Converts between element text and ZonedDateTime for JAXB, reading ISO values with or without an
 * offset and always writing them with one.
 */
package ch.schiller.recording.semaxml.model;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * ISO date and time of a SemaXML element. A value without an offset is taken in the system's time
 * zone.
 */
public class AdapterDateTime extends XmlAdapter<String, ZonedDateTime> {

  @Override
  public ZonedDateTime unmarshal(String dateTime) {
    // Whitespace around the element text is dropped first; a null text throws NullPointerException
    // here.
    String value = dateTime.trim();
    try {
      return ZonedDateTime.parse(value, DateTimeFormatter.ISO_DATE_TIME);
    } catch (DateTimeParseException noOffset) {
      // Reached only when the value has no offset; if it is not an ISO local date-time either,
      // this parse's exception propagates.
      return LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME).atZone(ZoneId.systemDefault());
    }
  }

  @Override
  public String marshal(ZonedDateTime dateTime) {
    // Output always carries a numeric offset and no region id, so a value read with a zone id
    // comes back in offset form only.
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(dateTime);
  }
}

/*
 * Converts between Duration and its ISO-8601 text for JAXB, mapping null, empty and blank text to
 * null.
 */
package ch.schiller.ecg.pdms.dto.v1;

import java.time.Duration;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/** Writes a duration in XML as its ISO-8601 text (for example PT1M30S). */
public class AdapterDuration extends XmlAdapter<String, Duration> {

    @Override
    public Duration unmarshal(String value) {
        // Surrounding whitespace is trimmed before parsing, so " PT5S " reads as five seconds.
        return value == null || value.isBlank() ? null : Duration.parse(value.trim());
    }

    @Override
    public String marshal(Duration value) {
        return value == null ? null : value.toString();
    }
}

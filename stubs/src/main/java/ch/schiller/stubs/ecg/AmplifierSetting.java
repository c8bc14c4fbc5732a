/*
 * Stand-in part: the setting of the ECG amplifier stand-in (CsvEcgAmplifier), naming the ECG file
 * it plays. It stands in for the amplifier's connection settings.
 */
package ch.schiller.stubs.ecg;

import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The CSV file (see {@link EcgCsv}) the amplifier stand-in plays; empty for the built-in demo ECG. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class AmplifierSetting implements IXMLSetting {

    /** Name of the setting in the settings folder. */
    public static final String NAME = "ecgAmplifier";

    private String csvFile = "";

    public String getCsvFile() {
        return csvFile;
    }
}

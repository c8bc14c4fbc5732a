/*
 * Stand-in part: the setting of the MECG test-signal player stand-in (MecgPlayer): where it listens
 * and the folder of the waveform files it plays. It stands in for the player's own configuration.
 */
package ch.schiller.stubs.mecg;

import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/** The host (name or address of this machine) the player listens on, and its waveform folder. */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class MecgPlayerSetting implements IXMLSetting {

    /** Name of the setting in the settings folder. */
    public static final String NAME = "mecgPlayer";

    private String host = "localhost";
    /** Holds {@code <WAVEFORM>.csv} for each waveform (for example CAL20000.csv); relative to the data folder. */
    private String waveformFolder = "mecg";

    public String getHost() {
        return host;
    }

    public String getWaveformFolder() {
        return waveformFolder;
    }
}

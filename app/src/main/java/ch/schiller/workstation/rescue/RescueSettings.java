/*
 * Keeps the four CPR thresholds as public fields that JAXB reads and writes as elements of a
 * rescue root element. Fields absent from the XML keep the defaults: 90 to 120 compressions per
 * minute and 40 to 60 mm.
 */
package ch.schiller.workstation.rescue;

import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The thresholds the CPR analysis of rescue recordings judges compressions by, kept as {@code settings/rescue.xml} in
 * the data folder: a compression is adequate with its rate and depth within them (inclusive) and a full recoil.
 */
@XmlRootElement(name = "rescue")
@XmlAccessorType(XmlAccessType.FIELD)
public class RescueSettings implements IXMLSetting {

    /** The setting's name: the file {@code rescue.xml} in the settings folder. */
    public static final String NAME = "rescue";

    /** Compressions per minute. */
    public int lowerCcRate = 90;
    /**
     * Upper rate bound, per minute.
     */
    public int higherCcRate = 120;
    /** Compression depth in mm. */
    public int lowerDepth = 40;
    public int higherDepth = 60;
}

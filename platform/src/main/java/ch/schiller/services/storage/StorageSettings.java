/*
 * A JAXB-mapped settings object, read and written through its field, with no setter.
 */
package ch.schiller.services.storage;

import ch.schiller.services.settings.IXMLSetting;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The setting that names the folder standing in for removable storage (setting name {@link #NAME}). A relative folder
 * is taken from the data folder.
 */
@XmlRootElement(name = "removableStorage")
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageSettings implements IXMLSetting {

    public static final String NAME = "removableStorage";

    /** The folder used when the setting names none. */
    public static final String DEFAULT_FOLDER = "removable";

    /**
     * When the XML has no folder element, the field keeps this default. An empty or blank value is
     * replaced by the default in StorageDeviceDiscoverer.configuredFolder.
     */
    private String folder = DEFAULT_FOLDER;

    public String getFolder() {
        return folder;
    }
}

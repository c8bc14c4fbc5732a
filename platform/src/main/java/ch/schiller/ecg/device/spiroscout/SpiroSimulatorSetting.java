/*
 * Turns a JAXB-bound setting into a simulator: createDevice loads each named profile file in the
 * order FVC, SVC, MVV and hands it to the matching setter, skipping empty names.
 */
package ch.schiller.ecg.device.spiroscout;

import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SpiroProfile;
import ch.schiller.services.settings.IXMLSetting;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.Consumer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The setting of the spirometer simulator: the files (see {@link SpiroProfile#read}) of the FVC,
 * SVC and MVV profiles it plays; an empty name keeps the profile built in.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class SpiroSimulatorSetting implements IXMLSetting {

    /** Name of the setting in the settings folder. */
    public static final String NAME = "spiroSimulator";

    /**
     * JAXB fills the fields directly; the empty defaults stay when the XML lacks an element, which
     * keeps the built-in profile.
     */
    private String fvcFile = "";
    private String svcFile = "";
    private String mvvFile = "";

    /** A simulator that plays the files this setting names. */
    public SimuSpiroDevice createDevice() throws IOException {
        SimuSpiroDevice device = new SimuSpiroDevice();
        // The first read that fails ends createDevice with its IOException, and no device is
        // returned.
        load("FVC", fvcFile, device::setFvcProfile);
        load("SVC", svcFile, device::setSvcProfile);
        load("MVV", mvvFile, device::setMvvProfile);
        return device;
    }

    private static void load(String name, String file, Consumer<SpiroProfile> target) throws IOException {
        // A null or whitespace-only name counts as empty; a relative path resolves against the
        // working directory.
        if (file != null && !file.isBlank()) {
            target.accept(SpiroProfile.read(name, Paths.get(file)));
        }
    }
}

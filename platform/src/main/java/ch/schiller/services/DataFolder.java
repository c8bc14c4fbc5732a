/*
 * Resolves the program's data folder from a system property and the settings folder beneath it.
 */
package ch.schiller.services;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The one folder that holds everything the program keeps (settings, recording files, the store): the system property
 * {@code data.dir}, by default {@code data} under the working folder.
 */
public final class DataFolder {

    /** The system property that names the data folder. */
    public static final String PROPERTY = "data.dir";

    private DataFolder() {
    }

    /** The data folder as an absolute path (it may not exist yet). */
    public static Path get() {
        // A relative value is taken against the working folder and normalised, e.g. ../x from
        // /opt/app gives /opt/x.
        return Paths.get(System.getProperty(PROPERTY, "data")).toAbsolutePath().normalize();
    }

    /** The folder of the settings files in the data folder. */
    public static Path settings() {
        return get().resolve("settings");
    }
}

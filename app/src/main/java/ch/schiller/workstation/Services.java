package ch.schiller.workstation;

import java.nio.file.Path;
import java.nio.file.Paths;

/** Registers with ServiceLookup every service that the modules look up, before the window opens. */
final class Services {

    private Services() {
    }

    /** The folder that holds everything the program keeps: system property data.dir, default ./data. */
    static Path dataDir() {
        return Paths.get(System.getProperty("data.dir", "data")).toAbsolutePath();
    }

    static void register() {
        dataDir().toFile().mkdirs();
    }
}

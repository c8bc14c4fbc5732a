/*
 * Reads the operating system once from the os.name property and offers a disk flush that runs the
 * sync command on systems other than Windows.
 */
package ch.schiller.commons.platform;

import java.io.IOException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Facts about the operating system the program runs on. */
public final class PlatformUtils {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformUtils.class);
    /**
     * Lower-casing with Locale.ROOT keeps the prefix checks independent of the default locale. A
     * missing property gives an empty name, which makes both flags false.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static final boolean IS_OS_WINDOWS = OS_NAME.startsWith("windows");
    public static final boolean IS_OS_LINUX = OS_NAME.startsWith("linux");

    private PlatformUtils() {
    }

    /** Writes the file system's buffers to disk (sync), so that removable media can be taken out. */
    public static void flushDiskCache() {
        if (IS_OS_WINDOWS) {
            return;
        }
        try {
            // Waits for sync to finish but ignores its exit code, and a failure to start it is
            // only logged.
            new ProcessBuilder("sync").inheritIO().start().waitFor();
        } catch (IOException e) {
            LOG.warn("sync failed", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

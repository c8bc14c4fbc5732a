/*
 * Returns the text after the last dot of a path's file name, for example "gz" for "a.tar.gz" and
 * "" for "README".
 */
package ch.schiller.commons.io;

import java.nio.file.Path;

/** File helpers. */
public final class IOUtils {

    private IOUtils() {
    }

    /** The file name's extension without the dot, or an empty string. */
    public static String getExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}

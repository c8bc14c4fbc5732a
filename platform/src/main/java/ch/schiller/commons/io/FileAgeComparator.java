/*
 * Compares paths by their last-modified time, oldest first, and is used through the single shared
 * instance.
 */
package ch.schiller.commons.io;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

/** Orders files by their last modification time. */
public final class FileAgeComparator implements Comparator<Path> {

    public static final FileAgeComparator OLDEST_FIRST = new FileAgeComparator();

    private FileAgeComparator() {
    }

    @Override
    public int compare(Path first, Path second) {
        try {
            // Both timestamps are read on every comparison. A missing or unreadable file raises an
            // UncheckedIOException, which aborts the sort.
            return Files.getLastModifiedTime(first).compareTo(Files.getLastModifiedTime(second));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

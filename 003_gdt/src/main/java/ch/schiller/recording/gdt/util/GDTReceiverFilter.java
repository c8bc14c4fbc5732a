/*
 * Accepts directory entries whose file name starts with the receiver id, for use as a
 * DirectoryStream filter.
 */
package ch.schiller.recording.gdt.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;

/**
 * GDTReceiverFilter filters files regarding the receiverId.
 */
@Immutable
public class GDTReceiverFilter implements DirectoryStream.Filter<Path> {

    private final String receiverId;

    public GDTReceiverFilter(String receiverId) {
        this.receiverId = receiverId;
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(Path entry) throws IOException {
        // Only the file name is tested, not its parent directories, and an empty receiver id
        // accepts every entry.
        return entry.getFileName().toString().startsWith(receiverId);
    }
}

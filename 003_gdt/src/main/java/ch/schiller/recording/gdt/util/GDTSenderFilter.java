/*
 * Accepts directory entries whose name, with its last extension removed, ends with the sender id.
 */
package ch.schiller.recording.gdt.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;

/**
 * GDTSenderFilter filters files regarding the senderId.
 */
@Immutable
public class GDTSenderFilter implements DirectoryStream.Filter<Path> {

    private final String senderId;

    public GDTSenderFilter(String senderId) {
        this.senderId = senderId;
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(Path entry) throws IOException {
        String name = entry.getFileName().toString();
        int index = name.lastIndexOf('.');

        String nameOnly;
        if (index > 0) {
            nameOnly = name.substring(0, index);
        } else {
            nameOnly = name;
        }

        // For sender CD, ABCD.003 is accepted but CDAB.003 is not; because the extension is
        // stripped first, text after the last dot never counts.
        return nameOnly.endsWith(senderId);
    }
}

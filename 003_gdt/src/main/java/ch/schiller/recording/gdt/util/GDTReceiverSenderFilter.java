/*
 * Accepts directory entries whose name, with its last extension removed, equals the receiver id
 * directly followed by the sender id.
 */
package ch.schiller.recording.gdt.util;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Path;

import javax.annotation.concurrent.Immutable;

/**
 * GDTReceiverSenderFilter filters files regarding the receiverId and the senderId.
 */
@Immutable
public class GDTReceiverSenderFilter implements DirectoryStream.Filter<Path> {

    private final String receiverId;
    private final String senderId;

    public GDTReceiverSenderFilter(String receiverId, String senderId) {
        this.receiverId = receiverId;
        this.senderId = senderId;
    }

    /**
     * {@inheritDoc}
     */
    public boolean accept(Path entry) throws IOException {
        String name = entry.getFileName().toString();
        int index = name.lastIndexOf('.');

        String nameOnly;
        // Using index > 0 keeps a leading dot, so a name like ".001" is compared whole instead of
        // as an empty name.
        if (index > 0) {
            nameOnly = name.substring(0, index);
        } else {
            nameOnly = name;
        }

        // With receiver AB and sender CD, ABCD.001 matches but ABCD.x.001 does not.
        return nameOnly.equals(receiverId + senderId);
    }
}

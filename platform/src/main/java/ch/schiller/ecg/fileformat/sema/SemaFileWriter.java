/*
 * Serializes and compresses the data in memory first, so the checksum and the length are known
 * before the header is written. It then writes the header and the payload to a temporary file in
 * the target folder and moves that file over the target.
 */
package ch.schiller.ecg.fileformat.sema;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Writes recording data as a SEMA3 file (see {@link SemaFileFormat}), with the recording, its visit and its patient as
 * the data holds them. The file is written to a temporary file beside it and then moved in place.
 */
public class SemaFileWriter {

    /** Writes the data to the file the URI names, replacing it if it exists. */
    public void storeFile(URI target, RecordingData data) throws IOException {
        storeFile(Paths.get(target), data);
    }

    /** Writes the data to the file, replacing it if it exists. */
    public void storeFile(Path target, RecordingData data) throws IOException {
        Objects.requireNonNull(data, "data");
        byte[] payload = serialize(data);
        CRC32 crc = new CRC32();
        crc.update(payload);

        // toAbsolutePath gives a bare file name a parent folder; the temporary file lies in that
        // same folder, so the move stays on one file system.
        Path folder = target.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        Path temp = Files.createTempFile(folder, target.getFileName().toString(), ".tmp");
        try {
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(temp))) {
                out.write(SemaFileFormat.MAGIC);
                out.writeByte(SemaFileFormat.VERSION);
                out.writeUTF(data.getClass().getName());
                out.writeUTF(data.getRecordingType().name());
                out.writeLong(crc.getValue());
                out.writeInt(payload.length);
                out.write(payload);
            }
            // With ATOMIC_MOVE the target is either the old file or the whole new one; if the move
            // throws, the IOException propagates and the target stays as it was.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temp);
        }
    }

    private static byte[] serialize(RecordingData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, which writes the GZIP trailer; bytes taken
        // earlier would lack it.
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(data);
        }
        return bytes.toByteArray();
    }
}

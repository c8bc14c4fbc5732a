package ch.schiller.ecg.fileformat.sema;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Patient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

/**
 * Writes recording data as a SEMA3 file (see {@link SemaFileFormat}). Anonymous data is written without what
 * identifies the patient. The file is written to a temporary file beside it and then moved in place.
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
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    private static byte[] serialize(RecordingData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = data.isAnonymous() ? new AnonymizingStream(new GZIPOutputStream(bytes))
                : new ObjectOutputStream(new GZIPOutputStream(bytes))) {
            out.writeObject(data);
        }
        return bytes.toByteArray();
    }

    /** Writes each patient as its anonymous copy. */
    private static final class AnonymizingStream extends ObjectOutputStream {
        private final Map<Patient, Patient> copies = new IdentityHashMap<>();

        AnonymizingStream(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) {
            if (obj instanceof Patient && !copies.containsValue(obj)) {
                return copies.computeIfAbsent((Patient) obj, Patient::createAnonymousCopy);
            }
            return obj;
        }
    }
}

/*
 * Reads a SEMA3 file's header in a fixed order (magic bytes, a one-byte version, class name, type
 * name, checksum, payload length), then unzips and deserializes the payload through a class filter
 * and checks that the result has the requested type. The strength given at construction adds
 * checks: anything other than None adds the checksum test and validateWeak, and Strong also adds
 * validateStrong. Each failure becomes a SemaFileFormatException, and a file that ends inside the
 * header is rewrapped by loadFile.
 */
package ch.schiller.ecg.fileformat.sema;

import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Reads a SEMA3 file (see {@link SemaFileFormat}) and checks it with the validation strength it was made with (see
 * {@link EValidationStrength}). A file that fails is refused with a {@link SemaFileFormatException}.
 */
public class SemaFileLoader {

    /** The classes recording data is made of; a file that holds any other class is refused unread. */
    private static final ObjectInputFilter DATA_CLASSES = ObjectInputFilter.Config
            .createFilter("ch.schiller.**;java.lang.*;java.util.*;java.time.*;java.math.*;!*");

    /**
     * Fixed at construction; the constructor refuses null, so read can compare it without a null
     * check.
     */
    private final EValidationStrength validationStrength;

    public SemaFileLoader(EValidationStrength validationStrength) {
        this.validationStrength = Objects.requireNonNull(validationStrength);
    }

    /** Reads the file the URI names as data of the given type (or a subtype). */
    public <T extends RecordingData> T loadFile(URI source, Class<T> type) throws IOException {
        // Converts the URI to a path and delegates, so both overloads share one reading path.
        return loadFile(Paths.get(source), type);
    }

    /** Reads the file as data of the given type (or a subtype). */
    public <T extends RecordingData> T loadFile(Path source, Class<T> type) throws IOException {
        // The stream is closed on every exit; an EOFException from readUnsignedByte, readUTF,
        // readLong or readInt means the header ended early.
        try (DataInputStream in = new DataInputStream(Files.newInputStream(source))) {
            return read(in, type, source.toString());
        } catch (EOFException e) {
            throw new SemaFileFormatException(source + " is cut short", e);
        }
    }

    private <T extends RecordingData> T read(DataInputStream in, Class<T> type, String name) throws IOException {
        // readNBytes returns fewer bytes at the end of the file instead of throwing, so a short
        // file fails this comparison.
        byte[] magic = in.readNBytes(SemaFileFormat.MAGIC.length);
        if (!Arrays.equals(magic, SemaFileFormat.MAGIC)) {
            throw new SemaFileFormatException(name + " is not a SEMA3 file");
        }
        // The version is one unsigned byte, so it ranges from 0 to 255.
        int version = in.readUnsignedByte();
        if (version != SemaFileFormat.VERSION) {
            throw new SemaFileFormatException(name + " has the unknown SEMA3 version " + version);
        }
        // className only appears in the type-mismatch message; typeName is compared in
        // validateWeak.
        String className = in.readUTF();
        String typeName = in.readUTF();
        long crc = in.readLong();
        int length = in.readInt();
        // The length is a signed int, so it is checked here because readNBytes would throw
        // IllegalArgumentException on a negative count.
        if (length < 0) {
            throw new SemaFileFormatException(name + " has a negative data length");
        }
        // Truncation shows up as a short array, not an exception: a stated length of 1000 with 600
        // bytes left gives "600 of 1000 bytes".
        byte[] payload = in.readNBytes(length);
        if (payload.length != length) {
            throw new SemaFileFormatException(name + " is cut short: " + payload.length + " of " + length + " bytes");
        }
        if (validationStrength != EValidationStrength.None) {
            // The checksum covers the compressed payload bytes exactly as stored, before
            // unzipping.
            CRC32 actual = new CRC32();
            actual.update(payload);
            if (actual.getValue() != crc) {
                throw new SemaFileFormatException(name + " is damaged: its checksum does not match its data");
            }
        }

        // Deserialization runs before the type check, so the class filter decides which classes
        // may be created at all.
        Object object = deserialize(payload, name);
        // isInstance accepts subclasses of the requested type as well as the type itself.
        if (!type.isInstance(object)) {
            throw new SemaFileFormatException(name + " holds " + object.getClass().getName() + " (" + className
                    + "), not " + type.getName());
        }
        T data = type.cast(object);
        // validateWeak must run before validateStrong, because validateStrong reads getRecording()
        // without a null check.
        if (validationStrength != EValidationStrength.None) {
            validateWeak(data, typeName, name);
        }
        if (validationStrength == EValidationStrength.Strong) {
            validateStrong(data, name);
        }
        return data;
    }

    private static Object deserialize(byte[] payload, String name) throws SemaFileFormatException {
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(payload));
                ObjectInputStream objects = new ObjectInputStream(gzip)) {
            // The filter must be set before readObject; a rejected class raises
            // InvalidClassException, which the IOException clause turns into a format error.
            objects.setObjectInputFilter(DATA_CLASSES);
            return objects.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SemaFileFormatException(name + " holds data that cannot be read", e);
        }
    }

    private static void validateWeak(RecordingData data, String typeName, String name) throws SemaFileFormatException {
        // The enum constant name must equal the header string exactly, including case.
        if (!data.getRecordingType().name().equals(typeName)) {
            throw new SemaFileFormatException(name + " names the recording type " + typeName + " but holds "
                    + data.getRecordingType() + " data");
        }
        if (data.getRecording() == null) {
            throw new SemaFileFormatException(name + " holds no recording");
        }
    }

    private static void validateStrong(RecordingData data, String name) throws SemaFileFormatException {
        Recording recording = data.getRecording();
        // The order check runs only when both times are set, and equal start and end times pass.
        if (recording.getStartTime() != null && recording.getEndTime() != null
                && recording.getEndTime().isBefore(recording.getStartTime())) {
            throw new SemaFileFormatException(name + ": the recording ends before it starts");
        }
        // A null or Unknown type on the recording is not compared with the data's type.
        if (recording.getRecordingType() != null && recording.getRecordingType() != ERecordingType.Unknown
                && recording.getRecordingType() != data.getRecordingType()) {
            throw new SemaFileFormatException(name + ": the recording is of type " + recording.getRecordingType()
                    + " but its data of type " + data.getRecordingType());
        }
        // Anonymous data is exempt from needing a visit and a patient.
        if (!data.isAnonymous() && (recording.getVisit() == null || recording.getVisit().getPatient() == null)) {
            throw new SemaFileFormatException(name + ": the recording has no visit or patient");
        }
        List<String> problems = data.checkConsistency();
        if (!problems.isEmpty()) {
            // All reported problems go into one message, joined by "; ".
            throw new SemaFileFormatException(name + " is inconsistent: " + String.join("; ", problems));
        }
    }
}

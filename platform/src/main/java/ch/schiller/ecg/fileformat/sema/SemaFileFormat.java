/*
 * Holds the two constants that the writer puts at the head of a file and the loader compares, so
 * both sides share one definition.
 */
package ch.schiller.ecg.fileformat.sema;

import java.nio.charset.StandardCharsets;

/**
 * The layout of a SEMA3 file (all numbers big-endian):
 * <ol>
 * <li>the magic bytes {@code SEMA3} and the format version (one byte, {@link #VERSION})</li>
 * <li>the data class name and the recording type name (each as modified UTF-8 with a two-byte length)</li>
 * <li>the CRC32 of the payload (eight bytes) and the payload length (four bytes)</li>
 * <li>the payload: the {@code RecordingData} object in Java serialization, GZIP-compressed</li>
 * </ol>
 */
final class SemaFileFormat {

    static final byte[] MAGIC = "SEMA3".getBytes(StandardCharsets.US_ASCII);
    /**
     * The loader accepts only this exact value.
     */
    static final int VERSION = 1;

    private SemaFileFormat() {
    }
}

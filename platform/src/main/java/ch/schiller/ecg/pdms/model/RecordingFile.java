/*
 * Describes one stored file of a recording by its format, a name relative to the storage folder
 * and the moment the object was made. Identity rests only on a random UUID made at construction,
 * so equality ignores format and name.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.UUID;

/**
 * A file that belongs to a recording: its SEMA3 data file, a reference file or a PDF report. The file name is
 * relative to the storage folder of the storage manager.
 */
public class RecordingFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Equality and hash use only this id, so two objects made for the same format and name are
     * never equal; a serialized and read-back object keeps its id and stays equal to its source.
     */
    private String id = UUID.randomUUID().toString();
    private EFileFormat fileFormat;
    private String fileName;
    private ZonedDateTime creationTime;

    public RecordingFile(EFileFormat fileFormat, String fileName) {
        this.fileFormat = fileFormat;
        this.fileName = fileName;
        // The object's construction time, not the time the file was written.
        this.creationTime = ZonedDateTime.now();
    }

    public EFileFormat getFileFormat() {
        return fileFormat;
    }

    /** The file name, relative to the storage folder. */
    public String getFileName() {
        return fileName;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RecordingFile)) {
            return false;
        }
        RecordingFile other = (RecordingFile) obj;
        return Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return fileFormat + ":" + fileName;
    }
}

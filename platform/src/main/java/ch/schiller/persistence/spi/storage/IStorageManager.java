package ch.schiller.persistence.spi.storage;

import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;

import java.nio.file.Path;

/** Keeps the files of recordings in the station's storage folder. */
public interface IStorageManager {

    /** A new file of the recording in the given format, with a name not used yet; the file is not created. */
    RecordingFile createRecordingFile(Recording recording, EFileFormat fileFormat);

    /** Where the file lies on the local disk. */
    Path getLocalStoragePath(RecordingFile recordingFile);

    /** Deletes the file; false if it did not exist. */
    boolean deleteFile(RecordingFile recordingFile);
}

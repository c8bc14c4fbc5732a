/*
 * Chooses free file names for a recording's files in one folder and maps a recording file to its
 * path there, refusing names that lead out of the folder. A name counts as taken when a file of
 * that name exists or the recording already lists it, so a name handed out but not yet written is
 * not handed out again for the same recording. Deleting goes through the same path check.
 */
package ch.schiller.persistence.local;

import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.storage.IStorageManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Keeps the files of recordings in one folder (the {@code recordings} folder of the data folder). A file is named
 * after its recording's id and its format: {@code <id>.sema3}, {@code <id>.ref}, {@code <id>_<n>.pdf}.
 */
public class LocalStorageManager implements IStorageManager {

    private final Path folder;

    public LocalStorageManager(Path folder) {
        // Made absolute and normalized so that the startsWith check in getLocalStoragePath
        // compares like with like.
        this.folder = Objects.requireNonNull(folder).toAbsolutePath().normalize();
    }

    public Path getFolder() {
        return folder;
    }

    @Override
    public synchronized RecordingFile createRecordingFile(Recording recording, EFileFormat fileFormat) {
        String base = recording.getId();
        String extension = "." + fileFormat.getExtension();
        // PDF files are always numbered, so the first report for id abc is abc_1.pdf. Other
        // formats try the plain name first and fall back to numbering, giving abc_1.sema3 when
        // abc.sema3 is taken.
        if (fileFormat != EFileFormat.PDF && !isTaken(recording, base + extension)) {
            return new RecordingFile(fileFormat, base + extension);
        }
        // There is no upper bound; the loop ends at the first free number.
        for (int n = 1; ; n++) {
            String name = base + "_" + n + extension;
            if (!isTaken(recording, name)) {
                return new RecordingFile(fileFormat, name);
            }
        }
    }

    private boolean isTaken(Recording recording, String name) {
        if (Files.exists(folder.resolve(name))) {
            return true;
        }
        return recording.getRecordingFiles().stream().anyMatch(f -> name.equals(f.getFileName()));
    }

    @Override
    public Path getLocalStoragePath(RecordingFile recordingFile) {
        // A name such as ../x.pdf normalizes outside the folder and is refused with
        // IllegalArgumentException before any file is touched.
        Path path = folder.resolve(recordingFile.getFileName()).normalize();
        if (!path.startsWith(folder)) {
            throw new IllegalArgumentException("File outside the storage folder: " + recordingFile.getFileName());
        }
        return path;
    }

    @Override
    public boolean deleteFile(RecordingFile recordingFile) {
        try {
            // Returns false when the file is already gone; other I/O failures are rethrown
            // unchecked.
            return Files.deleteIfExists(getLocalStoragePath(recordingFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

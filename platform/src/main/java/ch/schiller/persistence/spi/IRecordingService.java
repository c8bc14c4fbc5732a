package ch.schiller.persistence.spi;

import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.Recording;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Keeps recordings and their data. Recordings handed out are copies with their visit and patient; the patient holds
 * only that visit and the visit only that recording.
 */
public interface IRecordingService {

    /**
     * Stores a new recording with its data: the data is written as the recording's SEMA3 file, which is added to the
     * recording's files (on the given recording too). The recording must have a visit with a patient; either that is
     * not stored yet is stored with it.
     */
    void storeRecording(Recording recording, RecordingData recordingData) throws IOException;

    /**
     * Stores the changed recording's own data. With recording data, its SEMA3 file is written again; with a PDF
     * report file, a copy of it is added to the recording's files.
     *
     * @throws IllegalArgumentException if the recording is not stored
     */
    void updateRecording(Recording recording, RecordingData recordingData, Path pdfReport) throws IOException;

    /** The recording with the id (UUID), or null. */
    Recording getRecording(String id);

    /** All recordings, newest start first. */
    List<Recording> getAllRecordings();
}

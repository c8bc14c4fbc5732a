package ch.schiller.recording;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.pdms.model.EFileFormat;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.RecordingFile;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.persistence.spi.storage.IStorageManager;

import java.nio.file.Path;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * RecordingLoader class.
 */
public final class RecordingLoader
{
	/**
	 * Only recording is null-checked, so a null set of supported types fails in load, not here.
	 */
	private final EValidationStrength validationStrength;
	private final Set<ERecordingType> supportedRecordingTypes;
	private final Recording recording;

	/**
	 * Constructor.
	 *
	 * @param validationStrength     the strength of validation when loading recording data
	 * @param supportedRecordingTypes the recording types that can be loaded
	 * @param recording              the recording from database. The loader assembles the recording data objects with the recording object present in the database.
	 */
	public RecordingLoader(EValidationStrength validationStrength, Set<ERecordingType> supportedRecordingTypes, Recording recording)
	{
		this.validationStrength = validationStrength;
		this.supportedRecordingTypes = supportedRecordingTypes;
		this.recording = Objects.requireNonNull(recording);
	}

	/**
	 * Loads the recording data from the disk.
	 *
	 * @return a {@link RecordingData} object
	 * @throws Exception                     if something goes wrong while loading the recording
	 * @throws UnsupportedOperationException if the recording type of the recording is not supported
	 * @throws NoSuchElementException        if the recording does not have a SEMA3 file format.
	 */
	public RecordingData load() throws Exception
	{
		// The type is checked before any storage access or file parsing, so unsupported recordings
		// fail early.
		if (!this.supportedRecordingTypes.contains(this.recording.getRecordingType()))
		{
			throw new UnsupportedOperationException(String.format("Recording type %s not supported", this.recording.getRecordingType()));
		}

		// Only the SEMA3 file is read; files of other formats attached to the recording are
		// ignored.
		final RecordingFile recordingFile = this.recording.getSingleRecordingFileByFileFormat(EFileFormat.SEMA3);
		if (recordingFile == null)
		{
			throw new NoSuchElementException(String.format("Recording %s does not contain a SEMA3 recording file", this.recording.getId()));
		}

		// The storage manager is looked up on every load.
		final IStorageManager storageMgr = ServiceLookup.lookup(IStorageManager.class);
		Path recordingFilePath = storageMgr.getLocalStoragePath(recordingFile);

		SemaFileLoader semaFileLoader = new SemaFileLoader(this.validationStrength);
		RecordingData recordingData = semaFileLoader.loadFile(recordingFilePath.toUri(), RecordingData.class);

		// reload the recording object explicitly from the database
		recordingData.setRecording(this.reloadRecordingFromDatabase(this.recording.getId()));
		return recordingData;
	}

	/**
	 * Throws IllegalStateException if the recording is gone, which happens after the file has
	 * already been parsed.
	 */
	private Recording reloadRecordingFromDatabase(String recordingUUID)
	{
		final IRecordingService recordingService = ServiceLookup.lookup(IRecordingService.class);
		final Recording reloadedRecording = recordingService.getRecording(recordingUUID);
		if (reloadedRecording == null)
		{
			throw new IllegalStateException("Recording no longer present in local database");
		}
		return reloadedRecording;
	}

}

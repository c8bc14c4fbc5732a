/*
 * Collects GDT messages from the configured import directory. getGdtMessages lists the files that
 * pass the receiver, sender or combined filter chosen by the import filter, sorts them with
 * FileAgeComparator.OLDEST_FIRST, and parses them one by one through readGDTFile until the batch
 * is full. Parsed messages of set 6301, 6302 or 6311 are returned with their file path set and
 * with the device id copied from the receiver id. Files of other sets stay in place, while
 * supported or unparsable files are deleted when the caller asks for it. The config provider is
 * queried on each call, so the directory, charset and ids follow its current values.
 */
package ch.schiller.recording.gdt.importer;

import ch.schiller.commons.io.FileAgeComparator;
import ch.schiller.recording.gdt.IGDTConfigProvider;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.exception.GDTImportException;
import ch.schiller.recording.gdt.message.GDT6301;
import ch.schiller.recording.gdt.message.GDT6302;
import ch.schiller.recording.gdt.message.GDT6311;
import ch.schiller.recording.gdt.message.GDTMessage;
import ch.schiller.recording.gdt.message.GDTMessageParser;
import ch.schiller.recording.gdt.util.GDTReceiverFilter;
import ch.schiller.recording.gdt.util.GDTReceiverSenderFilter;
import ch.schiller.recording.gdt.util.GDTSenderFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Is responsible for finding and parsing new GDT files.
 */
@ParametersAreNonnullByDefault
@Immutable
public final class GDTImportFileReader {
	/**
	 * Enum for the possible filter when reading the import files
	 */
	public enum EImportFilter {
		/**
		 * Only import files where for the receiver id contains the configured deviceId
		 */
		DEVICE_ID,
		/**
		 * Only import files where the sender id contains the configured emrId
		 */
		EMR_ID,
		/**
		 * Only import files where the sender id contains the configures emrId and the receiver id contains the
		 * configured deviceId
		 */
		DEVICE_ID_AND_EMR_ID
	}

	private final static Logger LOG = LoggerFactory.getLogger(GDTImportFileReader.class);

	/**
	 * Set ids accepted by readGDTFile; any other parsed set is skipped.
	 */
	private static final Collection<String> SUPPORTED_GDT_IDS = Arrays.asList(GDT6301.SET_ID, GDT6302.SET_ID,
			GDT6311.SET_ID);

	private final IGDTConfigProvider configProvider;
	private final EImportFilter importFilter;

	public GDTImportFileReader(IGDTConfigProvider configProvider, EImportFilter importFilter) {
		this.configProvider = configProvider;
		this.importFilter = importFilter;
	}

	/**
	 * Synchronized so that two callers on one instance cannot parse and delete the same files at
	 * the same time. A batchSize of zero or less returns an empty list without parsing any file.
	 */
	@Nonnull
	public synchronized List<GDTMessage> getGdtMessages(int batchSize, boolean deleteAfterReading) {
		List<Path> gdtFiles = new ArrayList<Path>();

		Path importPath = Paths.get(configProvider.getImportDirectory());

		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(importPath, getImportFilter())) {
			for (Path gdtFile: directoryStream) {
				gdtFiles.add(gdtFile);
			}
		} catch (IOException ex) {
			// A failure to list the directory is wrapped with the import path as the template
			// argument, instead of returning a partial list.
			throw new GDTImportException(EGDTImportError.UnknownError, ex, importPath);
		}

		Collections.sort(gdtFiles, FileAgeComparator.OLDEST_FIRST);

		List<GDTMessage> gdtMessages = new ArrayList<>();

		// Only returned messages count against the batch, so kept files of other sets cannot block newer ones.
		for (int fileIdx = 0; gdtMessages.size() < batchSize && fileIdx < gdtFiles.size(); ++fileIdx) {
			// Example: with batchSize 2 and files A (set 6310), B (6301) and C (6302), A is kept
			// and yields null, and B and C fill the batch.
			GDTMessage message = readGDTFile(gdtFiles.get(fileIdx), deleteAfterReading);
			if (message != null) {
				gdtMessages.add(message);
			}
		}

		return gdtMessages;
	}

	/**
	 * Returns null when parsing fails or the set id is unsupported; in the unsupported case the
	 * file is not deleted.
	 */
	@Nullable
	private GDTMessage readGDTFile(Path gdtFile, boolean deleteAfterReading) {
		GDTMessage gdtMessage = null;

		try (BufferedReader bufferedReader = Files.newBufferedReader(gdtFile,
				Charset.forName(configProvider.getCharset()))) {
			gdtMessage = new GDTMessageParser().parseGDTMessage(bufferedReader, gdtFile);
			gdtMessage.setFilePath(gdtFile.toString());

			if (!isRecTypeSupported(gdtMessage.getMessageId())) {
				// Returning here skips the delete below, so the file stays in the directory.
				return null;
			}
			gdtMessage.setDeviceId(gdtMessage.getReceiverId());

			deleteGDTFile(gdtFile, deleteAfterReading);

		} catch (IOException | GDTException | DateTimeParseException ex) {
			LOG.error("Error while parsing GDT file {}", gdtFile, ex);
			// An unparsable file is still deleted when requested, so it is not parsed again on the
			// next call.
			deleteGDTFile(gdtFile, deleteAfterReading);
		}

		return gdtMessage;
	}

	private void deleteGDTFile(Path gdtFile, boolean delete) {
		if (!delete) {
			return;
		}

		try {
			Files.delete(gdtFile);
		} catch (IOException ex) {
			// Deletion failures are only logged and never abort the read.
			LOG.error("GDT file cannot be deleted", ex);
		}
	}

	private boolean isRecTypeSupported(String setId) {
		return SUPPORTED_GDT_IDS.contains(setId);
	}

	/**
	 * Built on each call from the current device and EMR ids.
	 */
	private DirectoryStream.Filter<Path> getImportFilter() {
		String deviceId = configProvider.getDeviceId();
		String emrId = configProvider.getEmrId();

		switch (importFilter) {
			case DEVICE_ID:
				return new GDTReceiverFilter(deviceId);
			case EMR_ID:
				return new GDTSenderFilter(emrId);
			case DEVICE_ID_AND_EMR_ID:
				return new GDTReceiverSenderFilter(deviceId, emrId);
			default:
				// Reached only by a constant that has no case above.
				throw new NoSuchElementException(importFilter.name());
		}
	}
}

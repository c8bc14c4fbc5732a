package ch.schiller.recording.sema2.importer;

import ch.schiller.commons.io.FileAgeComparator;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.recording.sema2.ISema2ConfigProvider;
import ch.schiller.recording.sema2.exception.Sema2Exception;
import ch.schiller.recording.sema2.message.Sema2MessageParser;
import ch.schiller.recording.sema2.message.Sema2PatientMessage;
import ch.schiller.recording.sema2.util.Sema2ImportFilenameFilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class reads Sema2 files from the import directory and parses each into a {@link Sema2PatientMessage} object.
 */
@ParametersAreNonnullByDefault
@Immutable
public final class Sema2ImportFileReader {
	private static final Logger LOG = LoggerFactory.getLogger(Sema2ImportFileReader.class);

	private final Path importPath;
	private final Charset charset;

	/**
	 * Reads the import directory and charset from the registered config provider once, at
	 * construction.
	 */
	public Sema2ImportFileReader() {

		this.importPath = Paths.get(ServiceLookup.lookup(ISema2ConfigProvider.class).getImportDirectory());
		this.charset = Charset.forName(ServiceLookup.lookup(ISema2ConfigProvider.class).getCharset());

	}

	public Sema2ImportFileReader(final Path importPath, final Charset charset) {
		this.importPath = importPath;
		this.charset = charset;
	}

	/**
	 * Scan the import path for Sema2 files and return their content parsed into Patient messages.
	 *
	 * @param count            Maximum number of files to read, oldest first
	 * @param deleteAfterParse Delete SEMA2 file after parsing it
	 *
	 * @return List of SEMA2 messages; files that cannot be parsed are skipped
	 *
	 * @throws Sema2Exception if the import directory cannot be read
	 */
	@Nonnull
	public List<Sema2PatientMessage> getPatientMessages(final int count, final boolean deleteAfterParse) {
		List<Path> sema2Files = new ArrayList<>();

		// The whole listing is collected first so files can be sorted by age before any are read.
		try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(importPath, new Sema2ImportFilenameFilter())) {
			for (Path sema2file : directoryStream) {
				sema2Files.add(sema2file);
			}
		} catch (IOException ex) {
			throw new Sema2Exception("Sema2 Import for file [" + importPath + "] failed", ex);
		}

		Collections.sort(sema2Files, FileAgeComparator.OLDEST_FIRST);

		List<Sema2PatientMessage> sema2Messages = new ArrayList<>();

		// At most count files are read, oldest first; a count of zero or less yields an empty
		// list. Files that fail to parse are not added, so the list may be shorter than count.
		for (int fileIdx = 0; fileIdx < count && fileIdx < sema2Files.size(); ++fileIdx) {
			Sema2PatientMessage message = readSema2File(sema2Files.get(fileIdx), deleteAfterParse);
			if (message != null) {
				sema2Messages.add(message);
			}
		}
		return sema2Messages;
	}

	@Nullable
	private Sema2PatientMessage readSema2File(final Path sema2File, final boolean deleteAfterParse) {
		Sema2PatientMessage sema2Message = null;
		try (BufferedReader bufferedReader = Files.newBufferedReader(sema2File, charset)) {
			sema2Message = Sema2MessageParser.parseReader(bufferedReader);
			sema2Message.setFilePath(sema2File);
		} catch (IOException | Sema2Exception | DateTimeParseException ex) {
			LOG.error("Error while parsing Sema2 file {}", sema2File.toAbsolutePath(), ex);
		} finally {
			// Runs in finally, so with deleteAfterParse the file is removed even when parsing
			// failed and is not read again.
			deleteFileIfNecessary(sema2File, deleteAfterParse);
		}
		return sema2Message;
	}

	private void deleteFileIfNecessary(final Path sema2File, final boolean deleteAfterParse) {
		if (!deleteAfterParse) {
			return;
		}

		try {
			Files.delete(sema2File);
		} catch (IOException ex) {
			LOG.error("Sema2 file cannot be deleted", ex);
		}
	}

}

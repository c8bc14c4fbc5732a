/*
 * Writes each CTS result set to disk as SEMA resting-ECG files in a background JavaFX task. The
 * service holds a copy of the result sets and an observable target directory. Each start hands
 * both to a fresh task. The task walks every result set and every norm waveform, builds a
 * RestingEcgData for each waveform present and stores it under a per-set subfolder, reporting
 * message and progress as it goes.
 */
package ch.schiller.recording.iectest.cts.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CTSTestSEMA3ExportService extends Service<Path> {

	/**
	 * Read only when a task is created, so changing it while an export runs affects only the next
	 * start.
	 */
	private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();

	private List<CTSTestResults> results = Collections.emptyList();

	public ObjectProperty<Path> exportPathProperty() {
		return exportPathProperty;
	}

	public List<CTSTestResults> getResults() {
		return Collections.unmodifiableList(results);
	}

	public void setResults(final List<CTSTestResults> results) {
		// Copies the list so later changes by the caller do not alter what the next export writes.
		this.results = new ArrayList<>(results);
	}

	@Override
	protected Task<Path> createTask() {
		// The task takes its own copy of the list and the current path value, so each run works on
		// a fixed snapshot.
		return new CTSTestSEMA3ExportTask(exportPathProperty.get(), results);
	}

	private static final class CTSTestSEMA3ExportTask extends Task<Path> {

		private static final Logger LOG = LoggerFactory.getLogger(CTSTestSEMA3ExportTask.class);
		private final Path exportPath;
		private final List<CTSTestResults> results;

		public CTSTestSEMA3ExportTask(final Path exportPath, final List<CTSTestResults> results) {
			this.exportPath = exportPath;
			this.results = new ArrayList<>(results);
			updateTitle(I18N.translate(CTSTestSEMA3ExportTask.class, "CTSTestSEMA3ExportTask.Title"));
		}

		@Override
		protected Path call() throws Exception {
			LOG.info("Export CTS results as SEMA3 files to {}", exportPath);
			// Result sets are numbered from 0 here and shown 1-based in folder names, file names
			// and messages.
			for (int testIdx = 0; testIdx < results.size(); ++testIdx) {
				storeTestResultSet(results.get(testIdx), testIdx);
			}
			return exportPath;
		}

		private void storeTestResultSet(final CTSTestResults test, final int resultSetId) throws IOException {
			final SemaFileWriter writer = new SemaFileWriter();
			int normDataIdx = 0;
			// Loops over every norm value, even absent ones, so progress advances by one step per
			// value and reaches the total exactly.
			for (final ECTSNormData normData : ECTSNormData.values()) {
				updateMessage(I18N.translate(CTSTestSEMA3ExportTask.class,
						"CTSTestSEMA3ExportTask.ProgressMessage", normData.name(), resultSetId + 1, results.size()));
				++normDataIdx;
				final CTSRecordingResult testResult = test.getDataForWaveForm(normData);
				if (testResult != null) {
					final RestingEcgData restingEcg = createRestingEcg(testResult);
					final Path filePath = getFilePath(testResult, resultSetId + 1);
					// Creates the M<n> subfolder on first use, and deleteIfExists lets a rerun
					// replace a file of the same name.
					Files.createDirectories(filePath.getParent());
					Files.deleteIfExists(filePath);
					writer.storeFile(getFilePath(testResult, resultSetId + 1).toUri(), restingEcg);
				}
				// Progress counts whole steps across all sets: with n norm values, finishing the
				// third value of the second set (resultSetId 1) reports n + 3 of results.size() *
				// n.
				updateProgress(resultSetId * ECTSNormData.values().length + normDataIdx,
						results.size() * ECTSNormData.values().length);
			}
			PlatformUtils.flushDiskCache();
		}

		private RestingEcgData createRestingEcg(final CTSRecordingResult test) {
			final Recording recording = new Recording();
			final ZonedDateTime startTime = test.getTestTime();
			recording.setStartTime(startTime);
			// The recording is given a fixed ten-second span from the test time.
			recording.setEndTime(startTime.plusSeconds(10));
			final RestingEcgData recg = new RestingEcgData();
			recg.setMeasurementMap(test.getETMMeasurements());
			recg.setRhythmSampleList(test.getRawWaveData());
			recg.setAverageSampleList(test.getAverageWaveData());
			recg.setLeadConfig(ELeadConfiguration.fromSignals(test.getRawWaveData().getMetaData().getSignalIds()));
			recg.setAnonymous(true);
			recg.setRecording(recording);
			return recg;
		}

		private Path getFilePath(final CTSRecordingResult test, final int resultSetId) {
			// For the first set (id 1) and a waveform with ordinal 3, this yields folder M1 and a
			// name starting M1_03_, then the waveform name, the test time as yyyyMMdd'T'HHmmss,
			// and the extension restingecg.
			final String directory = String.format("M%d", resultSetId);
			final String fileName = String.format("M%d_%02d_%s_%s.%s", resultSetId, test.getWaveFormType().ordinal(),
					test.getWaveFormType(), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").format(test.getTestTime()),
					ERecordingType.RestingECG.name().toLowerCase());
			return exportPath.resolve(directory).resolve(fileName);
		}

		@Override
		protected void failed() {
			LOG.info("SEMA3 export failed", getException());
		}

		@Override
		protected void done() {
			LOG.info("SEMA3 export done");
		}
	}
}

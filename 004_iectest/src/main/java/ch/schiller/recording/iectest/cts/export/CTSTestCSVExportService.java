/*
 * Writes one CSV measurement file per recorded waveform for each test in a list of CTSTestResults.
 * The task walks the tests in order and, inside each test, every ECTSNormData constant; waveforms
 * that a test has no result for are skipped but still advance progress. Each CSV goes to M<n>/
 * under the export directory, where n is the 1-based test number. The disk cache is flushed after
 * each test.
 */
package ch.schiller.recording.iectest.cts.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;
import ch.schiller.recording.recg.analyze.MeasurementCSVExporter;

import java.nio.file.Files;
import java.nio.file.Path;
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

/**
 * Service exporting a list of {@link CTSTestResults} to a CSV files within a
 * target directory.
 */
public final class CTSTestCSVExportService extends Service<Path> {

	private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();
	/**
	 * Starts empty, so running the service without setResults exports nothing and just returns the
	 * export path. setResults stores a copy and getResults hands out a read-only view, so callers
	 * cannot change the list in place.
	 */
	private List<CTSTestResults> results = Collections.emptyList();

	/**
	 * @return The property providing the target directory to export the results to.
	 */
	public ObjectProperty<Path> exportPathProperty() {
		return exportPathProperty;
	}

	/**
	 * @return A unmodifiable list of the results to be exported.
	 */
	public List<CTSTestResults> getResults() {
		return Collections.unmodifiableList(results);
	}

	/**
	 * Sets the list of results to be exported.
	 *
	 * @param results The results to set.
	 */
	public void setResults(List<CTSTestResults> results) {
		this.results = new ArrayList<>(results);
	}

	@Override
	protected Task<Path> createTask() {
		// The export path is not checked here; it is only resolved when a file is actually
		// written.
		return new CTSTestCSVExportTask(exportPathProperty.get(), results);
	}

	private static final class CTSTestCSVExportTask extends Task<Path> {
		private static final Logger LOG = LoggerFactory.getLogger(CTSTestCSVExportTask.class);
		private final Path exportPath;
		private final List<CTSTestResults> results;

		public CTSTestCSVExportTask(Path exportPath, List<CTSTestResults> results) {
			this.exportPath = exportPath;
			this.results = new ArrayList<>(results);
			updateTitle(I18N.translate(CTSTestCSVExportTask.class,
					"CTSTestCSVExportTask.Title"));
		}

		@Override
		protected Path call() throws Exception {
			LOG.info("Export CTS results as CSV files to {}", exportPath);
			for (int testIdx = 0; testIdx < results.size(); testIdx++) {
				CTSTestResults currentTest = results.get(testIdx);
				int normDataIdx = 0;
				// Iterating the enum rather than the test's own data fixes the file order and the
				// progress total, whatever was recorded.
				for (ECTSNormData normData : ECTSNormData.values()) {
					updateMessage(I18N.translate(CTSTestCSVExportTask.class, 
							"CTSTestCSVExportTask.ProgressMessage", 
							normData.name(), 
							(testIdx + 1), 
							results.size()));
					// Counted before the null check so that progress also moves for skipped
					// waveforms: with 2 tests and 4 constants, the second waveform of the second
					// test reports 1*4+2 = 6 of 8.
					normDataIdx++;
					CTSRecordingResult testResult = currentTest.getDataForWaveForm(normData);
					if (testResult != null) {
						Patient patient = new Patient();
						// use waveform name as patient id
						patient.setPatientId(testResult.getWaveFormType().name());
						// The waveform name is written as the patient id, and missing measurements
						// appear as 0 in the CSV.
						MeasurementCSVExporter exporter = new MeasurementCSVExporter(patient,
								testResult.getTestTime(), ELeadConfiguration.Standard12,
								testResult.getETMMeasurements());
						// use Zero as N/A place holder
						exporter.setMissingMeasurementPlaceholder(String.valueOf(0));
						Path csvFile = getExportPath(testResult, testIdx + 1);
						// Creates the M<n> directory on first use and leaves an existing one as it
						// is.
						Files.createDirectories(csvFile.getParent());
						exporter.export(csvFile);
					}
					// set progress
					updateProgress(testIdx * ECTSNormData.values().length + normDataIdx,
							results.size() * ECTSNormData.values().length);
				}
				// flush changes
				PlatformUtils.flushDiskCache();
			}
			return exportPath;
		}

		@Override
		protected void failed() {
			LOG.info("CSV export failed", getException());
		}

		@Override
		protected void done() {
			LOG.info("CSV export done");
		}

		private Path getExportPath(CTSRecordingResult test, int testIdx) {
			// For test 2 and a waveform with ordinal 3 this gives
			// M2/M2_03_<waveform>_<yyyyMMdd'T'HHmmss>.csv; the zero-padded ordinal keeps the files
			// in enum order when sorted by name.
			String directory = String.format("M%d", testIdx);
			String fileName = String.format("M%d_%02d_%s_%s.csv", testIdx, test.getWaveFormType().ordinal(), test.getWaveFormType(),
					DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").format(test.getTestTime()));
			return exportPath.resolve(directory).resolve(fileName);
		}
	}
}

/*
 * Exports each CTSTestResults in the list to its own MECG text file in the export directory, using
 * a single MECGFileWriter. The observable results list is copied when the task is created. Files
 * are written in list order, and the disk cache is flushed once after the last file. The task
 * returns the export directory.
 */
package ch.schiller.recording.iectest.cts.export;

import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.recording.iectest.cts.CTSTestResults;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service exporting a list of {@link CTSTestResults} to MECG files within a
 * directory.
 */
public final class CTSTestMECGExportService extends Service<Path> {

	private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();
	/**
	 * Fill this list before starting the service; changes made afterwards only reach the next
	 * task.
	 */
	private final ObservableList<CTSTestResults> results = FXCollections.observableArrayList();

	/**
	 * @return The property providing the target directory to export the results to.
	 */
	public ObjectProperty<Path> exportPathProperty() {
		return exportPathProperty;
	}

	/**
	 * @return An observable list of the {@link CTSTestResults} to be exported.
	 */
	public ObservableList<CTSTestResults> getResults() {
		return results;
	}

	@Override
	protected Task<Path> createTask() {
		return new CTSTestMECGExportTask(exportPathProperty.get(), results);
	}

	private static final class CTSTestMECGExportTask extends Task<Path> {
		private static final Logger LOG = LoggerFactory.getLogger(CTSTestMECGExportTask.class);
		private static final String FILE_NAME_PREFIX = "CTS_Analog_Line";
		private static final String FILE_NAME_SUFFIX = ".txt";

		private final Path exportPath;
		private final List<CTSTestResults> results;

		public CTSTestMECGExportTask(Path exportPath, List<CTSTestResults> results) {
			this.exportPath = exportPath;
			this.results = new ArrayList<>(results);
		}

		@Override
		protected Path call() throws Exception {
			LOG.info("Export CTS results as MECG files to {}", exportPath);
			MECGFileWriter writer = new MECGFileWriter();
			for (int testIdx = 0; testIdx < results.size(); testIdx++) {
				// Files are numbered from 1 by list position, so the first result goes to
				// CTS_Analog_Line1.txt and the third to CTS_Analog_Line3.txt; no subdirectory is
				// created here.
				Path filePath = exportPath.resolve(FILE_NAME_PREFIX + (testIdx + 1) + FILE_NAME_SUFFIX);
				writer.writeFile(filePath, results.get(testIdx));
			}
			// flush changes
			PlatformUtils.flushDiskCache();
			// The disk cache is flushed only after every file has been written, so a failure part
			// way through skips the flush.
			return exportPath;
		}

		@Override
		protected void failed() {
			// Failures are logged at info level; the exception also stays available from the task.
			LOG.info("MECG export failed", getException());
		}

		@Override
		protected void done() {
			LOG.info("MECG export done");
		}
	}
}

/*
 * Exports CSE test results as SEMA resting-ECG files on a JavaFX background task and returns the
 * export directory. createTask copies the export path and the results into a new task. For each
 * result set, the task walks every ECSEDataset value in enum order. For each one it reports a
 * message and progress out of a total of result sets times datasets. Each dataset that has a
 * NormRecordingResult is converted into RestingEcgData and written under a per-set folder M1, M2
 * and so on. Datasets without a result are skipped but still advance the progress.
 */
package ch.schiller.recording.iectest.cse.export;

import ch.schiller.commons.I18N;
import ch.schiller.commons.platform.PlatformUtils;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;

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

public final class CSETestSEMA3ExportService extends Service<Path> {

    private final ObjectProperty<Path> exportPathProperty = new SimpleObjectProperty<>();
    private List<CSETestResults> results = Collections.emptyList();

    public ObjectProperty<Path> exportPathProperty() {
        return this.exportPathProperty;
    }

    public List<CSETestResults> getResults() {
        // Returns a read-only view, so callers cannot change the list that the next task copies.
        return Collections.unmodifiableList(this.results);
    }

    public void setResults(final List<CSETestResults> results) {
        this.results = new ArrayList<>(results);
    }

    @Override
    protected Task<Path> createTask() {
        return new CSETestSEMA3ExportTask(this.exportPathProperty.get(), this.results);
    }

    private static final class CSETestSEMA3ExportTask extends Task<Path> {

        private static final Logger LOG = LoggerFactory.getLogger(CSETestSEMA3ExportTask.class);

        private final Path exportPath;
        private final List<CSETestResults> results;

        public CSETestSEMA3ExportTask(final Path exportPath, final List<CSETestResults> results) {
            this.exportPath = exportPath;
            this.results = new ArrayList<>(results);
            this.updateTitle(I18N.translate(CSETestSEMA3ExportTask.class, "CSETestSEMA3ExportTask.Title"));
        }

        @Override
        protected Path call() throws Exception {
            // There is no catch block here: an IOException from any file ends the task, and
            // failed() logs it. Files already written stay on disk.
            CSETestSEMA3ExportTask.LOG.info("Export CTS results as SEMA3 files to {}", this.exportPath);

            // The zero-based index sets the folder number and the progress offset for that result
            // set.
            for (int testIdx = 0; testIdx < this.results.size(); testIdx++) {
                storeTestResultSet(this.results.get(testIdx), testIdx);
            }

            return this.exportPath;
        }

        private void storeTestResultSet(final CSETestResults test, final int resultSetId) throws IOException {

            // One writer is reused for every dataset file of this result set.
            final SemaFileWriter writer = new SemaFileWriter();

            // Worked example: with 3 result sets and 10 dataset values, the total is 30. The
            // second set (index 1) starts at 10, so its messages count 11 to 20.
            final int totalResultSize = this.results.size() * ECSEDataset.values().length;
            final int currentResultSetStart = resultSetId * ECSEDataset.values().length;
            int normDataIdx = 0;
            for (final ECSEDataset normData : ECSEDataset.values()) {

                this.updateMessage(I18N.translate(CSETestSEMA3ExportTask.class, "CSETestSEMA3ExportTask.ProgressMessage", normData.name(), currentResultSetStart + normDataIdx + 1, totalResultSize));
                // The counter is raised after the message, so the message shows the one-based
                // position. The progress update below uses the raised value and reaches the total
                // after the last dataset.
                normDataIdx++;

                final NormRecordingResult testResult = test.getDataForWaveForm(normData);

                // A dataset with no result writes no file but still counts toward progress.
                if (testResult != null) {
                    final RestingEcgData restingEcg = createRestingEcg(testResult);

                    // Adds one so the folders start at M1, not M0.
                    final Path filePath = getFilePath(testResult, resultSetId + 1);
                    Files.createDirectories(filePath.getParent());
                    // Deletes any existing file at this path, so a repeated export replaces it.
                    Files.deleteIfExists(filePath);

                    writer.storeFile(getFilePath(testResult, resultSetId + 1).toUri(), restingEcg);
                }

                updateProgress(currentResultSetStart + normDataIdx, totalResultSize);
            }

            // Flushes the disk cache once per result set, after all of its files are written.
            PlatformUtils.flushDiskCache();
        }

        private RestingEcgData createRestingEcg(final NormRecordingResult test) {
            final Recording recording = new Recording();
            final ZonedDateTime startTime = test.getTestTime();
            recording.setStartTime(startTime);
            // The end time is always 10 seconds after the test time.
            recording.setEndTime(startTime.plusSeconds(10L));

            final RestingEcgData recg = new RestingEcgData();
            recg.setMeasurementMap(test.getETMMeasurements());
            recg.setRhythmSampleList(test.getRawWaveData());
            recg.setAverageSampleList(test.getAverageWaveData());
            // The lead configuration comes from the filtered waveform's signal ids, while the
            // sample lists come from the raw and average data.
            recg.setLeadConfig(ELeadConfiguration.fromSignals(test.getFilteredWaveData().getMetaData().getSignalIds()));
            recg.setAnonymous(true);
            recg.setRecording(recording);
            return recg;
        }

        private Path getFilePath(final NormRecordingResult test, final int resultSetId) {
            final String directory =
                String.format("M%d", resultSetId);

            // Two-digit ordinal, then the type name, then the test time as yyyyMMdd'T'HHmmss, with
            // the extension "restingecg". For example: "M2_05_<type>_<time>.restingecg".
            final String fileName =
                String.format("M%d_%02d_%s_%s.%s", resultSetId, test.getWaveFormType().ordinal(), test.getWaveFormType(),
                    DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").format(test.getTestTime()), ERecordingType.RestingECG.name().toLowerCase());

            return this.exportPath.resolve(directory).resolve(fileName);
        }

        @Override
        protected void failed() {
            // Logs at info level together with the exception that ended the task.
            CSETestSEMA3ExportTask.LOG.info("SEMA3 export failed", this.getException());
        }

        @Override
        protected void done() {
            // Runs when the task completes for any reason, so it also logs after a failure or a
            // cancellation.
            CSETestSEMA3ExportTask.LOG.info("SEMA3 export done");
        }
    }
}

/*
 * Runs the automated CSE test as a JavaFX Service. Each run connects over TCP, port 60991, to the
 * given host. For each selected dataset in turn, it starts playback on the device, waits two
 * seconds, records and measures with a CSERecorder, and stops playback. Each iteration's results
 * are gathered into one CSETestResults, and the list of them is the task's value. Interruption
 * ends the loops early, and the results collected so far are still returned. Host, powerline
 * filter and dataset list are read when the task is created, so later changes only affect the next
 * run.
 */
package ch.schiller.recording.iectest.cse.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.recording.iectest.common.MECGClient;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.cse.CSETestResults;
import ch.schiller.recording.iectest.cse.ECSEDataset;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSEAutoTestService extends Service<List<CSETestResults>> {

    private final StringProperty hostProperty = new SimpleStringProperty();
    private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);

    private final ObservableList<ECSEDataset> ctsNormData = FXCollections.observableArrayList();

    public StringProperty hostProperty() {
        return hostProperty;
    }

    public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
        return powerlineFilter;
    }

    public ObservableList<ECSEDataset> getCSENormData() {
        return ctsNormData;
    }

    @Override
    protected Task<List<CSETestResults>> createTask() {
        // Called by Service each time it starts. The host property must be set by then, or the
        // task constructor throws.
        return new AutoCSETestTask(hostProperty.get(), powerlineFilter.get(), ctsNormData);
    }

    private static final class AutoCSETestTask extends Task<List<CSETestResults>> {

        private static final Logger LOG = LoggerFactory.getLogger(AutoCSETestTask.class);

        /**
         * A single pass over all selected datasets.
         */
        private static final int ITERATION_COUNT = 1;

        private final String host;

        private final EPowerlineFilter powerlineFilter;
        private final List<ECSEDataset> cseNormData;

        private AutoCSETestTask(final String host, final EPowerlineFilter powerlineFilter, final List<ECSEDataset> cseNormData) {
            this.host = Objects.requireNonNull(host, "host must not be null");
            this.powerlineFilter = Objects.requireNonNull(powerlineFilter, "powerlineFilter must not be null");
            // A copy, so edits to the observable list during a run do not affect this run.
            this.cseNormData = new ArrayList<>(cseNormData);
        }

        @Override
        protected List<CSETestResults> call() throws Exception {
            final List<CSETestResults> cseTestResults = new ArrayList<>();
            // Try-with-resources closes the client first and then the connection, even when a test
            // fails.
            try(final TcpClientDeviceConnection connection = new TcpClientDeviceConnection(host, 60991, true);
                    final MECGClient mecgClient = new MECGClient(connection);) {
                // The interrupt flag is checked before each iteration, so a cancelled run starts
                // no new pass.
                for(int iteration = 1; iteration <= ITERATION_COUNT && !Thread.currentThread().isInterrupted(); iteration++) {
                    cseTestResults.add(executeTestIteration(mecgClient, iteration));
                }
                // Marks the progress as complete: with one iteration this is 100 of 100. It is
                // skipped when an interrupt exception leaves the block.
                updateProgress(1 * 100, ITERATION_COUNT * 100);
            } catch(final InterruptedException | InterruptedIOException ex) {
                Thread.currentThread().interrupt();
                LOG.info("Auto CSE test interrupted");
            }
            updateMessage(I18N.translate(AutoCSETestTask.class, "AutoCSETestTask.Finished"));
            return cseTestResults;
        }

        private CSETestResults executeTestIteration(final MECGClient mecgDevice, final int iteration) throws InterruptedException, IOException {
            final int numberOfDataSets = cseNormData.size();
            final List<NormRecordingResult<ECSEDataset>> results = new ArrayList<>();
            for(int index = 0; index < numberOfDataSets && !Thread.currentThread().isInterrupted(); index++) {
                // Progress counts datasets over all iterations. For example, with 5 datasets in
                // iteration 1, index 2 reports 2 of 5 before the test and 3 of 5 after it.
                updateProgress((iteration - 1) * numberOfDataSets + index, ITERATION_COUNT * numberOfDataSets);
                results.add(executeTest(mecgDevice, iteration, cseNormData.get(index)));
                updateProgress((iteration - 1) * numberOfDataSets + (index + 1), ITERATION_COUNT * numberOfDataSets);
            }
            return new CSETestResults(results);
        }

        private NormRecordingResult<ECSEDataset> executeTest(final MECGClient mecgDevice, final int iteration, final ECSEDataset inputWaveForm) throws InterruptedException, IOException {
            mecgDevice.startPlay(inputWaveForm);
            try {
                // Gives the device 2000 ms of playback before recording starts; an interrupt
                // during the wait throws InterruptedException.
                Thread.sleep(2000);
                // Recorder status text is wrapped in a message that also shows the iteration and
                // the dataset.
                final CSERecorder recorder = new CSERecorder(inputWaveForm, powerlineFilter, s -> updateMessage(I18N.translate(AutoCSETestTask.class,
                        "AutoCSETestTask.Progress.Text", iteration, inputWaveForm, s)));
                return recorder.record();
            } finally {
                // Playback is stopped whether recording succeeds, fails or is interrupted.
                mecgDevice.stopPlay();
            }
        }
    }
}

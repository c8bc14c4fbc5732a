/*
 * Runs the automated CTS test series against an MECG device reached over TCP and returns one
 * CTSTestResults per completed iteration. When the service starts, createTask copies the host,
 * amplifier type, powerline filter and the norm-data list into a task, so later property changes
 * only affect the next run. The task opens the connection and client once. For each of five
 * iterations it plays every norm waveform in list order, waits, records it with a CTSRecorder and
 * stops playback. Progress counts recorded waveforms across all iterations, and an interrupt ends
 * the loops early with the results gathered so far.
 */
package ch.schiller.recording.iectest.cts.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.ecg.dataprocessor.spi.device.TcpClientDeviceConnection;
import ch.schiller.recording.iectest.common.MECGClient;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;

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

/**
 * A service running five CTS tests and returning a list of
 * {@link CTSTestResults}. The tests are run using a MECG device connected via
 * TCP.
 */
public class CTSAutoTestService extends Service<List<CTSTestResults>> {

	private final StringProperty hostProperty = new SimpleStringProperty();
	private final ObjectProperty<EAmplifierType> amplyfierTypeProperty = new SimpleObjectProperty<>();
	private final ObjectProperty<EPowerlineFilter> powerlineFilter = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
	/**
	 * The order of this list is the recording order within each iteration; an empty list yields
	 * five CTSTestResults built from empty lists.
	 */
	private final ObservableList<ECTSNormData> ctsNormData = FXCollections.observableArrayList();

	/**
	 * @return The property assigned to the host name of the MECG device to be used.
	 */
	public StringProperty hostProperty() {
		return hostProperty;
	}

	/**
	 * @return The property holding the {@link EAmplifierType} to be used.
	 */
	public ObjectProperty<EAmplifierType> amplyfierTypeProperty() {
		return amplyfierTypeProperty;
	}
	
	/**
	 * @return The property holding the powerline filter to be used.
	 */
	public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
		return powerlineFilter;
	}
	
	/**
	 * @return The list of {@link ECTSNormData} entries this service will iterate
	 *         on for every test it generates.
	 */
	public ObservableList<ECTSNormData> getCTSNormData() {
		return ctsNormData;
	}

	@Override
	protected Task<List<CTSTestResults>> createTask() {
		// Host and amplifier type have no default, so if either is still null the task constructor
		// throws NullPointerException and no task is created.
		return new AutoCTSTestTask(hostProperty.get(), amplyfierTypeProperty.get(), powerlineFilter.get(),
				ctsNormData);
	}

    private static final class AutoCTSTestTask extends Task<List<CTSTestResults>> {
        private static final Logger LOG = LoggerFactory.getLogger(AutoCTSTestTask.class);

        private static final int ITERATION_COUNT = 5;

        private final String host;
        private final EAmplifierType amplifierType;
        private final EPowerlineFilter powerlineFilter;
        private final List<ECTSNormData> ctsNormData;

        private AutoCTSTestTask(String host, EAmplifierType amplifierType, EPowerlineFilter powerlineFilter,
                List<ECTSNormData> ctsNormData) {
            this.host = Objects.requireNonNull(host, "host must not be null");
            this.amplifierType = Objects.requireNonNull(amplifierType, "amplifierType must not be null");
            this.powerlineFilter =  Objects.requireNonNull(powerlineFilter, "powerlineFilter must not be null");
            // Because the list is copied here, edits to the service's observable list during a run
            // do not change the waveforms the running task iterates over.
            this.ctsNormData = new ArrayList<>(ctsNormData);
        }

        @Override
        protected List<CTSTestResults> call() throws Exception {
            List<CTSTestResults> ctsTestResults = new ArrayList<>();
            // Try-with-resources closes the client first and then the connection, also when an
            // iteration throws.
            try (TcpClientDeviceConnection connection = new TcpClientDeviceConnection(host,
                    60991, true);
                    MECGClient mecgClient = new MECGClient(connection)) {
                // The interrupt flag is checked only between iterations and between waveforms; a
                // waveform in progress stops early only if one of its blocking calls throws.
                for (int iteration = 1; iteration <= ITERATION_COUNT && !Thread.currentThread().isInterrupted(); iteration++) {
                    ctsTestResults.add(executeTestIteration(mecgClient, iteration));
                }
                // set 100% progress
                updateProgress(100, 100);
            } catch (InterruptedException | InterruptedIOException ex) {
                // The interrupt flag is set again so later code on this thread still sees it, and
                // the partial list is returned instead of failing the task; other IOExceptions are
                // not caught and make the task fail.
                Thread.currentThread().interrupt();
                LOG.info("Auto CTS test interrupted");
            }
            // The finished message is posted after normal completion and after interruption alike,
            // while progress reaches 100% only on the normal path.
            updateMessage(
                    I18N.translate(AutoCTSTestTask.class,
                            "AutoCTSTestTask.Finished"));
            return ctsTestResults;
        }

		private CTSTestResults executeTestIteration(MECGClient mecgDevice, int iteration)
				throws InterruptedException, IOException {
			int numberOfDataSets = ctsNormData.size();
			List<CTSRecordingResult> results = new ArrayList<>();
			for (int index = 0; index < numberOfDataSets && !Thread.currentThread().isInterrupted(); index++) {
				// Progress counts waveforms over all iterations: with 4 waveforms, iteration 2 and
				// index 1 report 5 of 20 before recording and 6 of 20 after.
				updateProgress((iteration - 1) * numberOfDataSets + index, ITERATION_COUNT * numberOfDataSets);
				results.add(executeTest(mecgDevice, iteration, ctsNormData.get(index)));
				updateProgress((iteration - 1) * numberOfDataSets + index + 1, ITERATION_COUNT * numberOfDataSets);
			}
			return new CTSTestResults(results);
		}
        
        private CTSRecordingResult executeTest(MECGClient mecgDevice, int iteration, ECTSNormData normData)
                throws InterruptedException, IOException {
            // Playback starts before the recorder exists, and the 2000 ms sleep lets it run before
            // acquisition begins; an interrupt during the sleep throws out of the test.
            mecgDevice.startPlay(normData);
            try {
                // The recorder's status texts are wrapped with the iteration number and the
                // waveform into this task's message.
                Thread.sleep(2000L);
                // create CTS recorder
                CTSRecorder recorder = new CTSRecorder(normData, powerlineFilter, amplifierType,
                        s -> updateMessage(I18N.translate(AutoCTSTestTask.class,
                                "AutoCTSTestTask.Progress.Text",
                                iteration,
                                normData,
                                s)));
                return recorder.record();
            } finally {
                // Runs even when recording throws or is interrupted, so the device does not keep
                // playing a waveform after its test.
                mecgDevice.stopPlay();
            }
        }
    }
}

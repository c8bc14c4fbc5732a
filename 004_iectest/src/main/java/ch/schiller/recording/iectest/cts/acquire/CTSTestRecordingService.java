/*
 * Records a single CTS waveform in the background using a CTSRecorder. createTask reads the
 * waveform, powerline filter and amplifier type properties and builds a task whose constructor
 * creates the recorder. The recorder's status texts are routed into the task message. The task
 * result is the recorder's CTSRecordingResult; on failure a translated error text becomes the
 * message and the exception is logged.
 */
package ch.schiller.recording.iectest.cts.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;

import java.util.Objects;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A service recording a single {@link CTSRecordingResult} using a
 * {@link CTSRecorder}.
 */
public final class CTSTestRecordingService extends Service<CTSRecordingResult> {

	/**
	 * No default is set here, so starting the service before a waveform is selected makes the task
	 * constructor throw NullPointerException.
	 */
	private final ObjectProperty<ECTSNormData> normData = new SimpleObjectProperty<>();
	private final ObjectProperty<EPowerlineFilter> powerlineFilterProperty = new SimpleObjectProperty<>(EPowerlineFilter.OFF);
	/**
	 * The Undefined default passes the null check in the task constructor, so a recording can
	 * start without an explicit amplifier choice.
	 */
	private final ObjectProperty<EAmplifierType> amplifierType = new SimpleObjectProperty<>(EAmplifierType.Undefined);
	
	/**
	 * @return The property to be linked to the presently used {@link ECTSNormData}.
	 */
	public ObjectProperty<ECTSNormData> normDataProperty() {
		return normData;
	}
	
	/**
	 * @return The property to be linked to the presently used {@link EAmplifierType}.
	 */
	public ObjectProperty<EAmplifierType> amplifierTypeProperty() {
		return amplifierType;
	}
	
	/**
	 * @return The property to be linked to the presently used {@link EPowerlineFilter}.
	 */
	public ObjectProperty<EPowerlineFilter> powerlineFilterProperty() {
		return powerlineFilterProperty;
	}
	
	@Override
	protected Task<CTSRecordingResult> createTask() {
		return new CTSTestRecordingTask(normData.get(), powerlineFilterProperty.get(), amplifierType.get());
	}

	private static final class CTSTestRecordingTask extends Task<CTSRecordingResult> {
		private static final Logger LOG = LoggerFactory.getLogger(CTSTestRecordingTask.class);

		private final CTSRecorder recorder;

		private CTSTestRecordingTask(ECTSNormData waveForm, EPowerlineFilter powerlineFilter, EAmplifierType amplifierType) {
			// this::updateMessage binds the callback to this task, so every recorder status text
			// becomes the task's message.
			this.recorder = new CTSRecorder(Objects.requireNonNull(waveForm), 
					Objects.requireNonNull(powerlineFilter), 
					Objects.requireNonNull(amplifierType),
					this::updateMessage);			
		}

		@Override
		protected CTSRecordingResult call() throws Exception {
			// The powerline filter is read back through a getter inherited from the recorder's
			// base class.
			LOG.info("Start CTS recording for waveform {}. Amplifier: {}, PL filter: {}", recorder.getWaveForm(), recorder.getAmplifierType(), recorder.getPowerlineFilter());
			return recorder.record();
		}
		
		@Override
		protected void failed() {
			// The exception can be null, in which case null is passed as the text argument of the
			// error message.
			Throwable exception = getException();					
			updateMessage(I18N.translate(CTSTestRecordingTask.class,
					"ctstestrecordingservice.state.error.text",
					exception != null ? exception.getMessage() : null));
			LOG.error("CTS recording failed", exception);
		}
	}
}

/*
 * Records and measures one CTS waveform for a given amplifier type and powerline filter. record()
 * first acquires sample data through the inherited acquireSampleData. It then loads the reference
 * data for the amplifier type and selects the entry for the waveform. That reference entry is the
 * CTSRecordingResult that measureEcg works on and record() returns. Status texts go to the message
 * callback handed to the base class.
 */
package ch.schiller.recording.iectest.cts.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.common.NormTestRecorder;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSReferenceDataLoader;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Recorder for a single {@link CTSRecordingResult}.
 */
public final class CTSRecorder extends NormTestRecorder<CTSRecordingResult> {

	private final ECTSNormData waveForm;
	private final EAmplifierType amplifierType;

	public CTSRecorder(ECTSNormData waveForm, EPowerlineFilter powerlineFilter, EAmplifierType amplifierType,
		Consumer<String> messageCallback) {
		super(messageCallback, powerlineFilter);
		this.waveForm = waveForm;
		this.amplifierType = amplifierType;
	}

	public ECTSNormData getWaveForm() {
		return waveForm;
	}

	public EAmplifierType getAmplifierType() {
		return amplifierType;
	}

	@Override
	public CTSRecordingResult record() throws InterruptedException, IOException {
		// Samples are acquired before the reference data is loaded, so a loading failure shows up
		// only after acquisition has finished.
		IImmutableSampleList2D ecgData = acquireSampleData();
		// The result is not built from scratch: the reference entry for this waveform is the
		// object that gets measured and returned.
		CTSRecordingResult dataModel = loadWaveFormReferenceData(waveForm);
		updateMessage(I18N.translate(CTSRecorder.class, "ctstestrecordingservice.state.measure.text"));
		measureEcg(ecgData, dataModel);
		updateMessage(I18N.translate(CTSRecorder.class, "ctstestrecordingservice.state.done.text"));
		return dataModel;
	}
	
	/**
	 * A new loader is created on every call, so the reference data is read again for each
	 * recording.
	 */
	private CTSRecordingResult loadWaveFormReferenceData(ECTSNormData waveForm) throws IOException {
		updateMessage(I18N.translate(CTSRecorder.class, "ctstestrecordingservice.state.loadingRefData.text"));
		CTSReferenceDataLoader loader = new CTSReferenceDataLoader();
		// load reference data for configured amplifier type 
		return loader.loadRefData(amplifierType)
				// get reference data for waveform
				.getDataForWaveForm(waveForm);
	}

	@Override
	protected void fillResults(CTSRecordingResult resultModel, IImmutableSampleList2D rawSampleData,
		IImmutableSampleList2D filteredSampleData, IImmutableSampleList2D averageSampleData,
		IImmutableMeasurementSet etmMeasurements) {
		// Passes all three sample lists and the measurements unchanged to the result model, which
		// stores them next to its reference data.
		resultModel.fillResults(rawSampleData, filteredSampleData, averageSampleData, etmMeasurements);
	}
}

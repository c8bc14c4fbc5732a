/*
 * Records one CSE dataset and returns its filled result model. record first acquires sample data
 * through the inherited acquisition. It then loads a fresh reference model for the waveform and
 * passes both to the inherited measureEcg. The reference model is the object returned, so measured
 * data ends up beside the reference values. The fillResults override stores the raw, filtered and
 * averaged samples, the ETM measurement set, a timestamp and four global intervals into that
 * model. Status text goes through updateMessage to the callback given to the constructor.
 */
package ch.schiller.recording.iectest.cse.acquire;

import ch.schiller.commons.I18N;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestRecorder;
import ch.schiller.recording.iectest.cse.CSEReferenceDataLoader;
import ch.schiller.recording.iectest.cse.ECSEDataset;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.function.Consumer;

public final class CSERecorder extends NormTestRecorder<NormRecordingResult<ECSEDataset>> {

    private final ECSEDataset inputWaveForm;

    public CSERecorder(final ECSEDataset inputWaveForm, final EPowerlineFilter powerlineFilter, final Consumer<String> messageCallback) {
        super(messageCallback, powerlineFilter);
        this.inputWaveForm = inputWaveForm;
    }

    public ECSEDataset getWaveForm() {
        return inputWaveForm;
    }

    @Override
    public NormRecordingResult<ECSEDataset> record() throws InterruptedException, IOException {
        // Samples are acquired before the reference file is read, so a parse failure surfaces only
        // after acquisition.
        final IImmutableSampleList2D ecgData = acquireSampleData();
        // The reference model is returned as the result, so everything measured must be written
        // into this same object.
        final NormRecordingResult<ECSEDataset> dataModel = loadReferenceData(inputWaveForm);
        updateMessage(I18N.translate(CSERecorder.class, "csetestrecordingservice.state.measure.text"));
        measureEcg(ecgData, dataModel);
        updateMessage(I18N.translate(CSERecorder.class, "csetestrecordingservice.state.done.text"));
        return dataModel;
    }

    private NormRecordingResult<ECSEDataset> loadReferenceData(final ECSEDataset waveForm) throws IOException {
        updateMessage(I18N.translate(CSERecorder.class, "csetestrecordingservice.state.loadingRefData.text"));
        // Reads and parses the whole reference file on every recording. Returns null if the file
        // has no test for this waveform.
        return new CSEReferenceDataLoader().loadRefData().getDataForWaveForm(waveForm);
    }

    @Override
    protected void fillResults(final NormRecordingResult<ECSEDataset> resultModel, final IImmutableSampleList2D rawSampleData,
            final IImmutableSampleList2D filteredSampleData, final IImmutableSampleList2D averageSampleData,
            final IImmutableMeasurementSet etmResults) {
        resultModel.setRawWaveData(rawSampleData);
        resultModel.setAverageWaveData(averageSampleData);
        resultModel.setFilteredWaveData(filteredSampleData);
        resultModel.setEtmMeasurements(etmResults);
        // The test time is the moment the results are filled in, not when acquisition started.
        resultModel.setTestTime(ZonedDateTime.now());
        // QT, P duration, PQ and QRS are taken from the ETM results in milliseconds and stored as
        // the model's global measurement results.
        resultModel.setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.QT);
        resultModel.setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.P_DUR);
        resultModel.setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.PQ);
        resultModel.setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.QRS);
    }
}

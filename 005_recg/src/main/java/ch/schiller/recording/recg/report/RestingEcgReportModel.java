package ch.schiller.recording.recg.report;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.Recording;

/**
 * Data model for a standard resting ECG report.
 */
public final class RestingEcgReportModel implements IRestingEcgReportModel {

	/**
	 * Every field is final and set once. The constructor stores the references as given and checks
	 * none of them for null.
	 */
	private final Recording recording;
	private final ELeadConfiguration leadConfig;
	private final IImmutableSampleList2D filteredRhythms;
	private final IImmutableSampleList2D averages;
	private final IImmutableMeasurementSet measurements;

	/**
	 * Creates a new instance.
	 * 
	 * @param recording
	 *            recording to report
	 * @param leadConfig
	 *            used lead configuration
	 * @param filteredRhythms
	 *            filtered rhythms to report
	 * @param averages
	 *            averaged waveforms to report
	 * @param measurements
	 *            measurements to report
	 */
	public RestingEcgReportModel(Recording recording, ELeadConfiguration leadConfig,
			IImmutableSampleList2D filteredRhythms,
			IImmutableSampleList2D averages, IImmutableMeasurementSet measurements) {
		this.recording = recording;
		this.leadConfig = leadConfig;
		this.filteredRhythms = filteredRhythms;
		this.averages = averages;
		this.measurements = measurements;
	}

	/**
	 * Creates a new instance based on the filtered resting ECG data.
	 * 
	 * @param filteredRestingEcgData
	 *            filtered resting ECG data
	 * 
	 */
	public RestingEcgReportModel(RestingEcgData filteredRestingEcgData) {
		// Stores the object returned by clone(), not the recording instance held by the given
		// data. All other values are taken from the data as they are.
		this(filteredRestingEcgData.getRecording().clone(),
				filteredRestingEcgData.getLeadConfig(),
				filteredRestingEcgData.getRhythmSampleList(),
				filteredRestingEcgData.getLatestAverageSampleList(),
				filteredRestingEcgData.getLatestMeasurementSet());
	}

	@Override
	public IImmutableSampleList2D getFilteredRhythm10sSampleList(Integer index) {
		// The index is ignored, so every index returns the same rhythm list.
		return filteredRhythms;
	}

	@Override
	public IImmutableSampleList2D getAverage10sSampleList(Integer index) {
		// The index is ignored, so every index returns the same average list.
		return averages;
	}

	@Override
	public IImmutableMeasurementSet getLatestMeasurementSet() {
		// Returns the single measurement set passed in at construction, whatever data the averages
		// hold.
		return measurements;
	}

	@Override
	public Recording getRecording() {
		return recording;
	}

	@Override
	public ELeadConfiguration getLeadConfiguration() {
		return leadConfig;
	}

	/**
	 * @return <code>true</code> if this report model is in simulation mode; this depends only on the data available and
	 *         is only possible, if the additional state flag is embedded into the sample data
	 */
	public boolean isSimulationMode() {
		// if the state of the first rhythm sample has been embedded, we assume all states are embedded
		return filteredRhythms != null && (filteredRhythms.getState(0, 0) & ~0x7f) != 0;
	}

}

/*
 * Holds one CTS test waveform's reference measurements together with what the ETM measured for it,
 * and decides whether the result passes. The constructors fill a per-type map of lead measurement
 * sets, the inherited global measurements and the amplifier type. fillResults then stores the wave
 * data and the ETM measurement set, stamps the test time and writes each converted measured value
 * into the matching reference entry. isResultValid combines the validity of every lead set and
 * every global measurement into one flag.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.ecg.dataprocessor.spi.device.EAmplifierType;
import ch.schiller.recording.iectest.common.NormRecordingResult;
import ch.schiller.recording.iectest.common.NormTestMeasurement;
import ch.schiller.recording.iectest.common.NormTestMeasurementSet;

import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public final class CTSRecordingResult extends NormRecordingResult<ECTSNormData> {

	/**
	 * Lead reference sets keyed by measurement type; fillResults writes measured values into the
	 * NormTestMeasurement objects these sets hold.
	 */
	private final Map<ECTSMeasurement, NormTestMeasurementSet> leadMeasurements;
	private final EAmplifierType amplifierType;

	/**
	 *
	 * @param testWaveDataType
	 * @param globalMeasurements
	 * @param leadMeasurements Set of {@link NormTestMeasurementSet}s, one per {@link ECTSMeasurement}.
	 * @param amplifierType
	 */
	public CTSRecordingResult(final ECTSNormData testWaveDataType, final Set<NormTestMeasurement> globalMeasurements,
			final Set<NormTestMeasurementSet> leadMeasurements, final EAmplifierType amplifierType) {

		super(testWaveDataType, globalMeasurements);

		this.leadMeasurements = new EnumMap<>(ECTSMeasurement.class);
		// Each set is keyed by its own measurement type; if two sets share a type only one
		// survives, and which one depends on the iteration order of the given set.
		leadMeasurements.forEach(m -> this.leadMeasurements.put(m.getMeasurementType(), m));
		this.amplifierType = amplifierType;
	}

	/**
	 * Copy constructor.
	 *
	 * @param copy
	 */
	public CTSRecordingResult(final CTSRecordingResult copy) {
		super(copy);

		this.amplifierType = copy.amplifierType;
		this.leadMeasurements = new EnumMap<>(ECTSMeasurement.class);

		// Each lead set is rebuilt through the NormTestMeasurementSet copy constructor, so the
		// copy gets a new set object per type instead of sharing this result's sets.
		copy.leadMeasurements.forEach((type, set) -> {
			leadMeasurements.put(type, new NormTestMeasurementSet(set));
		});
	}


	/* (non-Javadoc)
	 * @see ch.schiller.recording.iectest.common.NormRecordingResult#isResultValid()
	 */
	@Override
	public boolean isResultValid() {
		// Folds with TRUE as identity, so an empty lead map counts as valid, and any single
		// invalid set makes the whole result false.
		boolean valid = leadMeasurements.values().stream()
				.map(set -> set.isResultValid())
				.reduce(Boolean.TRUE, (o1, o2) -> o1 && o2);

		// The inherited global measurements are combined with the same AND rule, so both the lead
		// part and the global part must be valid.
		valid &= globalMeasurements.values().stream()
				.map(m -> m.isResultValid())
				.reduce(Boolean.TRUE, (o1, o2) -> o1 && o2);

		return valid;
	}

	/**
	 * @return The used amplifier type of this CTS of type CTS.
	 */
	public EAmplifierType getAmplifierType() {
		return amplifierType;
	}

	/**
	 * Gets the {@link NormTestMeasurementSet} of the given measurement type for all leads.
	 *
	 * @param measurementType
	 * @return The {@link NormTestMeasurementSet} of the given measurement type for all leads.
	 */
	public NormTestMeasurementSet getNormLeadMeasurementMap(final ECTSMeasurement measurementType) {
		return leadMeasurements.get(measurementType);
	}

	/**
	 * Fill the recording result with all needed data from the measurement object.
	 *
	 * @param rawWaveData
	 * @param filteredWaveData
	 * @param averageWaveData
	 * @param etmResults
	 */
	public void fillResults(final IImmutableSampleList2D rawWaveData, final IImmutableSampleList2D filteredWaveData, final IImmutableSampleList2D averageWaveData, final IImmutableMeasurementSet etmResults) {

		this.averageWaveData = averageWaveData;
		this.filteredWaveData = filteredWaveData;
		this.rawWaveData = rawWaveData;

		this.etmMeasurements = etmResults;

		// The test time is taken when the results are filled in, not when the object is built.
		testTime = ZonedDateTime.now();

		// Global interval values are requested in MILLI resolution.
		setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.QT);
		setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.P_DUR);
		setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.PQ);
		setGlobalMeasurementResult(etmResults, EResolution.MILLI, ECalculatedSignal.QRS);

		// Amplitudes use MICRO and durations MILLI resolution. Every measurement type used here
		// needs an entry in leadMeasurements, since setLeadResults reads its set without a null
		// check.
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.Q_Amplitude, ELeadMeasurement.Q_AMPL);
		setLeadResults(etmResults, EResolution.MILLI, ECTSMeasurement.Q_Duration, ELeadMeasurement.Q_DUR);
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.R_Amplitude, ELeadMeasurement.R_AMPL);
		setLeadResults(etmResults, EResolution.MILLI, ECTSMeasurement.R_Duration, ELeadMeasurement.R_DUR);
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.S_Amplitude, ELeadMeasurement.S_AMPL);
		setLeadResults(etmResults, EResolution.MILLI, ECTSMeasurement.S_Duration, ELeadMeasurement.S_DUR);
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.ST_Amplitude, ELeadMeasurement.J_AMPL);
		// P and T amplitudes each come from a negative and a positive lead measurement, merged by
		// the two-signal overload.
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.P_Amplitude, ELeadMeasurement.PNEG_AMPL, ELeadMeasurement.PPOS_AMPL);
		setLeadResults(etmResults, EResolution.MICRO, ECTSMeasurement.T_Amplitude, ELeadMeasurement.TNEG_AMPL, ELeadMeasurement.TPOS_AMPL);
	}

	/**
	 * Maps each lead signal of the reference set to the ETM signal of the given lead measurement
	 * and, if the ETM produced a value for it, converts that value from its own resolution to
	 * factor and stores it. When the ETM has no value, the entry keeps whatever ETM value it held
	 * before.
	 */
	private void setLeadResults(final IMeasurementSet etmResults, final EResolution factor, final ECTSMeasurement measType, final ELeadMeasurement leadMeas) {
		final NormTestMeasurementSet expectedMeasurements = leadMeasurements.get(measType);

		for (final ISignal leadSignal : expectedMeasurements.getSignals()) {
			final NormTestMeasurement normData = expectedMeasurements.getNormMeasurement(leadSignal);
			final ISignal measurementSignal = leadMeas.getSignalForLead(leadSignal);

			if (etmResults.containsMeasurementFor(measurementSignal)) {
				final Measurement actualData = etmResults.get(measurementSignal);
				final double actualValue = actualData.getFactor().convertToResolution(factor, actualData.getValue());

				normData.setEtmValue(actualValue);
			}
		}
	}

	/**
	 * Sets the lead results from two measurements, using the one with the larger absolute value.
	 * A missing measurement counts as 0.
	 *
	 * @param etmResults
	 * @param factor
	 * @param measType
	 * @param leadMeas1
	 * @param leadMeas2
	 */
	private void setLeadResults(final IMeasurementSet etmResults, final EResolution factor, final ECTSMeasurement measType, final ELeadMeasurement leadMeas1, final ELeadMeasurement leadMeas2) {
		final NormTestMeasurementSet expectedMeasurements = leadMeasurements.get(measType);

		for (final ISignal leadSignal : expectedMeasurements.getSignals()) {
			final NormTestMeasurement normData = expectedMeasurements.getNormMeasurement(leadSignal);
			final ISignal measurementSignal1 = leadMeas1.getSignalForLead(leadSignal);
			final ISignal measurementSignal2 = leadMeas2.getSignalForLead(leadSignal);

			double actualValue1 = 0;
			double actualValue2 = 0;

			if (etmResults.containsMeasurementFor(measurementSignal1)) {
				final Measurement actualData1 = etmResults.get(measurementSignal1);
				actualValue1 = actualData1.getFactor().convertToResolution(factor, actualData1.getValue());
			}

			if (etmResults.containsMeasurementFor(measurementSignal2)) {
				final Measurement actualData2 = etmResults.get(measurementSignal2);
				actualValue2 = actualData2.getFactor().convertToResolution(factor, actualData2.getValue());
			}

			// Ties go to the second measurement. Example: a negative amplitude of -150 and a
			// positive one of 100 give -150; if neither is present, 0 is stored, whereas the
			// single-signal overload leaves the entry unchanged in that case.
			final double actualValue = Math.abs(actualValue1) > Math.abs(actualValue2) ? actualValue1 : actualValue2;
			normData.setEtmValue(actualValue);
		}
	}

}

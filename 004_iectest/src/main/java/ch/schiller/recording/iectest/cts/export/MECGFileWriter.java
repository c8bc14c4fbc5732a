/*
 * Writes all measurements of one CTS result set into a single comma-separated text file. Waveforms
 * are visited in the fixed CTS_TEST_ORDER, and those with no result are skipped. Each remaining
 * waveform gives one CRLF-terminated line: the waveform name, four global intervals in
 * milliseconds, then per-lead blocks in LEAD_ODER. With twelve leads these blocks are Q/R/S
 * durations, two P amplitude columns, eight amplitude measures and one T amplitude, 173 fields in
 * all. A measurement that is absent is written as 0.
 */
package ch.schiller.recording.iectest.cts.export;

import ch.schiller.ecg.ELeadMeasurement;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.IMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.data.sample.cts.ECTSNormData;
import ch.schiller.recording.iectest.cts.CTSRecordingResult;
import ch.schiller.recording.iectest.cts.CTSTestResults;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

public final class MECGFileWriter {

	private static final List<ECTSNormData> CTS_TEST_ORDER = Arrays.asList(ECTSNormData.ANE20000, ECTSNormData.ANE20001,
			ECTSNormData.ANE20002, ECTSNormData.CAL05000, ECTSNormData.CAL10000, ECTSNormData.CAL15000,
			ECTSNormData.CAL20000, ECTSNormData.CAL20002, ECTSNormData.CAL20100, ECTSNormData.CAL20110,
			ECTSNormData.CAL20160, ECTSNormData.CAL20200, ECTSNormData.CAL20210, ECTSNormData.CAL20260,
			ECTSNormData.CAL20500, ECTSNormData.CAL30000, ECTSNormData.CAL50000);
	/**
	 * Fixes the order of the twelve columns inside every per-lead block of a line.
	 */
	private static final List<ISignal> LEAD_ODER = Arrays.asList(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III,
			EECGSignal.ECG_aVR, EECGSignal.ECG_aVL, EECGSignal.ECG_aVF, EECGSignal.ECG_V1, EECGSignal.ECG_V2,
			EECGSignal.ECG_V3, EECGSignal.ECG_V4, EECGSignal.ECG_V5, EECGSignal.ECG_V6);

	public void writeFile(final Path filePath, final CTSTestResults testResults) throws IOException {
		final StringBuilder content = new StringBuilder();
		for (final ECTSNormData ctsData : CTS_TEST_ORDER) {
			final CTSRecordingResult result = testResults.getDataForWaveForm(ctsData);
			if (result != null) {
				addResults(content, result);
			}
		}
		// Uses the platform default charset. A result set with no matching waveform produces an
		// empty file.
		Files.write(filePath, content.toString().getBytes(Charset.defaultCharset()));
	}

	private void addResults(final StringBuilder content, final CTSRecordingResult results) {

		content.append(results.getWaveFormType().name()).append(',');

		final IImmutableMeasurementSet meas = results.getETMMeasurements();

		// global measurements
		content.append(getValue(meas, ECalculatedSignal.P_DUR, EResolution.MILLI)).append(',');
		content.append(getValue(meas, ECalculatedSignal.PQ, EResolution.MILLI)).append(',');
		content.append(getValue(meas, ECalculatedSignal.QRS, EResolution.MILLI)).append(',');
		content.append(getValue(meas, ECalculatedSignal.QT, EResolution.MILLI)).append(',');

		addLeadMeasurements(content, meas, ELeadMeasurement.Q_DUR, ELeadMeasurement.R_DUR, ELeadMeasurement.S_DUR);
		addP1andP2Measurements(content, meas);
		addLeadMeasurements(content, meas, ELeadMeasurement.Q_AMPL, ELeadMeasurement.R_AMPL, ELeadMeasurement.S_AMPL,
				ELeadMeasurement.J_AMPL, ELeadMeasurement.J20_AMPL, ELeadMeasurement.J40_AMPL, ELeadMeasurement.J60_AMPL,
				ELeadMeasurement.J80_AMPL);
		addTMeasurements(content, meas);
		// Every field is appended with a trailing comma, so the last one is removed before the
		// line break.
		content.deleteCharAt(content.length() - 1);
		content.append("\r\n");
	}

	/**
	 * Fills two blocks of twelve columns. The first holds the positive P amplitude if one exists,
	 * else the negative one. The second holds the negative amplitude only when a positive one
	 * exists, else 0. For example, a lead with only PNEG -80 gives -80 then 0, and one with PPOS
	 * 100 and PNEG -50 gives 100 then -50.
	 */
	private void addP1andP2Measurements(final StringBuilder content, final IImmutableMeasurementSet meas) {
		for (final ISignal lead : LEAD_ODER) {
			final ISignal positiveSignal = ELeadMeasurement.PPOS_AMPL.getSignalForLead(lead);
			final ISignal negativeSignal = ELeadMeasurement.PNEG_AMPL.getSignalForLead(lead);
			final int value = (meas.containsMeasurementFor(positiveSignal))
					? getValue(meas, positiveSignal, EResolution.MICRO)
					: getValue(meas, negativeSignal, EResolution.MICRO);
			content.append(value).append(',');
		}
		for (final ISignal lead : LEAD_ODER) {
			final ISignal positiveSignal = ELeadMeasurement.PPOS_AMPL.getSignalForLead(lead);
			final ISignal negativeSignal = ELeadMeasurement.PNEG_AMPL.getSignalForLead(lead);
			final int value = (meas.containsMeasurementFor(positiveSignal))
					? getValue(meas, negativeSignal, EResolution.MICRO)
					: 0;
			content.append(value).append(',');
		}
	}

	private void addLeadMeasurements(final StringBuilder content, final IImmutableMeasurementSet meas,
			final ELeadMeasurement... leadMeasurements) {
		for (final ELeadMeasurement leadMeasurement : leadMeasurements) {
			for (final ISignal lead : LEAD_ODER) {
				final ISignal signal = leadMeasurement.getSignalForLead(lead);
				// Resolution follows the signal's base unit: durations measured in seconds are
				// written in milli units, all others in micro units.
				final EResolution resolution = (signal.getBaseUnit() == EUnit.Second) ? EResolution.MILLI
						: EResolution.MICRO;
				content.append(getValue(meas, signal, resolution)).append(',');
			}
		}
	}

	private void addTMeasurements(final StringBuilder content, final IImmutableMeasurementSet meas) {
		for (final ISignal lead : LEAD_ODER) {
			final ISignal positiveSignal = ELeadMeasurement.TPOS_AMPL.getSignalForLead(lead);
			final ISignal negativeSignal = ELeadMeasurement.TNEG_AMPL.getSignalForLead(lead);
			// Writes the positive T amplitude when present and otherwise the negative one. Unlike
			// P, no second column is written.
			final int value = (meas.containsMeasurementFor(positiveSignal))
					? getValue(meas, positiveSignal, EResolution.MICRO)
					: getValue(meas, negativeSignal, EResolution.MICRO);
			content.append(value).append(',');
		}
	}

	private int getValue(final IMeasurementSet measurements, final ISignal signal, final EResolution resolution) {
		final Measurement meas = measurements.get(signal);
		// An absent measurement becomes 0, which cannot be told apart from a measured zero in the
		// output.
		return (meas != null) ? meas.convert(resolution).getValue() : 0;
	}

}

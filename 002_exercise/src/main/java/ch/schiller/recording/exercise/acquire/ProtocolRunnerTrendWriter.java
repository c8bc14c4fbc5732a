/*
 * Builds a one-sample trend record from whichever exercise device is present when createTrend is
 * called. A treadmill is preferred; without one a bike is used, and with neither an
 * IllegalStateException is thrown. For a treadmill the speed (normalised to km/h) and elevation
 * are read, METs are derived from them and load from METs plus patient weight. For a bike the load
 * is read and METs are derived from load and weight. Each value is scaled to an integer by
 * dataFactor and gets state 0, or value 0 with state 1 when the reading or derived value is
 * missing.
 */
package ch.schiller.recording.exercise.acquire;

import ch.schiller.commons.Pair;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.IMutableSampleList2D;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.IBikeDevice;
import ch.schiller.ecg.dataprocessor.spi.device.ITreadmillDevice;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.pdms.model.ESpeed;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.services.datamanager.DataDevices;

import java.math.BigDecimal;
import java.util.Arrays;

import javafx.beans.property.ReadOnlyObjectProperty;

public class ProtocolRunnerTrendWriter {

	/**
	 * Resolution shared by both metadata layouts and by dataFactor; stored sample values are
	 * integer counts of this step.
	 */
	private static final Resolution DATA_RESOLUTION = Resolution.ONE_MILLI;

	/**
	 * Derives METs and load from raw device readings; one instance serves every createTrend call.
	 */
	private final ExerciseDataProvider dataProvider = new ExerciseDataProvider();

	/**
	 * Treadmill layout with four signals at 2 Hz; the code finds each signal's column with
	 * getSignalIdx instead of relying on this list order.
	 */
	private final SignalMetaData2D treadmillMetaData = new SignalMetaData2D(
			SignalBandwidthFactory.UNDEFINED,
			EPowerlineFilter.OFF,
			DATA_RESOLUTION,
			SamplingFrequency._2HZ,
			Arrays.asList(ENumericSignal.ERGO_ELEVATION, ENumericSignal.ERGO_SPEED, ENumericSignal.ERGO_METS, ENumericSignal.ERGO_LOAD));

	/**
	 * Bike layout holds only METs and load, because the bike path reads load and not speed or
	 * elevation.
	 */
	private final SignalMetaData2D bikeMetaData = new SignalMetaData2D(
			SignalBandwidthFactory.UNDEFINED,
			EPowerlineFilter.OFF,
			DATA_RESOLUTION,
			SamplingFrequency._2HZ,
			Arrays.asList(ENumericSignal.ERGO_METS, ENumericSignal.ERGO_LOAD));

	/**
	 * Read on each trend creation, so a weight change applies to the next trend; the value goes
	 * unchecked into the MET and load calculations.
	 */
	private final ReadOnlyObjectProperty<Integer> patientWeight;

	private final int dataFactor;

	public ProtocolRunnerTrendWriter(ReadOnlyObjectProperty<Integer> patientWeight) {
		this.patientWeight = patientWeight;
		// Inverse of the resolution's power of ten, so a natural-unit value times this factor
		// gives a count of resolution steps; for an exponent of -3 the factor is 1000.
		this.dataFactor = (int) (1.0 / Math.pow(10.0, DATA_RESOLUTION.getExponent().orderOfMagnitudeAsInt()));
	}

	/**
	 * The device is chosen at call time, and a treadmill wins when both are present. The returned
	 * list holds exactly one sample.
	 */
	public Pair<ChannelMetaData, IImmutableSampleList2D> createTrend() {
		ITreadmillDevice treadmillDevice = DataDevices.getInstance().getTreadmillDevice();
		IBikeDevice bikeDevice = DataDevices.getInstance().getBikeDevice();

		IMutableSampleList2D list;
		ChannelMetaData channelMetaData;

		if (treadmillDevice != null) {
			list = createTreadmillTrends(treadmillDevice);
			channelMetaData = new ChannelMetaData(
					"treadmill_trend", EDataType.TREND, treadmillMetaData, 1);
		} else if (bikeDevice != null) {
			list = createBikeTrends(bikeDevice);
			channelMetaData = new ChannelMetaData(
					"bike_trend", EDataType.TREND, bikeMetaData, 1);
		} else {
			throw new IllegalStateException("Neither treadmill nor bike device available");
		}

		// The mutable list built above is passed to createWithoutClone and is not used again here.
		return Pair.of(channelMetaData, ImmutableSampleList2D.createWithoutClone(list));
	}

	private IMutableSampleList2D createTreadmillTrends(ITreadmillDevice device) {
		int speedIdx = treadmillMetaData.getSignalIdx(ENumericSignal.ERGO_SPEED);
		int elevationIdx = treadmillMetaData.getSignalIdx(ENumericSignal.ERGO_ELEVATION);
		int metsIdx = treadmillMetaData.getSignalIdx(ENumericSignal.ERGO_METS);
		int loadIdx = treadmillMetaData.getSignalIdx(ENumericSignal.ERGO_LOAD);

		// One sample row. Every column below gets a value and a state: state 0 for a valid value,
		// or value 0 with state 1 when the value is missing.
		IMutableSampleList2D list = MutableSampleArray2D.createFilledArray(treadmillMetaData, 1);

		// A missing speed becomes the sentinel -1, which fails the >= 0 check; MPH readings are
		// converted first, so a stored speed is in km/h.
		double currentSpeed = device.getSpeed() == null ? -1.0 : getKMH(device.getSpeed());
		if (currentSpeed >= 0) {
			list.setValue(0, speedIdx, applyDataFactor(currentSpeed));
			list.setState(0, speedIdx, (byte) 0);
		} else {
			list.setValue(0, speedIdx, 0);
			list.setState(0, speedIdx, (byte) 1);
		}

		// A negative elevation from the device is treated the same as a missing one, because only
		// values >= 0 pass.
		double currentElevation = device.getElevation() == null ? -1.0 : device.getElevation().getValue();
		if (currentElevation >= 0) {
			list.setValue(0, elevationIdx, applyDataFactor(currentElevation));
			list.setState(0, elevationIdx, (byte) 0);
		} else {
			list.setValue(0, elevationIdx, 0);
			list.setState(0, elevationIdx, (byte) 1);
		}

		// Speed and elevation are passed as computed above, including any -1 sentinel, so a
		// missing input reaches the provider instead of being filtered here.
		Double currentMets = dataProvider.calculateMETsFromSpeedElevation(currentSpeed, currentElevation);
		if (currentMets != null) {
			list.setValue(0, metsIdx, applyDataFactor(currentMets.doubleValue()));
			list.setState(0, metsIdx, (byte) 0);
		} else {
			list.setValue(0, metsIdx, 0);
			list.setState(0, metsIdx, (byte) 1);
		}

		// Load is chained from the METs result, which may be null, plus the current patient
		// weight.
		Double currentLoad = dataProvider.calculateLoadFromMETs(currentMets, patientWeight.get());
		if (currentLoad != null) {
			list.setValue(0, loadIdx, applyDataFactor(currentLoad.doubleValue()));
			list.setState(0, loadIdx, (byte) 0);
		} else {
			list.setValue(0, loadIdx, 0);
			list.setState(0, loadIdx, (byte) 1);
		}

		return list;
	}

	private IMutableSampleList2D createBikeTrends(IBikeDevice device) {
		int metsIdx = bikeMetaData.getSignalIdx(ENumericSignal.ERGO_METS);
		int loadIdx = bikeMetaData.getSignalIdx(ENumericSignal.ERGO_LOAD);

		IMutableSampleList2D list = MutableSampleArray2D.createFilledArray(bikeMetaData, 1);

		// Same -1 sentinel as the treadmill path; a negative device load is also stored as
		// missing.
		double currentLoad = device.getLoad() == null ? -1.0 : device.getLoad().getValue();
		if (currentLoad >= 0) {
			list.setValue(0, loadIdx, applyDataFactor(currentLoad));
			list.setState(0, loadIdx, (byte) 0);
		} else {
			list.setValue(0, loadIdx, 0);
			list.setState(0, loadIdx, (byte) 1);
		}

		// Here METs come from load and weight, the reverse direction of the treadmill path.
		Double currentMets = dataProvider.calculateMETsFromLoad(currentLoad, patientWeight.get());
		if (currentMets != null) {
			list.setValue(0, metsIdx, applyDataFactor(currentMets.doubleValue()));
			list.setState(0, metsIdx, (byte) 0);
		} else {
			list.setValue(0, metsIdx, 0);
			list.setState(0, metsIdx, (byte) 1);
		}

		return list;
	}

	/**
	 * KMH passes through unchanged, MPH goes through the ESpeed conversion, and any other unit
	 * throws IllegalStateException.
	 */
	private double getKMH(LoadValue speedInput) {
		BigDecimal speedValue = BigDecimal.valueOf(speedInput.getValue());
		switch (speedInput.getUnit()) {
			case KMH:
				return speedValue.doubleValue();
			case MPH:
				return ESpeed.mph.convertToSpeedUnit(ESpeed.kmh, speedValue).doubleValue();
			default:
				throw new IllegalStateException(String.format("Converting %s to %s is not allowed", speedInput.getUnit(), ESpeed.kmh));
		}
	}

	/**
	 * The int cast truncates toward zero: with a factor of 1000, 5.4567 becomes 5456, not 5457.
	 */
	private int applyDataFactor(double value) {
		return (int) (value * dataFactor);
	}
}

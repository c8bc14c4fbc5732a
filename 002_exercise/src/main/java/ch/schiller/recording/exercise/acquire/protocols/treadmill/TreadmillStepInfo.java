/*
 * Packs a treadmill step's speed and elevation into a map keyed by ELoadValueType. Each entry is a
 * LoadValueInfo that pairs a LoadValue with the matching dSpeed or dElevation number.
 */
package ch.schiller.recording.exercise.acquire.protocols.treadmill;

import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadValueType;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.recording.exercise.acquire.LoadValueInfo;

import java.util.EnumMap;
import java.util.Map;

public final class TreadmillStepInfo {

	private TreadmillStepInfo() {

	}

	/**
	 * Passes 0 for both dSpeed and dElevation.
	 */
	public static Map<ELoadValueType, LoadValueInfo> create(final double speed, final double elevation) {
		return create(speed, elevation, 0, 0);
	}

	public static Map<ELoadValueType, LoadValueInfo> create(final double speed, final double elevation, final double dSpeed, final double dElevation) {
		// A new EnumMap is built on each call and holds exactly SPEED and ELEVATION. For example,
		// create(5.3, 10) maps SPEED to 5.3 KMH and ELEVATION to 10 PERCENT, both with a second
		// value of 0. Units are fixed here, not taken from the caller.
		final Map<ELoadValueType, LoadValueInfo> info = new EnumMap<>(ELoadValueType.class);
		info.put(ELoadValueType.SPEED, new LoadValueInfo(new LoadValue(speed, ELoadUnit.KMH), dSpeed));
		info.put(ELoadValueType.ELEVATION, new LoadValueInfo(new LoadValue(elevation, ELoadUnit.PERCENT), dElevation));
		return info;
	}

}

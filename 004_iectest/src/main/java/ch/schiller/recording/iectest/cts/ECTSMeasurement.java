/*
 * Enumerates the CTS measurement kinds as ISignal values. Nine are lead-specific, each with a base
 * unit of volts or seconds, plus one Globals entry. Static helpers return lead-specific, duration
 * and amplitude subsets.
 */
package ch.schiller.recording.iectest.cts;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.EUnit;
import ch.schiller.ecg.data.ISignal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public enum ECTSMeasurement implements ISignal {
	
	/**
	 * Ids run consecutively from Integer.MAX_VALUE - 100 to Integer.MAX_VALUE - 91 in declaration
	 * order, so none overflows.
	 */
	P_Amplitude(Integer.MAX_VALUE - 100, EUnit.Volt),
	Q_Duration(Integer.MAX_VALUE - 99, EUnit.Second),
	Q_Amplitude(Integer.MAX_VALUE - 98, EUnit.Volt),
	R_Duration(Integer.MAX_VALUE - 97, EUnit.Second),
	R_Amplitude(Integer.MAX_VALUE - 96, EUnit.Volt),
	S_Duration(Integer.MAX_VALUE - 95, EUnit.Second),
	S_Amplitude(Integer.MAX_VALUE - 94, EUnit.Volt),
	ST_Amplitude(Integer.MAX_VALUE - 93, EUnit.Volt),
	T_Amplitude(Integer.MAX_VALUE - 92, EUnit.Volt),
	Globals(Integer.MAX_VALUE - 91, EUnit.None);
	
	private final int id;
	private final EUnit baseUnit;
	
	ECTSMeasurement(int id, EUnit baseUnit) {
		this.id = id;
		this.baseUnit = baseUnit;
	}
	
	public boolean isLeadSpecific() {
		return !isGlobal();
	}
	
	public boolean isGlobal() {
		return this == Globals;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return name();
	}
	
	public EUnit getBaseUnit() {
		return baseUnit;
	}

	public String getDisplayName(Locale locale) {
		return EnumTranslator.translate(this, locale);
	}

	public String getDisplayName() {
		return EnumTranslator.translate(this);
	}
	
	/**
	 * Returns the translated display name, not the constant name, so code that needs a stable key
	 * must use name() or getName().
	 */
	public String toString() {
		return getDisplayName();
	}
	
	/**
	 * Returns the nine non-Globals constants in declaration order as a new list on each call.
	 */
	public static List<ECTSMeasurement> leadSpecificTypes() {
		return Arrays.asList(ECTSMeasurement.values())
			.stream()
			.filter(t -> t.isLeadSpecific())
			.collect(Collectors.toList());
	}
	
	public static List<ECTSMeasurement> durationTypes() {
		return Arrays.asList(Q_Duration, R_Duration, S_Duration);
	}
	
	/**
	 * Returns a fixed-size list. ST_Amplitude is not among these five.
	 */
	public static List<ECTSMeasurement> amplitudeTypes() {
		return Arrays.asList(P_Amplitude, Q_Amplitude, R_Amplitude, S_Amplitude, T_Amplitude);
	}
}

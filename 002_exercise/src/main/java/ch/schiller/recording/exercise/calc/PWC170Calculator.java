/*
 * Specialises the shared PWC calculation by passing 170 and ERGO_PWC170 to the base class.
 */
package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;

public final class PWC170Calculator extends AbstractPWCCalculator {

	public static final ISignal SIGNAL = ENumericSignal.ERGO_PWC170;

	public PWC170Calculator() {
		super(170, SIGNAL);
	}
}

package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;

/**
 * Calculates a {@code ERGO_PWC130} measurement.
 * See {@link AbstractPWCCalculator AbstractPWCCalculator} for implementation details.
 */
public final class PWC130Calculator extends AbstractPWCCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.ERGO_PWC130;

    /**
     * Default constructor.
     */
    public PWC130Calculator() {
        // Passes 130 and ERGO_PWC130 to the shared base class; PWC150Calculator differs only in
        // these two arguments.
        super(130, SIGNAL);
    }
}

package ch.schiller.recording.exercise.calc;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;

/**
 * Calculates a {@code ERGO_PWC150} measurement.
 * See {@link AbstractPWCCalculator AbstractPWCCalculator} for implementation details.
 */
public final class PWC150Calculator extends AbstractPWCCalculator {

    /** The signal. */
    public static final ISignal SIGNAL = ENumericSignal.ERGO_PWC150;

    /**
     * Default constructor.
     */
    public PWC150Calculator() {
        // Passes 150 and ERGO_PWC150 to the shared base class; PWC130Calculator differs only in
        // these two arguments.
        super(150, SIGNAL);
    }
}

package ch.schiller.recording.exercise.sema2;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.sema2.message.formatter.ISema2Measurement;

/**
 * Maps each exercise value written to a Sema2 message to its numeric signal. Every constant uses
 * EResolution.NONE. MIN_DOUBLE reads the resting double product. TEST_DUR reads the exercise
 * duration and TEST_DUR_TOT reads the recording duration.
 */
public enum ESema2ExerciseMeasurement implements ISema2Measurement {

	/** Max heart rate. */
	MAX_HR(ENumericSignal.EXER_HR_MAX, EResolution.NONE),

	/** Max HR relative */
	MAX_HR_REL(ENumericSignal.EXER_HR_REL, EResolution.NONE),

	/** Predicted max. heart rate. */
	PRED_MAX_HR(ENumericSignal.EXER_HR_PRESET, EResolution.NONE),

	/** Max load. */
	MAX_LOAD(ENumericSignal.ERGO_LOAD_MAX, EResolution.NONE),

	/** Max load rel. */
	MAX_LOAD_REL(ENumericSignal.ERGO_LOAD_MAX_REL, EResolution.NONE),

	/** Predicted max load. */
	PRED_LOAD(ENumericSignal.ERGO_LOAD_MAX_PRESET, EResolution.NONE),

	/** Max systolic BP. */
	MAX_SYS_BP(ENumericSignal.EXER_BPSYS_MAX, EResolution.NONE),

	/** Max diastolic BP. */
	MAX_DIA_BP(ENumericSignal.EXER_BPDIA_MAX, EResolution.NONE),

	/** Max double product */
	MAX_DOUBLE(ENumericSignal.EXER_HRXBP_MAX, EResolution.NONE),

	/** Min double product */
	MIN_DOUBLE(ENumericSignal.EXER_HRXBP_REST, EResolution.NONE),

	/** PWCrel 150 */
	PWCREL1(ENumericSignal.ERGO_PWCREL150, EResolution.NONE),

	/** PWCrel 170 */
	PWCREL2(ENumericSignal.ERGO_PWCREL170, EResolution.NONE),

	/** PWC150 */
	PWC_150(ENumericSignal.ERGO_PWC150, EResolution.NONE),

	/** PWC170 */
	PWC_170(ENumericSignal.ERGO_PWC170, EResolution.NONE),

	/** Test Duration */
	TEST_DUR(ENumericSignal.ERGO_DURATION_EXER, EResolution.NONE),

	/** Total Test Duration */
	TEST_DUR_TOT(ENumericSignal.ERGO_DURATION_RECORDING, EResolution.NONE),

	/** Recover Duration */
	RECOVER_DUR(ENumericSignal.ERGO_DURATION_RECOVER, EResolution.NONE),

	/** Rest HR */
	REST_HR(ENumericSignal.EXER_HR_REST, EResolution.NONE),

	/** Rest systolic BP */
	REST_SYS_BP(ENumericSignal.EXER_BPSYS_REST, EResolution.NONE),

	/** Rest diastolic BP */
	REST_DIA_BP(ENumericSignal.EXER_BPDIA_REST, EResolution.NONE);

	private final ISignal signal;
	private final EResolution resolution;

	/**
	 * The resolution is passed to the Sema2 formatter together with the signal.
	 */
	private ESema2ExerciseMeasurement(ISignal signal, EResolution resolution) {
		this.signal = signal;
		this.resolution = resolution;
	}

	@Override
	public ISignal getSignal() {
		return signal;
	}

	@Override
	public EResolution getResolution() {
		return resolution;
	}
}

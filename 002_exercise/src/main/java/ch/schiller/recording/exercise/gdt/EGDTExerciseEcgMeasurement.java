package ch.schiller.recording.exercise.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.recording.gdt.message.formatter.IGDTMeasurement;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Measurements exported over GDT. Each entry binds a signal, the resolution its value is printed
 * in, and the exercise types it applies to.
 */
public enum EGDTExerciseEcgMeasurement implements IGDTMeasurement {

	/** Resting HR */
	RSTHR(ENumericSignal.EXER_HR_REST, EResolution.NONE),
	/** Resting BP systole */
	RSTBP_S(ENumericSignal.EXER_BPSYS_REST, EResolution.NONE),
	/** Resting BP diastole */
	RSTBP_D(ENumericSignal.EXER_BPDIA_REST, EResolution.NONE),
	/** Maximum HR */
	MAXHR(ENumericSignal.EXER_HR_MAX, EResolution.NONE),
	/** Relative HR (Maximum HR %) */
	MAXHRREL(ENumericSignal.EXER_HR_REL, EResolution.NONE),
	/** Predicted HR */
	PREDHR(ENumericSignal.EXER_HR_PRESET, EResolution.NONE),

	/** Maximum load */
	MAXLOAD(ENumericSignal.ERGO_LOAD_MAX, EResolution.NONE, EExerciseType.Bicycle),
	/** Relative maximum load (Maximum load %) */
	MAXLDREL(ENumericSignal.ERGO_LOAD_MAX_REL, EResolution.NONE, EExerciseType.Bicycle),
	/** Predicted load */
	PREDLOAD(ENumericSignal.ERGO_LOAD_MAX_PRESET, EResolution.NONE, EExerciseType.Bicycle),

	/** Maximum BP systole */
	MAXBP_S(ENumericSignal.EXER_BPSYS_MAX, EResolution.NONE),
	/** Maximum BP diastole */
	MAXBP_D(ENumericSignal.EXER_BPDIA_MAX, EResolution.NONE),

	/** Product HR, BP sys, Maximum */
	MAXBPXHR(ENumericSignal.EXER_HRXBP_MAX, EResolution.NONE),
	/** Product HR, BP sys, Resting */
	MINBPXHR(ENumericSignal.EXER_HRXBP_REST, EResolution.NONE),

	/** PWC150 */
	PWC150(ENumericSignal.ERGO_PWC150, EResolution.NONE, EExerciseType.Bicycle),
	/** Relative PWC150 (PWC pro kg Körpergewicht) */
	PWCREL150(ENumericSignal.ERGO_PWCREL150, EResolution.NONE, EExerciseType.Bicycle),
	/** PWC170 */
	PWC170(ENumericSignal.ERGO_PWC170, EResolution.NONE, EExerciseType.Bicycle),
	/** Relative PWC170 (PWC pro kg Körpergewicht) */
	PWCREL170(ENumericSignal.ERGO_PWCREL170, EResolution.NONE, EExerciseType.Bicycle),

	/** Recording duration */
	RECDUR(ENumericSignal.ERGO_DURATION_RECORDING, EResolution.NONE),
	/** Exercise execution duration (work phase) */
	EXECDUR(ENumericSignal.ERGO_DURATION_EXER, EResolution.NONE),
	/** Recovering duration */
	RECOVDUR(ENumericSignal.ERGO_DURATION_RECOVER, EResolution.NONE),

	/** MAXMETS */
	MAXMETS(ENumericSignal.ERGO_METS_MAX_INT, EResolution.NONE, EExerciseType.Treadmill);

	private final ISignal signal;
	private final EResolution resolution;
	private final Set<EExerciseType> applicableTypes;

	private EGDTExerciseEcgMeasurement(final ISignal signal, final EResolution resolution,
			final EExerciseType... types) {
		this.signal = signal;
		this.resolution = resolution;
		// No types means the entry applies to every exercise type. The empty case is branched out
		// because EnumSet.copyOf rejects an empty list.
		this.applicableTypes =
				(types.length > 0) ? EnumSet
						.copyOf(Arrays.asList(types)) : EnumSet.allOf(EExerciseType.class);
	}

	public ISignal getSignal() {
		return this.signal;
	}

	public EResolution getResolution() {
		return this.resolution;
	}

	/**
	 * Decides whether an entry is printed at all. With Undefined, only entries declared without a
	 * type restriction match.
	 */
	public boolean isApplicableFor(final EExerciseType eventType) {
		return applicableTypes.contains(eventType);
	}

	/**
	 * Name, Id and Unit all come from translation resources under the enum constant, so the GDT id
	 * is defined there.
	 */
	public String getName() {
		return EnumTranslator.translate(this, "Name");
	}

	public String getId() {
		return EnumTranslator.translate(this, "Id");
	}

	public String getUnitName() {
		return EnumTranslator.translate(this, "Unit");
	}
}

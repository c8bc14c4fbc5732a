/*
 * Lists every spirometry value that the GDT export can report. Each constant pairs one of nine
 * numeric signals with one of six column types: reference, best pre, pre as percent of reference,
 * best post, post as percent of reference, and pre/post change. Each constant also carries a flag
 * that makes the formatter print it without decimals. Its GDT identifier, display name and unit
 * are looked up by translation rather than stored. GDTSpiroMeasurements resolves the column type
 * to a data-provider call and walks all constants in declaration order when writing test-parameter
 * fields.
 */
package ch.schiller.recording.spiro.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.recording.gdt.message.formatter.IGDTMeasurement;
import ch.schiller.recording.spiro.ESpirometryColumnType;

public enum EGDTSpiroMeasurement implements IGDTMeasurement {
	/**
	 * Constants come in six blocks of nine, one block per column type, with the signals in the
	 * same order inside each block. Because values() keeps this order, moving a constant also
	 * moves its GDT test-parameter fields in the exported message.
	 */
	PREDFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.Ref),
	PREDFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.Ref),
	PREDF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.Ref),
	PREDF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.Ref),
	PREDPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.Ref),
	PREDMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.Ref),
	PREDMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.Ref),
	PREDMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.Ref),
	PREDSVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.Ref),
	PREFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.Pre),
	PREFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.Pre),
	PREF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.Pre),
	PREF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.Pre),
	PREPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.Pre),
	PREMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.Pre),
	PREMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.Pre),
	PREMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.Pre),
	PRESVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.Pre),
	/**
	 * The percent and change constants pass true for the ratio flag, so a value such as 87.6 is
	 * printed as 88 instead of 87.60.
	 */
	RLPRDFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.PrePercent, true),
	RLPRFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.PrePercent, true),
	RLPRF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.PrePercent, true),
	RLPRF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.PrePercent, true),
	RLPRPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.PrePercent, true),
	RLPRMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.PrePercent, true),
	RLPRMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.PrePercent, true),
	RLPRMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.PrePercent, true),
	RLPRSVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.PrePercent, true),
	POSTFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.Post),
	POSTFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.Post),
	POSTF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.Post),
	POSTF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.Post),
	POSTPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.Post),
	POSTMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.Post),
	POSTMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.Post),
	POSTMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.Post),
	POSTSVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.Post),
	RLPODFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.PostPercent, true),
	RLPOFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.PostPercent, true),
	RLPOF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.PostPercent, true),
	RLPOF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.PostPercent, true),
	RLPOPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.PostPercent, true),
	RLPOMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.PostPercent, true),
	RLPOMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.PostPercent, true),
	RLPOMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.PostPercent, true),
	RLPOSVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.PostPercent, true),
	CHNGDFVC(ENumericSignal.SPIRO_FVC, ESpirometryColumnType.Diff, true),
	CHNGFEV1(ENumericSignal.SPIRO_FEV1_0, ESpirometryColumnType.Diff, true),
	CHNGF1FV(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, ESpirometryColumnType.Diff, true),
	CHNGF1SV(ENumericSignal.SPIRO_FEV1_0_SVC_RAT, ESpirometryColumnType.Diff, true),
	CHNGPEF(ENumericSignal.SPIRO_PEF, ESpirometryColumnType.Diff, true),
	CHNGMF75(ENumericSignal.SPIRO_MEF75_PCT, ESpirometryColumnType.Diff, true),
	CHNGMF50(ENumericSignal.SPIRO_MEF50_PCT, ESpirometryColumnType.Diff, true),
	CHNGMF25(ENumericSignal.SPIRO_MEF25_PCT, ESpirometryColumnType.Diff, true),
	CHNGSVC(ENumericSignal.SPIRO_SVC, ESpirometryColumnType.Diff, true);
	

	private final ENumericSignal signal;
	private final ESpirometryColumnType columnType;
	/**
	 * True only for the PrePercent, PostPercent and Diff constants;
	 * GDTSpiroMeasurements.formatValue uses it to choose zero instead of two decimal places.
	 */
	private final boolean ratioValue;
	/**
	 * Every constant gets EResolution.NONE in the constructor; no constructor parameter sets it.
	 */
	private final EResolution resolution;
	
	/**
	 * Used by the reference, pre and post constants, which therefore keep two decimals when
	 * formatted.
	 */
	EGDTSpiroMeasurement(ENumericSignal signal, ESpirometryColumnType columnType) {
		this(signal, columnType, false);
	}

	EGDTSpiroMeasurement(ENumericSignal signal, ESpirometryColumnType columnType, boolean ratioVal) {
		this.signal = signal;
		this.columnType = columnType;
		ratioValue = ratioVal;
		resolution = EResolution.NONE;
	}

	@Override
	public ENumericSignal getSignal() {
		return signal;
	}

	public EResolution getResolution() {
		return resolution;
	}
	
	/**
	 * Selects which SpirometryDataProvider method supplies the value in
	 * GDTSpiroMeasurements.getFloatValue.
	 */
	public ESpirometryColumnType getColumnType() {
		return columnType;
	}

	public boolean isRatioValue() {
		return ratioValue;
	}
	
	/**
	 * The name returned here, together with the id and unit below, becomes the TESTPARAM_NAME,
	 * TESTPARAM_ID and TESTPARAM_UNIT fields. These fields are written for each constant whose
	 * value is present and finite.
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

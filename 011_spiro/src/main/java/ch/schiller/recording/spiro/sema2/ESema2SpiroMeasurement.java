/*
 * Maps each spirometry measurement that the Sema2 message formatter can emit to its numeric data
 * signal and a resolution, through the ISema2Measurement contract. Code that holds a constant
 * reads both values through the two getters. Every constant currently passes EResolution.NONE.
 * Declaration order sets the order of values() and ordinal(), so reordering or inserting constants
 * changes any iteration over values().
 */
package ch.schiller.recording.spiro.sema2;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.sema2.message.formatter.ISema2Measurement;

public enum ESema2SpiroMeasurement implements ISema2Measurement {

    /**
     * Each constant name is its ENumericSignal name without the SPIRO_ prefix, for example FEV1_0
     * maps to SPIRO_FEV1_0; new entries follow the same pattern.
     */
    FVC(ENumericSignal.SPIRO_FVC, EResolution.NONE),
    FEV0_5(ENumericSignal.SPIRO_FEV0_5, EResolution.NONE),
    FEV1_0(ENumericSignal.SPIRO_FEV1_0, EResolution.NONE),
    FEV3_0(ENumericSignal.SPIRO_FEV3_0, EResolution.NONE),
    FEV0_5_FVC_RAT(ENumericSignal.SPIRO_FEV0_5_FVC_RAT, EResolution.NONE),
    FEV1_0_FVC_RAT(ENumericSignal.SPIRO_FEV1_0_FVC_RAT, EResolution.NONE),
    FEV3_0_FVC_RAT(ENumericSignal.SPIRO_FEV3_0_FVC_RAT, EResolution.NONE),
    FEF0_2_1_2(ENumericSignal.SPIRO_FEF0_2_1_2, EResolution.NONE),
    FEF25_75_PCT(ENumericSignal.SPIRO_FEF25_75_PCT, EResolution.NONE),
    FEF75_85_PCT(ENumericSignal.SPIRO_FEF75_85_PCT, EResolution.NONE),
    PEF(ENumericSignal.SPIRO_PEF, EResolution.NONE),
    MEF75_PCT(ENumericSignal.SPIRO_MEF75_PCT, EResolution.NONE),
    MEF50_PCT(ENumericSignal.SPIRO_MEF50_PCT, EResolution.NONE),
    MEF25_PCT(ENumericSignal.SPIRO_MEF25_PCT, EResolution.NONE),
    FIVC(ENumericSignal.SPIRO_FIVC, EResolution.NONE),
    FIV1(ENumericSignal.SPIRO_FIV1, EResolution.NONE),
    FIV1_FIVC_RAT(ENumericSignal.SPIRO_FIV1_FIVC_RAT, EResolution.NONE),
    FIV1_FVC_RAT(ENumericSignal.SPIRO_FIV1_FVC_RAT, EResolution.NONE),
    PIF(ENumericSignal.SPIRO_PIF, EResolution.NONE),
    MIF50_PCT(ENumericSignal.SPIRO_MIF50_PCT, EResolution.NONE),
    SVC(ENumericSignal.SPIRO_SVC, EResolution.NONE),
    ERV(ENumericSignal.SPIRO_ERV, EResolution.NONE),
    IRV(ENumericSignal.SPIRO_IRV, EResolution.NONE),
    SVC_TV(ENumericSignal.SPIRO_SVC_TV, EResolution.NONE),
    MVV(ENumericSignal.SPIRO_MVV, EResolution.NONE),
    MVV_RR(ENumericSignal.SPIRO_MVV_RR, EResolution.NONE),
    MVV_TV(ENumericSignal.SPIRO_MVV_TV, EResolution.NONE),
    MV(ENumericSignal.SPIRO_MV, EResolution.NONE),
    MV_RR(ENumericSignal.SPIRO_MV_RR, EResolution.NONE),
    MV_TV(ENumericSignal.SPIRO_MV_TV, EResolution.NONE);

    /**
     * Typed as the ISignal interface even though every constant passes an ENumericSignal, so
     * callers see only the interface.
     */
    private final ISignal signal;
    private final EResolution resolution;

    /**
     * Runs once per constant when the enum class initialises, and both fields are final, so each
     * mapping is fixed for the life of the program.
     */
    ESema2SpiroMeasurement(ISignal signal, EResolution resolution) {
        this.signal = signal;
        this.resolution = resolution;
    }


    public ISignal getSignal() {
        return signal;
    }

    /**
     * Returns EResolution.NONE for every constant declared above.
     */
    public EResolution getResolution() {
        return resolution;
    }
}

/*
 * Pairs each of the two HRxBPUnit choices with an EResolution, NoFactor with NONE and DivideBy100
 * with HECTO, readable through getResolution.
 */
package ch.schiller.recording.exercise.analyze;

import ch.schiller.ecg.data.EResolution;

public enum EHRxBPUnit {
    NoFactor(EResolution.NONE), DivideBy100(EResolution.HECTO);

    private final EResolution resolution;

    private EHRxBPUnit(final EResolution resolution) {
        this.resolution = resolution;
    }

    public EResolution getResolution() {
        return resolution;
    }
}

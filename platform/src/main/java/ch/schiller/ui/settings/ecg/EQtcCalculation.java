/*
 * Lists the QTc correction formulas a user can choose. Each formula is tied to the calculated
 * signal that holds its result, so picking a formula selects which measured QTc value is read.
 */
package ch.schiller.ui.settings.ecg;

import ch.schiller.ecg.data.ECalculatedSignal;

/** The formulas for the heart-rate corrected QT interval, each with the measurement it gives. */
public enum EQtcCalculation {
    Bazett(ECalculatedSignal.QTC),
    Framingham(ECalculatedSignal.QTC_FRAMINGHAM),
    Fridericia(ECalculatedSignal.QTC_FRIDERICIA),
    Hodges(ECalculatedSignal.QTC_HODGES);

    private final ECalculatedSignal signal;

    EQtcCalculation(ECalculatedSignal signal) {
        this.signal = signal;
    }

    public ECalculatedSignal getSignal() {
        return signal;
    }
}

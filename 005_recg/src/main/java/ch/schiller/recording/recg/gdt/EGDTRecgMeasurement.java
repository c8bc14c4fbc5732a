/*
 * Lists the measurements reported for a resting ECG in GDT messages. Each constant ties the signal
 * read from a measurement set to an optional fallback signal and to the resolution the value is
 * converted to before output. Display texts come from translations keyed by the constant and a
 * fixed suffix.
 */
package ch.schiller.recording.recg.gdt;

import ch.schiller.commons.EnumTranslator;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.recording.gdt.message.formatter.IGDTMeasurement;

import javax.annotation.Nullable;

public enum EGDTRecgMeasurement implements IGDTMeasurement {
    // general measurements
    HR(ECalculatedSignal.ETM_HR, ENumericSignal.HR, EResolution.NONE),
    BP_S(ENumericSignal.NIBP_SYS, EResolution.NONE),
    BP_D(ENumericSignal.NIBP_DIA, EResolution.NONE),

    // ecg measurements
    RR(ECalculatedSignal.ETM_RR, EResolution.MILLI),
    P(ECalculatedSignal.P_DUR, EResolution.MILLI),
    PQ(ECalculatedSignal.PQ, EResolution.MILLI),
    QRS(ECalculatedSignal.QRS, EResolution.MILLI),
    QT(ECalculatedSignal.QT, EResolution.MILLI),
    QTc(ECalculatedSignal.QTC, EResolution.MILLI),
    AxisP(ECalculatedSignal.AXIS_P, EResolution.NONE),
    AxisQRS(ECalculatedSignal.AXIS_QRS, EResolution.NONE),
    AxisT(ECalculatedSignal.AXIS_T, EResolution.NONE),
    ;

    private final ISignal signal;
    @Nullable
    private final ISignal fallbackSignal;
    private final EResolution resolution;

    /**
     * Two-argument form for constants without a fallback; it passes null, so lookups use only the
     * primary signal.
     */
    EGDTRecgMeasurement(ISignal signal, EResolution resolution) {
        this(signal, null, resolution);
    }

    EGDTRecgMeasurement(ISignal signal, @Nullable ISignal fallbackSignal, EResolution resolution) {
        this.signal = signal;
        this.fallbackSignal = fallbackSignal;
        this.resolution = resolution;
    }

    public ISignal getSignal() {
        return signal;
    }

    @Nullable
    public ISignal getFallbackSignal() {
        return fallbackSignal;
    }

    public EResolution getResolution() {
        return resolution;
    }

    /**
     * Each text getter asks EnumTranslator for this constant's entry under its own key (ShortName,
     * Name, Id, Unit), so every constant is translated under four keys.
     */
    public String getShortName() {
        return EnumTranslator.translate(this, "ShortName");
    }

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

/*
 * Lists the ECG display filters, each carrying its low-pass cut-off frequency in Hz, with OFF
 * carrying 0.
 */
package ch.schiller.ecg.pdms.model.filter;

/**
 * The display filters that can be applied to a shown or printed ECG: off, or a low-pass filter with the given
 * cut-off frequency.
 */
public enum EApplicableFilter {
    OFF(0),
    LOWPASS_25HZ(25),
    LOWPASS_35HZ(35),
    LOWPASS_40HZ(40),
    LOWPASS_75HZ(75),
    LOWPASS_150HZ(150);

    private final int cutoffFrequency;

    EApplicableFilter(int cutoffFrequency) {
        this.cutoffFrequency = cutoffFrequency;
    }
}

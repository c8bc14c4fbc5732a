/*
 * Gives the master lead's QRS polarity as positive, negative or undefined.
 */
package ch.schiller.ecg.pdms.model.event.saecg;

/** The polarity of the master lead's QRS complex the SA-ECG averaging was aligned to. */
public enum ESaPolarity {
    Saecg_Polarity_Undef, Saecg_Polarity_Positive, Saecg_Polarity_Negative
}

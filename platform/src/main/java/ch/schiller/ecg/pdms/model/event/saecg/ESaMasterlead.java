/*
 * Names the X, Y or Z lead as master lead, or none defined.
 */
package ch.schiller.ecg.pdms.model.event.saecg;

/** The lead of an SA-ECG whose beats the averaging was aligned to (the master lead). */
public enum ESaMasterlead {
    Saecg_Lead_Undef, Saecg_Lead_X, Saecg_Lead_Y, Saecg_Lead_Z
}

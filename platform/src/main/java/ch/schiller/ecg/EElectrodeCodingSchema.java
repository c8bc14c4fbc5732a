/*
 * Names the two schemas that EElectrodePosition.getLabel chooses between.
 */
package ch.schiller.ecg;

/** How electrodes are labelled and coloured: IEC (Europe) or AHA (America). */
public enum EElectrodeCodingSchema {
    IEC,
    AHA
}

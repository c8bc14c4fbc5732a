/*
 * Names the defibrillator modes an OperatingModeEvent can carry; Undefined is what that event
 * stores when it is given no mode.
 */
package ch.schiller.ecg.pdms.model.event.rescue.enums;

/** The operating mode of a defibrillator. */
public enum EOperatingModeState {
    Undefined,
    /** Automated external defibrillator mode. */
    AED,
    /** Full automatic AED mode. */
    Full_AED,
    /** Defibrillator advisory mode. */
    DA,
    /** Defibrillator semi-automatic modes. */
    DSA_1, DSA_2, DSA_3, DSA_4,
    /** Manual defibrillation. */
    Manual,
    /** Monitoring only. */
    Monitor,
    /** External pacing. */
    Pacer
}

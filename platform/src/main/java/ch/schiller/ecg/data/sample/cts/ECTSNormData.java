/*
 * Carries no data besides each constant's name and ordinal. name() gives the signal file's name,
 * and values() lists the analytical signals before the calibration signals, in declared order.
 */
package ch.schiller.ecg.data.sample.cts;

/**
 * The test signals of the conformance test of ECG measurement (CTS database of the IEC standard
 * for electrocardiographs): calibration signals CALxxxxx and analytical signals ANExxxxx. The name
 * is the signal file's name.
 */
public enum ECTSNormData {
    ANE20000,
    ANE20001,
    ANE20002,
    CAL05000,
    CAL10000,
    CAL15000,
    CAL20000,
    CAL20002,
    CAL20100,
    CAL20110,
    CAL20160,
    CAL20200,
    CAL20210,
    CAL20260,
    CAL20500,
    CAL30000,
    CAL50000
}

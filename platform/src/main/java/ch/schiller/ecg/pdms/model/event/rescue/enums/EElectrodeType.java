/*
 * Names the electrode kinds a DefiElectrodeConnectedEvent can report.
 */
package ch.schiller.ecg.pdms.model.event.rescue.enums;

/** The kind of defibrillation electrodes connected. */
public enum EElectrodeType {
    Undefined, Adult, Pediatric, Paddles
}

/*
 * Lists the interfaces through which an order can arrive.
 */
package ch.schiller.ecg.pdms.model;

/** The interface through which a work item (order) came from the practice or hospital system. */
public enum ECommInterface {
    UNDEFINED, GDT, SEMA2, SEMAXML, HL7, MANUAL
}

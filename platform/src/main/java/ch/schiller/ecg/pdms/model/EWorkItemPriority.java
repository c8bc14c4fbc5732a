/*
 * Ranks work items, from UNDEFINED up to URGENT in declaration order.
 */
package ch.schiller.ecg.pdms.model;

/** The priority of a work item. */
public enum EWorkItemPriority {
    UNDEFINED, LOW, NORMAL, HIGH, URGENT
}

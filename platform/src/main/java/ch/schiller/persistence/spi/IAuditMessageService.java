/*
 * Hands each audit message to whatever keeps the audit trail.
 */
package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.AuditMessage;

/** Keeps the audit trail. */
public interface IAuditMessageService {

    void storeAuditMessage(AuditMessage message);
}

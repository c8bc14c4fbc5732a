package ch.schiller.persistence.spi;

import ch.schiller.ecg.pdms.model.AuditMessage;

import java.util.List;

/** Keeps the audit trail. */
public interface IAuditMessageService {

    void storeAuditMessage(AuditMessage message);

    /** The messages kept, oldest first. */
    List<AuditMessage> getAuditMessages();
}

/*
 * Builds audit messages for recordings through one shared method that gathers the user, station
 * and patient at the time of the call. The three public methods differ only in the action and the
 * fixed text.
 */
package ch.schiller.ecg.pdms.model;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.IDeviceInfo;
import ch.schiller.ecg.pdms.model.AuditMessage.EAuditAction;
import ch.schiller.security.simple.ISecuritySubject;

import java.time.ZonedDateTime;

/**
 * Makes the audit messages for what is done with recordings. The user is the signed-in subject and the station the
 * device info, both looked up when a message is made (either may be missing).
 */
public class AuditMessageFactory {

    public AuditMessage createStoreRecordingAuditMessage(Recording recording) {
        return create(EAuditAction.RecordingStored, recording, "Recording stored");
    }

    public AuditMessage createDeleteRecordingAuditMessage(Recording recording) {
        return create(EAuditAction.RecordingDeleted, recording, "Recording deleted");
    }

    public AuditMessage createPdfExportMessage(Recording recording) {
        return create(EAuditAction.PdfExported, recording, "PDF report exported");
    }

    private AuditMessage create(EAuditAction action, Recording recording, String text) {
        // Looked up on every call, so the current subject is used; with no subject registered, the
        // user is null.
        String user = ServiceLookup.lookupOptional(ISecuritySubject.class).map(ISecuritySubject::getPrincipal).orElse(null);
        String deviceId = ServiceLookup.lookupOptional(IDeviceInfo.class).map(IDeviceInfo::getDeviceId).orElse(null);
        // A null visit or patient gives a null patient id instead of failing.
        String patientId = recording.getVisit() == null || recording.getVisit().getPatient() == null ? null
                : recording.getVisit().getPatient().getPatientId();
        // Adds the recording type and start time to the fixed text, as in "Recording stored
        // (<type>, <start time>)".
        String description = text + " (" + recording.getRecordingType() + ", " + recording.getStartTime() + ")";
        // Stamped with the current time in the system default zone when the message is made.
        return new AuditMessage(ZonedDateTime.now(), action, user, deviceId, recording.getId(), patientId, description);
    }
}

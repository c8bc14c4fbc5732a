/*
 * Holds one immutable audit entry and renders it as a single tab-separated line of seven fields.
 */
package ch.schiller.ecg.pdms.model;

import java.io.Serializable;
import java.time.ZonedDateTime;

/** One entry of the audit trail: who did what to which recording, when and on which station. */
public class AuditMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    /** What was done. */
    public enum EAuditAction {
        RecordingStored, RecordingDeleted, PdfExported
    }

    private final ZonedDateTime time;
    private final EAuditAction action;
    private final String user;
    private final String deviceId;
    private final String recordingId;
    private final String patientId;
    private final String text;

    public AuditMessage(ZonedDateTime time, EAuditAction action, String user, String deviceId, String recordingId,
            String patientId, String text) {
        this.time = time;
        this.action = action;
        this.user = user;
        this.deviceId = deviceId;
        this.recordingId = recordingId;
        this.patientId = patientId;
        this.text = text;
    }

    /** One line: time, action, user, station, recording, patient and text, separated by tabs. */
    @Override
    public String toString() {
        // The time and action print through their own toString; null text fields print as empty,
        // so every line has seven fields and six tabs.
        return time + "\t" + action + "\t" + nz(user) + "\t" + nz(deviceId) + "\t" + nz(recordingId) + "\t"
                + nz(patientId) + "\t" + nz(text);
    }

    private static String nz(String s) {
        // Tabs and newlines become spaces, so a value cannot add a field or start a new line.
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ');
    }
}

/*
 * Builds outgoing GDT messages from the PDMS model: one method fills a 6310 message from a
 * recording and the patient of its visit, the other fills a 6302 message from a patient and a
 * recording type. Each sets the message id string and the receiver and sender ids through setters
 * after construction, then copies the patient fields, and wraps any exception thrown while filling
 * the message in a GDTException.
 */
package ch.schiller.recording.gdt.message;

import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Interpretation;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.recording.gdt.exception.GDTException;
import ch.schiller.recording.gdt.model.EGDTRecordingType;

/**
 * Factory for creating gdt messages.
 */
public final class GDTMessageFactoryImpl {

    public GDTMessageFactoryImpl() {
    }

    /**
     * Rejects a null recording up front; the patient is reached through the recording's visit, and
     * that lookup runs before the try block, so an exception there is not wrapped in GDTException.
     */
    public GDT6310 createMessageType6310(final Recording recording, final String receiverID, final String senderID) {
        if (recording == null) {
            throw new GDTException("Unable to create message due to missing recording object");
        }

        Patient patient = recording.getVisit().getPatient();

        GDT6310 gdt6310Message = new GDT6310();

        try {
            gdt6310Message.setMessageId("6310");
            gdt6310Message.setReceiverId(receiverID);
            gdt6310Message.setSenderId(senderID);

            gdt6310Message.setPatientId(patient.getPatientId());
            gdt6310Message.setLastname(patient.getLastname());
            gdt6310Message.setFirstname(patient.getFirstname());
            gdt6310Message.setGender(patient.getGender());
            gdt6310Message.setBirthdate(patient.getBirthdate());
            // Measurements stored with the recording win over the patient's own: with a recording
            // weight of null and a patient weight of 70, the message gets 70; height follows the
            // same rule.
            gdt6310Message.setWeight(recording.getWeight() != null
                    ? recording.getWeight() : patient.getWeight());
            gdt6310Message.setHeight(recording.getHeight() != null
                    ? recording.getHeight() : patient.getHeight());

            gdt6310Message.setDeviceId(recording.getDeviceId());
            gdt6310Message.setStorageDateTime(recording.getStartTime());
            gdt6310Message.setRecordingType(recording.getRecordingType());

            Interpretation latestInterpretation = recording.getLatestInterpretation();
            // Only a present interpretation is set, so a recording without one leaves the
            // message's own default untouched.
            if (latestInterpretation != null) {
                gdt6310Message.setInterpretation(latestInterpretation);
            }

            gdt6310Message.setComment(recording.getComment());

        } catch (Exception ex) {
            throw new GDTException("Unable to export GDT6310 Message due to an exception!", ex);
        }

        return gdt6310Message;
    }

    /**
     * Unlike 6310 there is no recording, so weight and height come only from the patient; the
     * recording type is mapped inside the try, so a failure there also surfaces as GDTException.
     */
    public GDT6302 createMessageType6302(final ERecordingType recordingType,
            final Patient patient, final String receiverID, final String senderID) {
        if (patient == null) {
            throw new GDTException("Unable to create message due to missing patient.");
        }

        try {
            GDT6302 gdt6302Message = new GDT6302(
                    EGDTRecordingType.fromRecordingType(recordingType), null);
            gdt6302Message.setMessageId("6302");
            gdt6302Message.setReceiverId(receiverID);
            gdt6302Message.setSenderId(senderID);

            gdt6302Message.setPatientId(patient.getPatientId());
            gdt6302Message.setLastname(patient.getLastname());
            gdt6302Message.setFirstname(patient.getFirstname());
            gdt6302Message.setGender(patient.getGender());
            gdt6302Message.setBirthdate(patient.getBirthdate());
            gdt6302Message.setWeight(patient.getWeight());
            gdt6302Message.setHeight(patient.getHeight());

            return gdt6302Message;
        } catch (Exception ex) {
            throw new GDTException("Unable to export GDT6302 Message due to an exception!", ex);
        }
    }
}

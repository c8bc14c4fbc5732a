/*
 * Tests two things: how a resting ECG recording is created from a rhythm recording, and how the
 * rhythm event model filters and saves events. The creator test registers a security subject in
 * the global ServiceLookup for its run and removes it in finally. The author of the new
 * interpretation therefore comes from that subject, and later tests never see it. The event test
 * fills the model from data and writes it back. It checks that an unedited model adds no revision
 * and that the recorded event list object is kept.
 */
package ch.schiller.recording.rhythmecg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.event.StringEvent;
import ch.schiller.ecg.fileformat.spi.model.RestingRhythmEcgData;
import ch.schiller.ecg.pdms.model.ERecordingState;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Medication;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.security.simple.ISecuritySubject;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The rules 007 rests on: the resting ECG taken from a rhythm, and the events shown and kept. */
class RhythmEcgRulesTest {

    @Test
    void theRestingEcgIsEditedWithoutOrderReferencesAndWithCopiedMedications() {
        // The subject's four answers are all different, so the assertion on the author can tell
        // which one is used: it expects the principal, not the display name.
        ISecuritySubject subject = new ISecuritySubject() {
            public String getPrincipal() { return "tech"; }
            public String getName() { return "Tech"; }
            public String getInstitute() { return "Inst"; }
            public String getDepartment() { return "Dept"; }
        };
        ServiceLookup.add(subject);
        try {
            Patient patient = new Patient();
            Visit visit = new Visit();
            patient.addVisit(visit);
            Recording rhythm = new Recording();
            rhythm.setRecordingType(ERecordingType.RestingRhythm);
            rhythm.setStartTime(ZonedDateTime.parse("2026-03-02T10:00:00Z"));
            rhythm.setJobId(7L);
            rhythm.setOrderId("O-1");
            rhythm.setStudyId("S-1");
            Medication medication = new Medication("aspirin");
            rhythm.addMedication(medication);
            visit.addRecording(rhythm);

            Recording resting = new RestingEcgCreator(rhythm, 30_000, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                    .getRestingEcgRecording();
            assertEquals(ERecordingState.Edited, resting.getRecordingState());
            // The job, order and study references of the rhythm are not carried over to the
            // resting recording.
            assertTrue(resting.getJobId() == null && resting.getOrderId() == null && resting.getStudyId() == null);
            assertEquals("aspirin", resting.getMedications().get(0).getMedicine());
            // The medication is copied rather than shared: same medicine text, different id.
            assertNotEquals(medication.getId(), resting.getMedications().get(0).getId());
            assertEquals("tech", resting.getInterpretations().get(0).getDescribedBy().getName());
        } finally {
            // Removing the subject in finally restores the global lookup even when an assertion
            // fails.
            ServiceLookup.remove(subject);
        }
    }

    @Test
    void unknownEventsStayHiddenAndNoEditKeepsNoRevision() {
        RhythmEcgEventModel events = new RhythmEcgEventModel();
        // The default filter hides UNKNOWN events but lets MANUAL ones through.
        assertFalse(events.eventFilterProperty().get().test(new StringEvent(EEventType.UNKNOWN, 0, "x")));
        assertTrue(events.eventFilterProperty().get().test(new StringEvent(EEventType.MANUAL, 0, "x")));

        RestingRhythmEcgData data = new RestingRhythmEcgData();
        events.fillModelWithEventData(data);
        // Filling and writing back without any edit must leave the reinterpret map empty.
        events.fillEventDataWithModel(data);
        assertTrue(data.getReinterpretMap().isEmpty(), "nothing edited, nothing kept");

        MutableEventList recorded = new MutableEventList();
        data.setEventList(recorded);
        // One earlier revision keyed by a time, wrapped in a TreeMap because Map.of gives an
        // immutable map.
        data.setReinterpretMap(new TreeMap<>(Map.of(ZonedDateTime.now(), new RestingRhythmEcgData.RhythmRemeasure(new MutableEventList()))));
        events.fillModelWithEventData(data);
        // After a revision has been loaded, writing back must still return the very recorded list
        // object as the event list, not a copy.
        assertSame(recorded, events.fillEventDataWithModel(data).getEventList(), "the recorded events stay");
    }
}

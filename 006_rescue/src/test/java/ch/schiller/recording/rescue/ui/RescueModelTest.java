/*
 * Checks the rescue review model against the fixed recording from RescueTestData. Loading fills
 * the model, and setting the four rate and depth thresholds switches on the compression
 * statistics. Edited events change the counts and are written back. Every test that needs
 * statistics goes through the helper loaded, and the model is built and read inside fx. Saved data
 * keeps the recorded event list and adds the edited list as one reinterpretation entry, so a
 * reload shows the edit while the recorded events survive.
 */
package ch.schiller.recording.rescue.ui;

import static ch.schiller.recording.rescue.RescueTestData.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.recording.rescue.RescueTestData;
import ch.schiller.recording.rescue.SupportedRescueEvents;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The review model of a rescue recording: its statistics follow the thresholds and the edited events. */
class RescueModelTest {

    /**
     * Fills a fresh model, then sets the rate thresholds to 90 and 120 and the depth thresholds to
     * 40 and 60; every expected duration and count in this class assumes these four values.
     */
    private static RescueModel loaded(RescueData data) {
        RescueModel model = new RescueModel();
        model.fillModelWithRescueData(data);
        model.lowerCcRateThresholdProperty().set(90);
        model.higherCcRateThresholdProperty().set(120);
        model.lowerDepthThresholdProperty().set(40);
        model.higherDepthThresholdProperty().set(60);
        return model;
    }

    @Test
    void statisticsAreBuiltFromTheEventsOnceAllFourThresholdsAreSet() throws Exception {
        RescueModel model = fx(() -> {
            RescueModel m = new RescueModel();
            m.fillModelWithRescueData(RescueTestData.rescueData());
            // Right after filling, with no threshold set, the cycle list is still empty; the three
            // cycles checked below appear only in the model returned by loaded.
            assertTrue(m.ccInterventionProperty().get().getCCCycles().isEmpty());
            return loaded(RescueTestData.rescueData());
        });
        assertEquals(3, model.ccInterventionProperty().get().getCCCycles().size());
        // The 160 s of compressions split into 70 adequate, 60 inaccurate and 30 bad seconds (70 +
        // 60 + 30 = 160), and the whole resuscitation lasts 175 s.
        assertEquals(List.of(160, 15, 70, 60, 30, 8, 6, 175), seconds(model.compressionDurationProperty().get(),
                model.noCompressionDurationProperty().get(), model.adequateCompressionDurationProperty().get(),
                model.inaccurateCompressionDurationProperty().get(), model.badCompressionDurationProperty().get(),
                model.analysisDurationProperty().get(), model.electrodeDisconnectedDurationProperty().get(),
                model.resuscitationDurationProperty().get()));
        // The compression factor is compressed time over resuscitation time: 160 / 175, about
        // 0.914.
        assertEquals(160 / 175.0, model.compressionFactorProperty().get(), 1e-9);
        assertEquals(List.of(1, 1, 1, 114, 50), List.of(model.shockAdvisedCountProperty().get(),
                model.shockDeliveredCountProperty().get(), model.interruptedAnalysisCountProperty().get(),
                model.compressionRateProperty().get(), model.compressionDepthProperty().get()));
        // The device start lies one second after the recording start.
        assertEquals(RescueTestData.START.plusSeconds(1), model.aedStartTimeProperty().get());
        // containsAll only requires the default event types to be selected; further selected types
        // would not fail this check.
        assertTrue(model.getSelectedEventTypes().containsAll(SupportedRescueEvents.DEFAULT_EVENTS));
        // the EtCO2 trend is derived from the CO2 samples and the air pressure
        assertEquals(2, model.getTrendDataLists().size());
        assertTrue(model.getTrendDataLists().get(1).getMetaData().containsSignal(ENumericSignal.EtCO2));
    }

    private static List<Integer> seconds(Duration... durations) {
        return List.of(durations).stream().map(d -> (int) d.toSeconds()).toList();
    }

    @Test
    void aWiderRateRangeTurnsTooFastCompressionsAdequate() throws Exception {
        List<Integer> durations = fx(() -> {
            RescueModel model = loaded(RescueTestData.rescueData());
            Duration adequate = model.adequateCompressionDurationProperty().get();
            Duration inaccurate = model.inaccurateCompressionDurationProperty().get();
            // Raising the upper rate limit from 120 to 140 moves the 30 s of compressions between
            // those rates from inaccurate to adequate: 70 + 30 = 100 and 60 - 30 = 30.
            model.higherCcRateThresholdProperty().set(140);
            return seconds(adequate, inaccurate, model.adequateCompressionDurationProperty().get(),
                    model.inaccurateCompressionDurationProperty().get());
        });
        assertEquals(List.of(70, 60, 100, 30), durations);
    }

    @Test
    void editedEventsAreSavedAsAReinterpretationBesideTheRecordedOnes() throws Exception {
        RescueData data = RescueTestData.rescueData();
        RescueData saved = fx(() -> {
            RescueModel model = loaded(data);
            // Edits go through a mutable clone of the latest list, which is then set back as an
            // immutable copy; only after that set do the shock count drop to 0 and the model
            // become dirty.
            IMutableEventList edited = model.latestEventListProperty().get().cloneMutable();
            edited.remove(edited.getSingleEvent(EEventType.SHOCK));
            model.latestEventListProperty().set(edited.cloneImmutable());
            assertEquals(0, model.shockDeliveredCountProperty().get());
            assertTrue(model.dirtyBinding().get());
            return model.fillRescueDataWithModel(data);
        });
        // The save adds exactly one reinterpretation; the recorded list still holds its one shock
        // and only the latest list lacks it.
        assertEquals(1, saved.getReinterpretationMap().size());
        assertEquals(1, saved.getEventList().getEvents(EEventType.SHOCK).size());
        assertEquals(List.of(), saved.getLatestEventList().getEvents(EEventType.SHOCK));
        // Reloading the saved data shows the edit and starts clean, and saving that reloaded model
        // again still leaves the recorded shock in place.
        RescueModel reloaded = fx(() -> loaded(saved));
        assertEquals(0, reloaded.shockDeliveredCountProperty().get());
        assertEquals(false, fx(() -> reloaded.dirtyBinding().get()));
        RescueData resaved = fx(() -> reloaded.fillRescueDataWithModel(saved));
        assertEquals(1, resaved.getEventList().getEvents(EEventType.SHOCK).size(), "the recorded events stay");
    }

    @Test
    void theSavePathWritesAFileThatOpensWithTheSameStatistics() throws Exception {
        // Writes a rescue file into a new temporary folder and opens it with strong validation, so
        // the statistics are checked on what the loader reads back and not on the in-memory test
        // data.
        RescueData opened = new SemaFileLoader(EValidationStrength.Strong).loadFile(
                RescueTestData.writeFile(Files.createTempDirectory("rescue")), RescueData.class);
        RescueModel model = fx(() -> loaded(opened));
        assertEquals(List.of(160, 70, 60, 30), seconds(model.compressionDurationProperty().get(),
                model.adequateCompressionDurationProperty().get(), model.inaccurateCompressionDurationProperty().get(),
                model.badCompressionDurationProperty().get()));
        assertEquals(List.of("R-1", RescueTestData.START), List.of(model.patientIdProperty().get(),
                model.recordingStartTimeProperty().get()));
        assertEquals(3, opened.getSampleLists().size());
    }

    @Test
    void onlyRescueRecordingsAreLoaded() throws Exception {
        RescueData data = RescueTestData.rescueData();
        data.getRecording().setRecordingType(ERecordingType.RestingECG);
        // Changing only the recording type of otherwise valid rescue data is enough for
        // fillModelWithRecordingData to throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RescueModel().fillModelWithRecordingData(data.getRecording()));
    }
}

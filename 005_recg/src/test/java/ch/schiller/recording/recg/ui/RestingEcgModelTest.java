/*
 * Checks when RestingEcgModel queues reinterpretation reasons and how it loads from and saves to
 * RestingEcgData. Reasons are queued only for resting ECG recordings, once each, in the order
 * their inputs first change. With XYZ_Frank_Bipolar leads, only the algorithm and its CCAA inputs
 * count. Loading through fillModelWithRestingEcgData queues nothing and leaves the model clean.
 * Saving through fillRestingEcgDataWithModel keeps the stored measurements and records the edits
 * separately.
 */
package ch.schiller.recording.recg.ui;

import static ch.schiller.recording.recg.ui.EReinterpretationReason.Age;
import static ch.schiller.recording.recg.ui.EReinterpretationReason.CCAABypass;
import static ch.schiller.recording.recg.ui.EReinterpretationReason.CCAAChestPainTime;
import static ch.schiller.recording.recg.ui.EReinterpretationReason.Gender;
import static ch.schiller.recording.recg.ui.EReinterpretationReason.InterpretationAlgorhythm;
import static ch.schiller.recording.recg.ui.EReinterpretationReason.Measurements;
import static ch.schiller.recording.recg.TestEcg.measurements;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ECalculatedSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EResolution;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.measurement.Measurement;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.EInterpretationAlgorithm;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.recording.recg.TestEcg;

import java.io.IOException;
import java.time.Duration;
import java.time.Period;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The model's reinterpretation reasons, and how it loads and saves a resting ECG. */
class RestingEcgModelTest {

    /**
     * A new model per test method, so reasons queued by one test never reach another.
     */
    private final RestingEcgModel model = new RestingEcgModel();

    @BeforeAll
    static void services() throws IOException {
        TestEcg.services();
    }

    @Test
    void withAFullLeadSetEachChangedInputQueuesItsReasonOnce() {
        model.leadconfigProperty().set(ELeadConfiguration.Standard12);
        model.genderProperty().set(EGender.Female);
        // The recording type is not yet RestingECG, so this gender change queues nothing.
        assertTrue(model.getReinterpretationReasons().isEmpty(), "only resting ECGs");
        model.recordingTypeProperty().set(ERecordingType.RestingECG);
        model.genderProperty().set(EGender.Male);
        // Two gender changes still give a single Gender reason.
        model.genderProperty().set(EGender.Female);
        model.ageProperty().set(Period.ofYears(50));
        model.measurementsProperty().set(measurements(new Measurement(ECalculatedSignal.QRS, EResolution.MILLI, 90)));
        // The list keeps the order in which the inputs first changed.
        assertEquals(List.of(Gender, Age, Measurements), model.getReinterpretationReasons());
        assertTrue(model.isReinterpretationRecommended().get());
    }

    @Test
    void withoutAFullLeadSetOnlyTheAlgorithmAndItsCcaaInputsCount() {
        model.recordingTypeProperty().set(ERecordingType.RestingECG);
        model.leadconfigProperty().set(ELeadConfiguration.XYZ_Frank_Bipolar);
        model.ccaaBypassProperty().set(true);
        model.genderProperty().set(EGender.Female);
        // With bipolar XYZ leads these changes queue nothing, so no reinterpretation is
        // recommended yet.
        model.measurementsProperty().set(measurements(new Measurement(ECalculatedSignal.QRS, EResolution.MILLI, 90)));
        assertFalse(model.isReinterpretationRecommended().get());
        model.interpretationAlgorithmProperty().set(EInterpretationAlgorithm.Athlete);
        // Two algorithm changes give a single InterpretationAlgorhythm reason.
        model.interpretationAlgorithmProperty().set(EInterpretationAlgorithm.CCAA);
        assertEquals(EInterpretationAlgorithm.CCAA, model.interpretationAlgorithmProperty().get(), "not Normal");
        // Choosing CCAA enables the CCAA inputs; the bypass change made earlier, before CCAA,
        // queued no reason.
        assertTrue(model.ccaaEnabledProperty().get());
        model.ccaaBypassProperty().set(false);
        model.ccaaChestPainTimeProperty().set(Duration.ofMinutes(90));
        assertEquals(List.of(InterpretationAlgorhythm, CCAABypass, CCAAChestPainTime), model.getReinterpretationReasons());
        // The chest pain time is written into the measurements in seconds, 90 min = 5400 s, and a
        // bypass of false is stored as 0.
        assertEquals(5400, model.measurementsProperty().get().get(ECalculatedSignal.CCAA_CHESTPAIN_INTV).getValue());
        assertEquals(0, model.measurementsProperty().get().get(ECalculatedSignal.CCAA_PMI_CAB_STENTING).getValue());
    }

    static RestingEcgData stored(IImmutableMeasurementSet measurements) {
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        Visit visit = new Visit();
        visit.addRecording(recording);
        // Links the recording to a visit and that visit to a patient before the data is built
        // around the recording.
        new Patient().addVisit(visit);
        RestingEcgData data = new RestingEcgData();
        data.setRecording(recording);
        data.setLeadConfig(ELeadConfiguration.Standard12);
        data.setRhythmSampleList(TestEcg.rhythm(10, 60));
        // 1.2 s at 500 Hz, the 600-sample length of the averages the measure worker produces.
        data.setAverageSampleList(TestEcg.rhythm(1.2, 60));
        data.setMeasurementMap(measurements);
        return data;
    }

    @Test
    void loadingQueuesNoReasonAndSavingKeepsTheOriginalsBesideTheEdit() {
        IImmutableMeasurementSet original = measurements(new Measurement(ENumericSignal.NIBP_SYS, EResolution.NONE, 130));
        RestingEcgData data = stored(original);
        model.fillModelWithRestingEcgData(data);
        // Loading is not an edit, so no reason is queued and the dirty flag stays false.
        assertTrue(model.getReinterpretationReasons().isEmpty());
        assertFalse(model.dirtyBinding().get());
        // The systolic pressure property is filled from the stored NIBP_SYS value.
        assertEquals(130, model.systolicBpProperty().get());

        model.systolicBpProperty().set(140);
        assertTrue(model.getReinterpretationReasons().contains(Measurements));
        assertTrue(model.dirtyBinding().get());
        model.fillRestingEcgDataWithModel(data);
        // The stored set is the same object as before, so the edit does not overwrite the original
        // measurements.
        assertSame(original, data.getMeasurementMap());
        assertEquals(1, data.getReinterpretationMap().size());
        // The single reinterpretation entry and the latest measurement set carry the edited value
        // of 140.
        assertEquals(140, data.getLatestMeasurementSet().get(ENumericSignal.NIBP_SYS).getValue());
    }
}

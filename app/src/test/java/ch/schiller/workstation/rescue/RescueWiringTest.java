package ch.schiller.workstation.rescue;

import static ch.schiller.workstation.Station.answer;
import static ch.schiller.workstation.Station.await;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.ISignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.event.Event;
import ch.schiller.ecg.data.event.IMutableEventList;
import ch.schiller.ecg.data.event.MutableEventList;
import ch.schiller.ecg.data.sample.IImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.fileformat.sema.SemaFileLoader;
import ch.schiller.ecg.fileformat.sema.SemaFileWriter;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.RescueData;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.rescue.AnalysisResultEvent;
import ch.schiller.ecg.pdms.model.event.rescue.CCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.EndCCEvent;
import ch.schiller.ecg.pdms.model.event.rescue.MarkerEvent;
import ch.schiller.ecg.pdms.model.event.rescue.OperatingModeEvent;
import ch.schiller.ecg.pdms.model.event.rescue.ShockEvent;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EAnalysisResult;
import ch.schiller.ecg.pdms.model.event.rescue.enums.ECCRecoil;
import ch.schiller.ecg.pdms.model.event.rescue.enums.EOperatingModeState;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.persistence.spi.IRecordingService;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.rescue.ui.RescueModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TableView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rescue jobs (C1, C2) through 006's classes as the start joins them, on a recording file found in the store. */
class RescueWiringTest {

    private static final int RATE = 250;
    private static final int SECONDS = 60;

    private Path data;
    private Navigator navigator;
    private RescueWiring wiring;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    /** A station whose data folder holds a rescue recording file written through the module's save path. */
    @BeforeEach
    void station() throws Exception {
        data = Station.folder("rescue-station");
        RescueData rescue = rescueData();
        fx(() -> {
            RescueModel model = new RescueModel();
            model.fillModelWithRescueData(rescue);
            return model.fillRescueDataWithModel(rescue);
        });
        new SemaFileWriter().storeFile(Files.createDirectories(data.resolve("recordings")).resolve("rescue.sema3"), rescue);
        Station.register(data, Station.TESTER);
        RecordingWiring recordings = RecordingWiring.register();
        RescueWiring.register();
        navigator = fx(Navigator::new);
        new Scene(navigator, 1200, 800);
        List<ActivityAction> home = new ArrayList<>();
        wiring = fx(() -> {
            home.addAll(recordings.join(navigator));
            return RescueWiring.join(navigator, recordings);
        });
        // open it from the stored recordings, as a user does
        fx(() -> {
            home.stream().filter(a -> a.getKey().equals("Recordings")).findFirst().orElseThrow().handle(null);
            ((TableView<?>) lookup("#RecordingTable")).getSelectionModel().select(0);
            return null;
        });
        press("Open");
        await(() -> navigator.currentViewProperty().get() instanceof RescueReviewView);
    }

    @AfterEach
    void close() throws Exception {
        fx(() -> {
            navigator.home();
            return null;
        });
        Station.close();
    }

    @Test
    void c1TheReviewShowsTheCprStatisticsByTheThresholdsAndEventsAndSavesTheirEdits() throws Exception {
        assertEquals("0:30  81.1 %", text("#StatsCompression"), "of the 37 s of resuscitation");
        assertEquals(List.of("0:20", "0:10", "0:00", "1", "1"), List.of(text("#StatsAdequate"), text("#StatsInaccurate"),
                text("#StatsBad"), text("#StatsShocksAdvised"), text("#StatsShocksDelivered")));
        assertEquals(3, (int) fx(() -> ((TableView<?>) lookup("#CycleTable")).getItems().size()));
        assertTrue(fx(() -> lookup("#ImpedanceStrip") != null && lookup("#Trend_0_200") != null));
        fx(() -> {
            ((Spinner<?>) lookup("#HigherRate")).getValueFactory().increment(15);
            return null;
        });
        assertEquals("0:30", text("#StatsAdequate"), "with 135 /min the fast compressions are adequate");
        assertTrue(Files.readString(data.resolve("settings/rescue.xml")).contains("<higherCcRate>135</higherCcRate>"));

        @SuppressWarnings("unchecked")
        TableView<Event> events = fx(() -> (TableView<Event>) lookup("#EventTable"));
        int listed = fx(() -> events.getItems().size());
        fx(() -> {
            events.getSelectionModel().select(events.getItems().stream().filter(e -> e.getEventType() == EEventType.RESUSCITATION_START)
                    .findFirst().orElseThrow());
            ((Button) lookup("#EventDeleteButton")).fire();
            return null;
        }, false);
        answer("EventDeleteDialog", pane -> { });
        assertEquals(listed - 2, (int) fx(() -> events.getItems().size()), "the end of the resuscitation goes with it");
        assertEquals("0:30  50.0 %", text("#StatsCompression"), "of the whole minute");
        press("Save");
        Recording stored = ServiceLookup.lookup(IRecordingService.class).getAllRecordings().get(0);
        RescueData reloaded = (RescueData) new RecordingLoader(EValidationStrength.Weak, EnumSet.of(ERecordingType.Rescue),
                stored).load();
        assertEquals(1, reloaded.getEventList().getEvents(EEventType.RESUSCITATION_START).size(), "the recorded events stay");
        assertEquals(List.of(), reloaded.getLatestEventList().getEvents(EEventType.RESUSCITATION_START));
        assertFalse(fx(() -> wiring.model.dirtyBinding().get()));
    }

    @Test
    void c1TheStoredRecordingOpenedFromDiskKeepsItsFileWhenSaved() throws Exception {
        Path file = data.resolve("recordings/rescue.sema3");
        RescueData fromDisk = new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class);
        fx(() -> {
            wiring.review(fromDisk);
            wiring.model.lowerDepthThresholdProperty().set(53);
            IMutableEventList edited = wiring.model.latestEventListProperty().get().cloneMutable();
            edited.remove(edited.getSingleEvent(EEventType.MANUAL));
            wiring.model.latestEventListProperty().set(edited.cloneImmutable());
            return null;
        });
        assertEquals("0:30", text("#StatsBad"), "52 mm is too shallow now");
        press("Save");
        assertEquals(1, ServiceLookup.lookup(IRecordingService.class).getAllRecordings().size());
        assertEquals(List.of(file), Files.list(data.resolve("recordings")).toList());
        assertEquals(List.of(), new SemaFileLoader(EValidationStrength.Weak).loadFile(file, RescueData.class)
                .getLatestEventList().getEvents(EEventType.MANUAL));
    }

    @Test
    void c2EachReportFormatPrintsTheRescueRecording() throws Exception {
        assertEquals(17, ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> f.supportsRecordingType(ERecordingType.Rescue)).count());
        RescueData stored = wiring.getData();
        for (IReportFormat format : RescueWiring.reportFormats()) {
            ReportConfig config = new ReportConfig(new GenericReportConfig());
            config.setReportFormatKey(format.getKey());
            Path pdf = data.resolve(format.getKey() + ".pdf");
            assertTrue(new PdfGenerator().create(pdf, stored.getRecording(), wiring.reportModel(stored, EApplicableFilter.OFF),
                    config), format.getKey());
            try (PDDocument document = PDDocument.load(pdf.toFile())) {
                assertEquals(format.getDisplayName(java.util.Locale.getDefault()), document.getDocumentInformation().getTitle());
            }
        }
        // the PDF of the review prints the model as shown, here the CPR page
        assertTrue(new PdfGenerator().create(data.resolve("review.pdf"), stored.getRecording(),
                fx(() -> wiring.converter.convert(wiring.model)), configOf("RESCUE_CPR_1PAGE")));
    }

    private static ReportConfig configOf(String key) {
        ReportConfig config = new ReportConfig(new GenericReportConfig());
        config.setReportFormatKey(key);
        return config;
    }

    /**
     * One minute: AED analysis with shock advice, a shock, 37 s of resuscitation with 30 s of compressions (10 s of them
     * too fast), a manual event.
     */
    private static RescueData rescueData() {
        Patient patient = new Patient();
        patient.setPatientId("R-2");
        patient.setLastname("Rescue");
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.Rescue);
        recording.setStartTime(ZonedDateTime.of(2026, 3, 2, 9, 0, 0, 0, ZoneId.systemDefault()));
        visit.addRecording(recording);
        RescueData rescue = new RescueData();
        rescue.setRecording(recording);
        rescue.setLeadConfig(ELeadConfiguration.Defi);
        MutableEventList events = new MutableEventList();
        Stream.of(new MarkerEvent(EEventType.START_RECORD, 0), new OperatingModeEvent(1000, EOperatingModeState.AED),
                new MarkerEvent(EEventType.ANALYSIS_START, 5000), new AnalysisResultEvent(8000, EAnalysisResult.Fibrillation),
                new MarkerEvent(EEventType.ANALYSIS_END, 10_000), new ShockEvent(12_000, (short) 200, (short) 80),
                new MarkerEvent(EEventType.RESUSCITATION_START, 13_000), new MarkerEvent(EEventType.START_CC, 14_000), new MarkerEvent(EEventType.MANUAL, 30_000),
                new EndCCEvent(EEventType.END_CC, 44_000, (short) 110, (short) 0, (short) 52),
                new MarkerEvent(EEventType.ANALYSIS_START, 46_000), new MarkerEvent(EEventType.RESUSCITATION_END, 50_000),
                new MarkerEvent(EEventType.ANALYSIS_END, 52_000),
                new MarkerEvent(EEventType.END_RECORD, SECONDS * 1000)).forEach(events::add);
        for (int ms = 16_000; ms < 44_000; ms += 2000) {
            events.add(new CCEvent(ms, (short) (ms > 24_000 && ms <= 34_000 ? 130 : 110), (short) 52, ECCRecoil.Ok));
        }
        rescue.setEventList(events.cloneImmutable());
        int[][] ecg = SyntheticEcg.generate(RATE, SECONDS, 80);
        rescue.setSampleLists(List.of(
                waves(List.of(EECGSignal.ECG_I, EECGSignal.ECG_II, EECGSignal.ECG_III), Resolution.ONE_MICRO, ecg),
                waves(List.of(EECGSignal.ECG_DEFI), Resolution.ONE_MICRO, new int[][] {ecg[1]}),
                waves(List.of(EECGSignal.DEFI_DELTA_Z1), Resolution.ONE_MILLI, new int[][] {ecg[0]})));
        MutableSampleArray2D trends = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(
                SignalBandwidthFactory.UNDEFINED, EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1),
                List.of(ENumericSignal.HR, ENumericSignal.SPO2_1)), SECONDS);
        for (int s = 0; s < SECONDS; s++) {
            trends.setValue(s, 0, 80 + s % 7);
            trends.setValue(s, 1, 95 - s % 3);
        }
        rescue.setTrendDataLists(List.of(trends.cloneReadOnly()));
        return rescue;
    }

    private static IImmutableSampleList2D waves(List<ISignal> signals, Resolution resolution, int[][] values) {
        MutableSampleArray2D samples = MutableSampleArray2D.createFilledArray(new SignalMetaData2D(
                SignalBandwidthFactory.DIAGNOSTIC, EPowerlineFilter.OFF, resolution, SamplingFrequency.of(RATE), signals),
                RATE * SECONDS);
        for (int signal = 0; signal < signals.size(); signal++) {
            for (int n = 0; n < RATE * SECONDS; n++) {
                samples.setValue(n, signal, values[signal][n]);
            }
        }
        return samples.cloneReadOnly();
    }

    /** The node with the id in the current view, its skins created. */
    private Node lookup(String id) {
        navigator.applyCss();
        return navigator.lookup(id);
    }

    private String text(String id) throws Exception {
        return fx(() -> ((Label) lookup(id)).getText());
    }

    private void press(String key) throws Exception {
        fx(() -> {
            ActivityAction action = navigator.currentViewProperty().get().getActions().stream()
                    .filter(a -> key.equals(a.getKey())).findFirst().orElseThrow();
            assertFalse(action.isDisabled(), key + " is disabled");
            action.handle(null);
            return null;
        });
    }
}

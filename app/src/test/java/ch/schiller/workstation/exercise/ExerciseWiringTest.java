package ch.schiller.workstation.exercise;

import static ch.schiller.recording.exercise.ExerciseDataProvider.formatExerciseTime;
import static ch.schiller.workstation.Station.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
import ch.schiller.ecg.data.measurement.IImmutableMeasurementSet;
import ch.schiller.ecg.data.sample.EMarker;
import ch.schiller.ecg.data.sample.ImmutableSampleList2D;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.ELoadUnit;
import ch.schiller.ecg.dataprocessor.spi.device.LoadValue;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.fileformat.spi.model.ExerciseEcgData;
import ch.schiller.ecg.pdms.model.EExerciseStepType;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.TextBlockDocument;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ecg.pdms.model.filter.EApplicableFilter;
import ch.schiller.ergo.device.p10.P10Device;
import ch.schiller.ergo.device.trackmaster.TrackmasterDevice;
import ch.schiller.fx.components.wavewidget.tool.IntervalTool;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.exercise.ExerciseDataProvider;
import ch.schiller.recording.exercise.ExerciseEcgModel;
import ch.schiller.recording.exercise.acquire.EExercisePhase;
import ch.schiller.recording.exercise.acquire.ETargetHRCalculationFormula;
import ch.schiller.recording.exercise.acquire.ETargetLoadCalculationFormula;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.recording.exercise.acquire.protocols.setting.CustomExerciseProtocol;
import ch.schiller.recording.exercise.analyze.steptable.ExerciseStepTableRow;
import ch.schiller.recording.exercise.analyze.summarychart.BloodPressureChartItem;
import ch.schiller.recording.exercise.analyze.summarychart.ExerciseSummaryChart;
import ch.schiller.recording.exercise.calc.ExerciseGlobalMeasurementCalculator;
import ch.schiller.recording.exercise.gdt.GDTExerciseEcgMeasurements;
import ch.schiller.recording.exercise.interpretation.EFunctionalCapacity;
import ch.schiller.recording.exercise.interpretation.ETerminationReason;
import ch.schiller.recording.exercise.report.ExerciseEcgReportModelConverter;
import ch.schiller.recording.exercise.report.IExerciseEcgReportModel;
import ch.schiller.recording.exercise.sema2.Sema2ExerciseEcgMeasurements;
import ch.schiller.recording.exercise.ui.AverageGridPane;
import ch.schiller.recording.exercise.ui.ExerciseAveragesPane;
import ch.schiller.recording.exercise.ui.STTable;
import ch.schiller.recording.exercise.ui.StepRhythmMxNPane;
import ch.schiller.recording.gdt.IGDTMeasurementProvider;
import ch.schiller.recording.gdt.message.formatter.GDTMessageFormatter;
import ch.schiller.recording.sema2.ISema2MeasurementProvider;
import ch.schiller.recording.sema2.message.formatter.Sema2MessageFormatter;
import ch.schiller.reporting.IReportDataModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.DataFolder;
import ch.schiller.services.ObservablePrivileges;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.stubs.ecg.QrsDetector;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.stubs.license.RefusingLicenseService;
import ch.schiller.ui.interpretationeditor.InterpretationDocument;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholderProvider;
import ch.schiller.ui.interpretationeditor.textblock.PlaceholderTextBlock;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The exercise ECG through 002's classes as the start joins them, with the ergometer and NIBP stand-ins. The bike test
 * runs once, in the first test; the later tests work on a copy of it stored at their own station.
 */
class ExerciseWiringTest {

    private static final SignalMetaData2D WAVE_META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), ELeadConfiguration.Standard12.getSignals());
    /**
     * A single numeric heart-rate channel at 1 Hz, used to feed the rate the amplifier would
     * report.
     */
    private static final SignalMetaData2D HR_META = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
            EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1), List.of(ENumericSignal.HR));

    /** Keys of the report texts, which show when a bundle misses them. */
    private static final Pattern UNTRANSLATED = Pattern.compile("(General|Step)Measurements\\.|STTable\\.|DurationData\\."
            + "|SummaryChart\\.|SummaryBody\\.|StepSTValues\\.|CompactAverages\\.|EventList\\.|NoStepAverageHeader\\.");

    /** The bike test as stored, serialized. */
    private static byte[] bikeTest;

    private Path data;
    private LocalStore store;
    private RecordingWiring recordings;
    private Navigator navigator;
    private ExerciseWiring wiring;

    @BeforeAll
    static void startFx() {
        Station.startFx();
    }

    @BeforeEach
    void station() throws Exception {
        data = Station.folder("station");
        // Each device on the station gets the system user, observable privileges and a licence
        // service that refuses, as its services.
        store = Station.register(data, device -> Stream.of(new SystemUserSubject(device), new ObservablePrivileges(),
                new RefusingLicenseService()));
        recordings = RecordingWiring.register();
        ExerciseWiring.register();
        navigator = fx(Navigator::new);
        // The Scene gives the navigator a root for CSS and layout; no window is shown.
        new Scene(navigator, 1300, 850);
        wiring = new ExerciseWiring(navigator, recordings);
    }

    @AfterEach
    void close() {
        // DataDevices is a singleton, so the NIBP listener and the devices installed by prepare
        // are cleared here lest they reach the next test.
        DataDevices devices = DataDevices.getInstance();
        devices.removeVisualisationListener((ch.schiller.stubs.ergo.ErgoNibpDevice) devices.getNibpDevice());
        devices.setNibpDevice(null);
        devices.setBikeDevice(null);
        devices.setTreadmillDevice(null);
        Station.close();
    }

    @Test
    void bikeTestRunsThroughItsPhasesAndIsStored() throws Exception {
        bikeTest();
    }

    /** Runs a short bike test: pre-test, warm-up, one exercise step with a blood pressure, recovery; it is stored. */
    private ExerciseEcgData bikeTest() throws Exception {
        // prepare must succeed and install the P10 bike in DataDevices, which the load checks
        // below read.
        assertTrue(fx(() -> wiring.prepare(recording(), EExerciseType.Bicycle)));
        P10Device bike = assertInstanceOf(P10Device.class, DataDevices.getInstance().getBikeDevice());
        // A plain home view goes onto the navigator first, so the acquire view has a view beneath
        // it.
        ActivityView home = new ActivityView(navigator, ViewType.Home, null) {
            @Override
            protected Region onCreate() {
                return new Pane();
            }
        };
        ExerciseAcquireView view = fx(() -> new ExerciseAcquireView(navigator, wiring));
        fx(() -> {
            navigator.navigate(home);
            navigator.navigate(view);
            return null;
        });
        ExerciseEcgAcquireModel model = wiring.controller.getDataModel();

        // A first start is cancelled after 12 s of data; the dialog is confirmed with its fields
        // as they are, and the test waits until the controller no longer runs.
        act(view, "Acquire.Start");
        ecg(12);
        act(view, "Acquire.Cancel");
        Station.answer("CancelExerciseDialog", pane -> { });
        await(() -> !wiring.controller.runningProperty().get());
        assertTrue(store.getAllRecordings().isEmpty(), "a cancelled test stores nothing");
        // The second start gets 12 s of data, more than the 10 s window the rhythm and live
        // average are computed over.
        act(view, "Acquire.Start");
        ecg(12);
        await(() -> model.last10sRhythmProperty().get() != null);
        // The live averages pane must show the same average and reference average as the model.
        ExerciseAveragesPane averages = fx(() -> (ExerciseAveragesPane) lookup("#LiveAverages"));
        assertEquals(model.last10sAverageProperty().get(), fx(() -> averages.sampleDataProperty().get()));
        assertEquals(model.referenceAverageProperty().get(), fx(() -> averages.referenceSampleDataProperty().get()));
        act(view, "Acquire.Next");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.WARMUP);
        ecg(12);
        act(view, "Acquire.Work");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.WORK);
        // A wall-clock wait before the bike's load is read; the runner here follows the real
        // clock.
        Thread.sleep(1500);
        assertEquals(new LoadValue(25, ELoadUnit.WATT), bike.getLoad(), "the bike follows the first step's 25 W");
        fx(() -> {
            // A device blood pressure is taken on the FX thread during the exercise step; the test
            // waits until its event is in the model's event list.
            wiring.controller.measureDeviceNIBP();
            return null;
        });
        await(() -> !model.eventListProperty().get().getEvents(EEventType.DEVICE_NIBP).isEmpty());
        ecg(12);
        act(view, "Acquire.Recovery");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.RECOVERY);
        ecg(12);
        fx(() -> {
            // Set before End, since the interpretation text stored with the test begins with them.
            model.terminationReasonProperty().set(ETerminationReason.Fatigue);
            model.functionalCapacityProperty().set(EFunctionalCapacity.Normal);
            return null;
        });
        act(view, "Acquire.End");
        // Ending stores the test and opens the review; waiting for that view means the recording
        // is in the store.
        await(() -> navigator.currentViewProperty().get() instanceof ExerciseReviewView);

        // The station is fresh, so the first patient, visit and recording are the test just
        // stored.
        Recording stored = store.getAllPatients().get(0).getVisits().get(0).getRecordings().get(0);
        assertEquals(ERecordingType.ExerciseECG, stored.getRecordingType());
        ExerciseEcgData loaded = (ExerciseEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.ExerciseECG), stored).load();
        assertEquals(4, loaded.getStepMap().size(), "pre-test, warm-up, exercise and recovery");
        assertTrue(loaded.getRecording().getLatestInterpretation().getDocument().getPlainText()
                .startsWith("Reason for termination: Fatigue\nFunctional capacity: Normal\n"));
        NIBPEvent nibp = (NIBPEvent) loaded.getEventList().getEvents(EEventType.DEVICE_NIBP).get(0);
        // The blood pressure event carries the 120/min that ecg() feeds as heart rate.
        assertEquals(120, nibp.getHeartrate());
        assertTrue(nibp.getSystolic() > nibp.getDiastolic());
        assertTrue(Files.list(data.resolve("printouts")).count() >= 3, "a printout for each finished step");
        // A second wall-clock wait before the bike must read 0 W.
        Thread.sleep(600);
        assertEquals(new LoadValue(0, ELoadUnit.WATT), bike.getLoad(), "the bike is unloaded at the end");
        // Serialized so that each later test can read back its own copy, independent of this
        // object.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(loaded);
        }
        bikeTest = bytes.toByteArray();
        return loaded;
    }

    /** The bike test stored at this station, as the list of stored recordings loads it. */
    private ExerciseEcgData stored() throws Exception {
        // Runs the acquire test itself when no earlier test has stored it in this JVM.
        if (bikeTest == null) {
            return bikeTest();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bikeTest))) {
            // Stores the copy through the recording wiring and waits up to 20 s, then loads it
            // back from this station's store.
            recordings.store((ExerciseEcgData) in.readObject()).get(20, TimeUnit.SECONDS);
        }
        return (ExerciseEcgData) new RecordingLoader(EValidationStrength.Weak, EnumSet.of(ERecordingType.ExerciseECG),
                store.getAllRecordings().get(0)).load();
    }

    @Test
    void customProtocolIsEditedSavedAndOfferedForTheTest() throws Exception {
        ProtocolEditorView view = fx(() -> new ProtocolEditorView(navigator, wiring));
        fx(() -> {
            navigator.navigate(view);
            view.getList().getSelectionModel().select(view.getList().getItems().stream()
                    .filter(p -> p.getKey().equals("Bruce")).findFirst().orElseThrow());
            return null;
        });
        // Bruce is a built-in protocol, so the editor does not report it as custom.
        assertFalse(fx(() -> view.getEditor().customProtocolProperty().get()), "built-in protocols are read-only");
        fx(() -> {
            // copy(String) skips the name dialog; the first step is shortened to 1 min and save
            // writes the setting to the settings folder as XML.
            view.copy("Short Bruce");
            view.getEditor().getProtocol().getStepList().get(0).setDuration(Duration.ofMinutes(1));
            view.save();
            return null;
        });
        assertTrue(fx(() -> view.getEditor().customProtocolProperty().get()));
        assertTrue(Files.readString(DataFolder.settings().resolve(ExerciseWiring.PROTOCOLS + ".xml")).contains("Short Bruce"));

        // A new wiring reads the protocols again from the settings; finding Short Bruce among the
        // treadmill protocols shows the copy kept Bruce's type.
        ExerciseWiring later = new ExerciseWiring(navigator, null);
        IExerciseProtocol offered = later.protocols(EExerciseType.Treadmill).stream()
                .filter(p -> p.getProtocolName().equals("Short Bruce")).findFirst().orElseThrow();
        assertTrue(fx(() -> later.prepare(recording(), EExerciseType.Treadmill)));
        assertInstanceOf(TrackmasterDevice.class, DataDevices.getInstance().getTreadmillDevice());
        fx(() -> {
            later.controller.setProtocol(offered);
            return null;
        });
        // The runner's protocol puts the pre-test and warm-up at indexes 0 and 1, so the edited
        // first step is at index 2.
        assertEquals(Duration.ofMinutes(1), later.controller.protocolProperty().get().getStep(2).getDuration(),
                "pre-test, warm-up, then the shortened first step");

        // the step generator opens over the custom protocol, Generate waiting for valid fields
        fx(() -> {
            ((Button) lookup(".protocol-header .button")).fire();
            // The false lets fx return without waiting, since the fired button opens a dialog that
            // holds the call open; the test then polls for the dialog's pane.
            return null;
        }, false);
        await(() -> Station.pane("BikeProtocolGenerateDialog") != null);
        assertTrue(fx(() -> Station.pane("BikeProtocolGenerateDialog").lookup("#Generate").isDisabled()));
        fx(() -> {
            ((Button) Station.pane("BikeProtocolGenerateDialog").lookup("#Cancel")).fire();
            return null;
        });

        // the ramp of the shown custom protocol stays when a built-in one is selected
        CustomExerciseProtocol shortBruce = fx(() -> {
            // The editor still shows Short Bruce, so setting the ramp writes it into that
            // protocol; selecting the first, built-in item then sets the editor's flag from the
            // built-in one.
            view.getEditor().hasRampProperty().set(true);
            view.getList().getSelectionModel().select(0);
            return view.getEditor().exerciseProtocolSettingProperty().get().getProtocolByKey("Short Bruce").orElseThrow();
        });
        assertTrue(shortBruce.hasRamp());
    }

    @Test
    void reviewShowsTheScreensAndSavesAStepAndABloodPressureEdit() throws Exception {
        // The review view opens from home over the stored copy; show selects each tab by id and
        // returns the node inside it.
        ExerciseEcgData stored = stored();
        ExerciseReviewView view = fx(() -> {
            navigator.home();
            wiring.review(stored);
            return (ExerciseReviewView) navigator.currentViewProperty().get();
        });
        ExerciseEcgModel model = wiring.model;
        assertEquals(12, (int) fx(() -> ((GridPane) show("StTrends", "#StTrendGrid")).getChildren().size()));
        assertTrue(fx(() -> !((STTable) show("StTable", "#StTable")).getChildren().isEmpty()));
        assertTrue(fx(() -> show("Lactate", ".lactate-chart") != null));
        AverageGridPane averages = fx(() -> (AverageGridPane) show("Averages", "#AverageGrid"));
        // 8 children before and 10 after the compact toggle; the counts come from the panes' own
        // layouts.
        assertEquals(8, (int) fx(() -> averages.getChildren().size()), "a header and the averages of each step");
        fx(() -> {
            ((ToggleButton) lookup("#CompactAveragesTool")).fire();
            return null;
        });
        assertEquals(10, (int) fx(() -> averages.getChildren().size()), "compact: the five key moments");

        // the step table: the heart rate of the exercise step goes into the step and the results
        StepTable table = fx(() -> (StepTable) show("Steps", "#ExerciseStepTable"));
        // Index of the first row of type Work; the same index later finds the step in the saved
        // step map.
        int work = fx(() -> IntStream.range(0, table.getItems().size())
                .filter(i -> table.getItems().get(i).getStepType() == EExerciseStepType.Work).findFirst()
                .orElseThrow());
        fx(() -> {
            TableColumn<ExerciseStepTableRow, String> hr = table.getColumnForConfig("heartRate");
            // Calls the column's commit handler directly with "150", as a finished cell edit
            // would, without opening an editor.
            hr.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, work, hr),
                    TableColumn.editCommitEvent(), "150"));
            return null;
        });
        assertEquals("150", fx(() -> table.getItems().get(work).getHeartRate()));
        // The edited step rate becomes the test's maximum heart rate.
        assertEquals(150, fx(() -> model.measurementsProperty().get().get(ENumericSignal.EXER_HR_MAX).getValue()));

        // the summary chart: a blood pressure is edited while editing
        ExerciseSummaryChart chart = fx(() -> (ExerciseSummaryChart) show("Summary", "#SummaryChart"));
        // Blood pressures can be changed only while editing; clicking the last pressure on the
        // chart opens its dialog, so fx does not wait.
        press(view, "Review.Edit");
        fx(() -> {
            List<BloodPressureChartItem> pressures = nodes(chart, BloodPressureChartItem.class);
            Event.fireEvent(pressures.get(pressures.size() - 1), click(0, 0));
            return null;
        }, false);
        answer("BloodPressureDialog", "180", "90");
        IImmutableMeasurementSet results = fx(() -> model.measurementsProperty().get());
        assertEquals(180, results.get(ENumericSignal.EXER_BPSYS_MAX).getValue());
        // The product uses both edits: 150 × 180 = 27000.
        assertEquals(150 * 180, results.get(ENumericSignal.EXER_HRXBP_MAX).getValue(), "HR x BP follows both edits");

        // the step rhythm: the interval tool sets the heart rate of the shown step
        StepRhythmMxNPane rhythm = fx(() -> (StepRhythmMxNPane) show("StepRhythm", "#StepRhythm"));
        int intervalHr = fx(() -> {
            // Pointing the start time at the last step's key makes the rhythm pane show that step.
            model.startTimeProperty().set(model.stepMapProperty().get().lastKey());
            IntervalTool tool = nodes(rhythm, IntervalTool.class).get(0);
            // fire selects the tool; press at x 100, drag and release at x 200 then mark an
            // interval of 100 pixels.
            tool.fire();
            tool.handleMouse(rhythm.getWaveDataWidget(), mouse(MouseEvent.MOUSE_PRESSED, 100));
            tool.handleMouse(rhythm.getWaveDataWidget(), mouse(MouseEvent.MOUSE_DRAGGED, 200));
            tool.handleMouse(rhythm.getWaveDataWidget(), mouse(MouseEvent.MOUSE_RELEASED, 200));
            // 100 pixels last 100 / pps seconds, so the rate is 60 / (100 / pps) = 0.6 × pps; with
            // 200 pixels per second, 0.5 s gives 120/min.
            return (int) Math.round(0.6 * rhythm.getWaveDataWidget().getCurveGroup().getPixelPerSecond());
        });
        assertEquals(intervalHr, fx(() -> model.stepMapProperty().get().get(model.stepMapProperty().get().lastKey())
                .getMeasurementMap().get(ENumericSignal.HR).getValue()));

        press(view, "Review.Save");
        ExerciseEcgData saved = (ExerciseEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.ExerciseECG), store.getAllRecordings().get(0)).load();
        assertEquals(180, saved.getMeasurementMap().get(ENumericSignal.EXER_BPSYS_MAX).getValue());
        // The saved step map, read in its order, must have the table's Work row at the same index,
        // now with 150.
        assertEquals(150, saved.getStepMap().values().stream().skip(work).findFirst().orElseThrow()
                .getMeasurementMap().get(ENumericSignal.HR).getValue());
        // After saving, the model has no unsaved changes left.
        assertFalse(fx(() -> model.dirtyBinding().get()));
    }

    @Test
    void theResultsAreCalculatedAtTheHandOverFromTheStepsAndEvents() throws Exception {
        ExerciseEcgData stored = stored();
        Patient patient = stored.getRecording().getVisit().getPatient();
        // The expected results are recomputed from the stored steps, events and patient with the
        // WHO heart-rate formula and the SchillerType load formula, and eight results must match
        // what the stored test holds.
        IImmutableMeasurementSet expected = new ExerciseGlobalMeasurementCalculator(EExerciseType.Bicycle,
                stored.getStepMap(), stored.getLatestEventList(), null, patient.getHeight(), patient.getWeight(),
                patient.getBirthdate(), patient.getGender(), ETargetHRCalculationFormula.WHO,
                ETargetLoadCalculationFormula.SchillerType).createMeasurements();
        for (ENumericSignal signal : List.of(ENumericSignal.ERGO_LOAD_MAX, ENumericSignal.ERGO_METS_MAX_INT,
                ENumericSignal.ERGO_DURATION_EXER, ENumericSignal.ERGO_DURATION_RECORDING, ENumericSignal.EXER_HR_MAX,
                ENumericSignal.EXER_HR_PRESET, ENumericSignal.EXER_BPSYS_MAX, ENumericSignal.EXER_HRXBP_MAX)) {
            assertEquals(expected.get(signal).getValue(), stored.getMeasurementMap().get(signal).getValue(),
                    signal.name());
        }
        // The test's only exercise step ran at 25 W, 25 × 100 = 2500 in CENTI.
        assertEquals(2500, stored.getMeasurementMap().get(ENumericSignal.ERGO_LOAD_MAX).getValue(), "25 W in CENTI");
        // 220 − 50 = 170 for the patient of 50 made by recording().
        assertEquals(220 - 50, stored.getMeasurementMap().get(ENumericSignal.EXER_HR_PRESET).getValue());
    }

    @Test
    void eachReportFormatPrintsTheTestWithAManualEvent() throws Exception {
        ExerciseEcgData stored = stored();
        IReportDataModel report = fx(() -> {
            navigator.home();
            wiring.review(stored);
            // A manual event is added to the reviewed model before it is turned into the report
            // data every format prints.
            wiring.addEvent(70_000, "Chest pain");
            return new ExerciseEcgReportModelConverter().convert(wiring.model);
        });
        List<IReportFormat> formats = ServiceLookup.<IReportFormat>lookupAll(IReportFormat.class).stream()
                .filter(f -> f.supportsRecordingType(ERecordingType.ExerciseECG)).toList();
        // Every registered report format that supports exercise ECGs is printed, and there must be
        // exactly 32 of them.
        assertEquals(32, formats.size());
        for (IReportFormat format : formats) {
            print(format, report);
        }
        // The stored test's own report, with the 40 Hz low-pass filter, fills one page in the
        // first format.
        assertEquals(1, print(formats.get(0), ExerciseWiring.reportModel(stored, EApplicableFilter.LOWPASS_40HZ)),
                "the stored test's report, as the PDF export prints it");
    }

    /** Prints the report in the format; asserts that the format printed it and that its texts are translated. */
    private int print(IReportFormat format, IReportDataModel report) throws Exception {
        ReportConfig config = new ReportConfig(new GenericReportConfig());
        config.setReportFormatKey(format.getKey());
        // Each format gets its own PDF in the station folder, named by its key.
        Path pdf = data.resolve(format.getKey() + ".pdf");
        assertTrue(new PdfGenerator().create(pdf, report.getRecording(), report, config), format.getKey());
        try (PDDocument document = PDDocument.load(pdf.toFile())) {
            String name = format.getDisplayName(Locale.getDefault());
            // A display name equal to the key means its translation is missing.
            assertFalse(name.equals(format.getKey()), "a display name for " + name);
            assertEquals(name, document.getDocumentInformation().getTitle(), "printed in its own format");
            String text = new PDFTextStripper().getText(document);
            // The extracted text must hold none of the report text keys, which appear only when a
            // bundle lacks them.
            assertFalse(UNTRANSLATED.matcher(text).find(), format.getKey() + ": " + text);
            return document.getNumberOfPages();
        }
    }

    @Test
    void thePlaceholderGdtAndSema2ProvidersAreRegistered() throws Exception {
        ExerciseEcgData stored = stored();
        IExerciseEcgReportModel report = (IExerciseEcgReportModel) ExerciseWiring.reportModel(stored,
                EApplicableFilter.OFF);
        // The first GDT provider for exercise ECGs must write the maximum load field with its name
        // and label.
        IGDTMeasurementProvider<IExerciseEcgReportModel> gdt = ServiceLookup
                .<IGDTMeasurementProvider<IExerciseEcgReportModel>>lookupAll(IGDTMeasurementProvider.class).stream()
                .filter(p -> p.getRecordingTypes().contains(ERecordingType.ExerciseECG)).findFirst().orElseThrow();
        GDTMessageFormatter fields = new GDTMessageFormatter(Map.of());
        ((GDTExerciseEcgMeasurements) gdt.getRecordingMeasurements(report)).formatAsReoccuringParamFields(fields);
        String gdtText = fields.getMessageText();
        assertTrue(gdtText.contains("EXER_MAXLOAD") && gdtText.contains("Maximum load"), gdtText);
        ISema2MeasurementProvider<IExerciseEcgReportModel> sema2 = ServiceLookup
                .<ISema2MeasurementProvider<IExerciseEcgReportModel>>lookupAll(ISema2MeasurementProvider.class).stream()
                .filter(p -> p.getRecordingTypes().contains(ERecordingType.ExerciseECG)).findFirst().orElseThrow();
        // The Sema2 provider must give the rest systolic pressure of the stored results.
        assertEquals(stored.getMeasurementMap().get(ENumericSignal.EXER_BPSYS_REST), sema2.getSystolicBP(report));
        Sema2MessageFormatter message = new Sema2MessageFormatter(Map.of());
        ((Sema2ExerciseEcgMeasurements) sema2.getRecordingMeasurements(report)).format(message);
        ExerciseDataProvider durations = new ExerciseDataProvider();
        // Field 1414 holds the work duration and 1415, right after it on the next CRLF line, the
        // whole test's duration, both in exercise time format.
        assertTrue(message.getMessageText().contains("1414:" + formatExerciseTime(durations.getWorkDuration(stored.getMeasurementMap()))
                + "\r\n1415:" + formatExerciseTime(durations.getTotalDuration(stored.getMeasurementMap()))), "test, then entire test duration");
        IPlaceholderProvider placeholders = ServiceLookup.<IPlaceholderProvider>lookupAll(IPlaceholderProvider.class)
                .stream().filter(p -> p.getRecordingType() == ERecordingType.ExerciseECG).findFirst().orElseThrow();
        assertEquals("Max. load", placeholders.getPlaceholder("MaxLoad").getDisplayName());
        // The MaxLoad placeholder, replaced on the reviewed model, must begin with the test's 25
        // W.
        String filled = fx(() -> {
            navigator.home();
            wiring.review(stored);
            InterpretationDocument document = new InterpretationDocument();
            document.setTextBlockDocument(new TextBlockDocument());
            document.addTextBlock(0, new PlaceholderTextBlock(placeholders.getPlaceholder("MaxLoad")));
            wiring.placeholders.replacePlaceholders(wiring.model, document);
            return document.plainTextProperty().get();
        });
        assertTrue(filled.startsWith("25 W"), filled);
    }

    /** An exercise ECG of a 70 kg man of 50. */
    private static Recording recording() {
        Patient patient = new Patient();
        patient.setPatientId("P-16");
        patient.setLastname("Muster");
        patient.setGender(EGender.Male);
        // Exactly 50 years ago, so the age is 50 on any day the test runs.
        patient.setBirthdate(LocalDate.now().minusYears(50));
        patient.setHeight(1800);
        // The weight value that stands for the 70 kg the documentation names.
        patient.setWeight(700000);
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.ExerciseECG);
        visit.addRecording(recording);
        return recording;
    }

    /** Plays seconds of a 12-lead ECG at 120/min with its heart rate into the devices, as the amplifier does. */
    private static void ecg(int seconds) {
        int[][] leads = SyntheticEcg.generate(500, seconds, 120);
        MutableSampleArray2D wave = MutableSampleArray2D.createFilledArray(WAVE_META, leads[0].length);
        for (int n = 0; n < leads[0].length; n++) {
            for (int lead = 0; lead < leads.length; lead++) {
                wave.setValue(n, lead, leads[lead][n]);
            }
        }
        // R peaks are marked as QRS triggers, as on the amplifier's data.
        for (int peak : QrsDetector.detect(leads, 500)) {
            wave.setMarker(peak, EMarker.QRS_TRIGGER);
        }
        // Each call also sends one 1 Hz sample of 120/min, the rate the NIBP event and the results
        // pick up.
        MutableSampleArray2D hr = MutableSampleArray2D.createFilledArray(HR_META, 1);
        hr.setValue(0, 0, 120);
        DataDevices devices = DataDevices.getInstance();
        // Both blocks go into the DataDevices singleton, which passes them on to whatever the
        // wiring has attached.
        devices.sampleDataAdded(new ChannelMetaData("ecg", EDataType.WAVEDATA, WAVE_META, 20),
                ImmutableSampleList2D.createWithoutClone(wave));
        devices.sampleDataAdded(new ChannelMetaData("hr", EDataType.NUMERIC, HR_META, 1),
                ImmutableSampleList2D.createWithoutClone(hr));
    }

    /** Clicks the action once it is enabled (actions wait a second after each click); does not wait, as it may ask. */
    private static void act(ExerciseAcquireView view, String key) throws Exception {
        ActivityAction action = view.getActions().stream().filter(a -> a.getKey().equals(key)).findFirst().orElseThrow();
        // Waits for the action to be enabled, then runs it on the FX thread without waiting for
        // its result.
        await(() -> !action.isDisabled());
        fx(() -> {
            action.handle(new ActionEvent());
            return null;
        }, false);
    }

    /** Selects the review's tab and returns its node with the selector, its skins created. */
    private Node show(String tab, String selector) {
        TabPane tabs = (TabPane) lookup(".tab-pane");
        tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> tab.equals(t.getId())).findFirst().orElseThrow());
        return lookup(selector);
    }

    private Node lookup(String selector) {
        // CSS and layout run first, so the skins of a newly selected tab exist before the lookup;
        // lookup gives the first match.
        navigator.applyCss();
        navigator.layout();
        return navigator.lookup(selector);
    }

    /** The nodes of the type below the parent, in their order. */
    private static <N> List<N> nodes(Parent parent, Class<N> type) {
        // Depth first, each node before its descendants, so a matching parent comes before the
        // matches inside it.
        List<N> found = new ArrayList<>();
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Parent inner) {
                found.addAll(nodes(inner, type));
            }
        }
        return found;
    }

    private static MouseEvent click(double x, double y) {
        // A primary-button click at the point, with the button down and the pointer still since
        // the press.
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, true, null);
    }

    private static MouseEvent mouse(EventType<MouseEvent> type, double x) {
        // A primary-button event at x and y 50, not still since the press, for press, drag and
        // release.
        return new MouseEvent(type, x, 50, x, 50, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false,
                false, false, false, null);
    }

    private void press(ActivityView view, String key) throws Exception {
        // Unlike act, waits on the FX thread for the action to finish, so it suits actions that
        // open no dialog; it fails if the action is disabled.
        fx(() -> {
            ActivityAction action = view.getActions().stream().filter(a -> key.equals(a.getKey())).findFirst().orElseThrow();
            assertFalse(action.isDisabled(), key + " is disabled");
            action.handle(null);
            return null;
        });
    }

    /** Waits for the dialog, enters the values into its fields and presses OK. */
    private static void answer(String id, String... values) throws Exception {
        Station.answer(id, pane -> {
            // Values go into the dialog's input fields in lookup order; waiting until the pane is
            // gone shows the dialog accepted them.
            List<Node> fields = new ArrayList<>(pane.lookupAll(".input-field"));
            for (int i = 0; i < values.length; i++) {
                ((TextField) fields.get(i)).setText(values[i]);
            }
        });
        await(() -> Station.pane(id) == null);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        Station.await(condition, 300);
    }
}

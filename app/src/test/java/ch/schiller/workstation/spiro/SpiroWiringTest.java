/*
 * Drives the spirometry wiring end to end on the JavaFX thread. A one-time setup registers
 * settings, device info, a local store, messaging, audit, licensing and PDF services in
 * ServiceLookup, then registers the recording and spiro wirings. It also swaps the device's
 * simulator for a spirometer that replays the simulator's profiles at once. Every UI step goes
 * through fx, which runs the step on the JavaFX thread, waits for it and then waits one more queue
 * turn. Helpers build a patient recording, record trials per step and open a stored spirometry for
 * analysis. All tests share the one static wiring and data directory, so each begins by acquiring
 * or recording afresh.
 */
package ch.schiller.workstation.spiro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.fileformat.sema.recordingtype.validator.helper.EValidationStrength;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.EECGSignal;
import ch.schiller.ecg.data.sample.MutableSampleArray2D;
import ch.schiller.ecg.data.sample.meta.EPowerlineFilter;
import ch.schiller.ecg.data.sample.meta.Resolution;
import ch.schiller.ecg.data.sample.meta.SamplingFrequency;
import ch.schiller.ecg.data.sample.meta.SignalBandwidthFactory;
import ch.schiller.ecg.data.sample.meta.SignalMetaData2D;
import ch.schiller.ecg.dataprocessor.destination.ISampleDataListener;
import ch.schiller.ecg.dataprocessor.spi.ChannelMetaData;
import ch.schiller.ecg.dataprocessor.spi.EDataType;
import ch.schiller.ecg.dataprocessor.spi.device.DeviceIdentification;
import ch.schiller.ecg.dataprocessor.spi.device.ISpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SimuSpiroDevice;
import ch.schiller.ecg.dataprocessor.spi.device.SpiroProfile;
import ch.schiller.ecg.device.spiroscout.SpiroDataDevice;
import ch.schiller.ecg.fileformat.spi.model.SpirometryData;
import ch.schiller.ecg.pdms.model.EEthnicity;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.ESmokingStatus;
import ch.schiller.ecg.pdms.model.ESpirometryStepType;
import ch.schiller.ecg.pdms.model.IAcronymProvider;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.spirometry.ESpirometryQualityGrade;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.spiro.ESpirometryDataType;
import ch.schiller.recording.spiro.SpirometryDataProvider;
import ch.schiller.recording.spiro.SpirometryUtils;
import ch.schiller.recording.spiro.acquire.SpirometryDataController;
import ch.schiller.recording.spiro.acquire.incentive.IncentivePane;
import ch.schiller.recording.spiro.interpretation.SpirometryPlaceholderProvider;
import ch.schiller.recording.spiro.report.ISpiroReportModel;
import ch.schiller.reporting.IReportFormat;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.reporting.ReportBuilder;
import ch.schiller.reporting.ReportConfig;
import ch.schiller.reporting.data.ReportData;
import ch.schiller.reporting.generic.GenericReportConfig;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.license.RefusingLicenseService;
import ch.schiller.ui.interpretationeditor.textblock.IPlaceholder;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.workstation.recording.RecordingWiring;
import ch.schiller.workstation.Station;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The spirometry as the start joins it (with the store, the recordings' PDF export and removable
 * storage), with the spirometer simulator playing at once.
 */
class SpiroWiringTest {

    /**
     * Static, so one directory serves the whole class: it becomes data.dir and holds the settings,
     * the store and the removable folder the PDF test polls.
     */
    @TempDir
    static Path data;
    /**
     * Built once in start on the JavaFX thread, then read and driven by every test through fx.
     */
    static SpiroWiring wiring;
    /**
     * Kept after InstantSpirometer takes its place in the device property, so its device id and
     * its FVC, SVC, MVV and calibration profiles stay reachable.
     */
    static SimuSpiroDevice simulator;

    /** Plays the simulator's profile at once on the caller's thread (the simulator plays it in real time). */
    static final class InstantSpirometer implements ISpiroDevice {
        @Override
        public DeviceIdentification getDeviceId() {
            // Reports the simulator's identification, so the device still looks like the simulator
            // to whoever reads its id.
            return simulator.getDeviceId();
        }

        @Override
        public void start(SpiroProfile profile, ISampleDataListener listener) {
            // One flow channel at the profile's own sampling rate, so block timing matches what
            // the simulator would play.
            SignalMetaData2D meta = new SignalMetaData2D(SignalBandwidthFactory.RAW_DATA_32BIT, EPowerlineFilter.OFF,
                    Resolution.ONE_MILLI, SamplingFrequency.of(profile.getSamplingHz()), List.of(EECGSignal.SPIRO_FLOW));
            // Cuts the profile into blocks of 10 samples and pads the last one with zeros: 25
            // samples give blocks starting at 0, 10 and 20, and the third holds samples 20 to 24
            // and then five zeros.
            int[] flow = profile.getFlow();
            for (int from = 0; from < flow.length; from += 10) {
                MutableSampleArray2D block = MutableSampleArray2D.createFilledArray(meta, 10);
                for (int idx = 0; idx < 10; idx++) {
                    // Every sample is written to channel 0 with the same flag byte.
                    block.set(idx, 0, from + idx < flow.length ? flow[from + idx] : 0, (byte) 0x80);
                }
                // Each block goes to the listener before the next is built, so start returns only
                // after the whole profile was delivered.
                listener.sampleDataAdded(new ChannelMetaData("flow", EDataType.WAVEDATA, meta, 10), block.cloneReadOnly());
            }
        }

        /**
         * Nothing to stop: start has already delivered every sample before it returns.
         */
        @Override
        public void stop() {
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // Set before any service is created, so anything that reads data.dir finds the temporary
        // directory.
        System.setProperty("data.dir", data.toString());
        Station.startFx(); // the dialogs answered here are the only windows
        // Settings come first because DeviceInfo is built from them, and SystemUserSubject in turn
        // from the device info.
        XMLSettingsService settings = new XMLSettingsService(data.resolve("settings"));
        ServiceLookup.add(settings);
        DeviceInfo device = new DeviceInfo(settings);
        ServiceLookup.add(device);
        ServiceLookup.add(new SystemUserSubject(device));
        LocalStore store = new LocalStore(data);
        List.of(store, store.getStorageManager(), new MessageService(), new AuditMessageFactory(),
                new RefusingLicenseService(), new PdfGenerator()).forEach(ServiceLookup::add);
        // Must exist before the PDF export, which the print test then polls for a file.
        Files.createDirectories(data.resolve("removable"));
        RecordingWiring recordings = RecordingWiring.register();
        SpiroWiring.register();
        // The cast requires SpiroWiring.register to have put a SimuSpiroDevice in the device
        // property; anything else throws ClassCastException here and every test fails.
        simulator = (SimuSpiroDevice) SpiroDataDevice.getInstance().deviceProperty().get();
        SpiroDataDevice.getInstance().deviceProperty().set(new InstantSpirometer());
        // The navigator is placed in a Scene so that lookups by id and CSS work. The recordings
        // join it before SpiroWiring is constructed from both.
        wiring = fx(() -> {
            Navigator navigator = new Navigator();
            new Scene(navigator, 1200, 800);
            recordings.join(navigator);
            return new SpiroWiring(navigator, recordings);
        });
    }

    /**
     * Runs the call on the JavaFX thread and waits up to 30 seconds. Any Throwable, Errors
     * included, is passed through the future, so get rethrows it as an ExecutionException on the
     * test thread instead of losing it on the FX thread.
     */
    static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        T value = result.get(30, TimeUnit.SECONDS);
        // Waits one more turn so that work the call itself queued with runLater has also run
        // before the value is used.
        fxFlush();
        return value;
    }

    /**
     * Platform.runLater runs its tasks in the order posted, so once this marker completes,
     * everything queued before it has run.
     */
    static void fxFlush() throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
    }

    /**
     * Builds a patient with one visit holding one spirometry recording. The birthdate lies ten
     * days beyond the given years, so an age computed from it is exactly those full years. The id
     * is "P" plus the age, so two recordings of the same age share a patient id.
     */
    static Recording recording(int years, int heightMm, EGender gender) {
        Patient patient = new Patient();
        patient.setPatientId("P" + years);
        patient.setLastname("Tester");
        patient.setGender(gender);
        patient.setEthnicity(EEthnicity.Caucasian);
        patient.setBirthdate(LocalDate.now().minusYears(years).minusDays(10));
        Visit visit = new Visit();
        patient.addVisit(visit);
        Recording recording = new Recording();
        visit.addRecording(recording);
        recording.setRecordingType(ERecordingType.Spirometry);
        recording.setHeight(heightMm);
        recording.setWeight(800000);
        recording.setAge(Period.ofYears(years));
        return recording;
    }

    /** Records one trial of the step from the simulator: start, then stop once its data arrived. */
    static void trial(ESpirometryStepType step) throws Exception {
        // Chooses the profile by step kind: FVC, else SVC, else MVV. Starting the recording feeds
        // the whole profile through InstantSpirometer.
        SpirometryDataController controller = fx(() -> {
            SpirometryDataController c = wiring.controller(step);
            SpiroDataDevice.getInstance().activeProfileProperty().set(step.isFvc() ? simulator.getFvcProfile()
                    : step.isSvc() ? simulator.getSvcProfile() : simulator.getMvvProfile());
            c.startRecording();
            return c;
        });
        // Stopping runs in a second fx call, after the first one and its flush, so data queued
        // onto the FX thread while recording is in before the stop; the trial must then be
        // accepted.
        assertTrue(fx(() -> {
            controller.stopRecording();
            return wiring.acceptTrial(controller);
        }));
    }

    /**
     * Acquires a 40-year-old male and records three pre FVC trials, one post FVC, one pre SVC and
     * one pre MVV, then copies the model into fresh SpirometryData.
     */
    static SpirometryData recorded() throws Exception {
        fx(() -> {
            wiring.acquire(recording(40, 18000, EGender.Male));
            return null;
        });
        trial(ESpirometryStepType.Pre_FVC);
        trial(ESpirometryStepType.Pre_FVC);
        trial(ESpirometryStepType.Pre_FVC);
        trial(ESpirometryStepType.Post_FVC);
        trial(ESpirometryStepType.Pre_SVC);
        trial(ESpirometryStepType.Pre_MVV);
        return fx(() -> wiring.model.fillSpirometryDataWithModel(new SpirometryData()));
    }

    @Test
    void acquisitionRecordsPreAndPostTrialsOfEachManoeuvre() throws Exception {
        SpirometryData data = recorded();
        // Pre FVC keeps all three trials, while post FVC holds its single trial. The FVC predicted
        // value, 4.988 within 0.001, is the one for recording(40, 18000, Male).
        assertEquals(3, data.getStepMap().get(ESpirometryStepType.Pre_FVC).getMeasurementLists().size());
        assertEquals(1, data.getStepMap().get(ESpirometryStepType.Post_FVC).getSampleLists().size());
        assertTrue(data.getStepMap().containsKey(ESpirometryStepType.Pre_SVC) && data.getStepMap().containsKey(ESpirometryStepType.Pre_MVV));
        assertEquals(4.988, SpirometryDataProvider.getMeasurementValue(data.getPredictedMap().get(ENumericSignal.SPIRO_FVC)), 0.001);
        assertNotEquals(ESpirometryQualityGrade.Undefined, SpirometryUtils.getQualityGrade(data.getEventList(), ESpirometryStepType.Pre_FVC));
        assertEquals(ESpirometryQualityGrade.E, SpirometryUtils.getQualityGrade(data.getEventList(), ESpirometryStepType.Post_FVC));
        assertTrue(SpirometryUtils.isSimulationFlagSet(wiring.model));
        assertEquals(ERecordingType.Spirometry, data.getRecording().getRecordingType());
    }

    @Test
    void childrenGetTheIncentiveAnimation() throws Exception {
        // An 8-year-old with height 13000 must get an IncentivePane in the right-hand VBox, and a
        // 40-year-old with 18000 must not.
        for (int years : new int[] {8, 40}) {
            SpiroAcquireView view = fx(() -> {
                wiring.acquire(recording(years, years == 8 ? 13000 : 18000, EGender.Female));
                SpiroAcquireView shown = new SpiroAcquireView(wiring);
                // Builds the content inside the same fx call, so the second call inspects a view
                // that already exists.
                shown.getContent();
                return shown;
            });
            boolean incentive = fx(() -> ((javafx.scene.layout.BorderPane) view.getContent()).getRight() instanceof javafx.scene.layout.VBox
                    && ((javafx.scene.layout.VBox) ((javafx.scene.layout.BorderPane) view.getContent()).getRight()).getChildren().stream()
                    .anyMatch(IncentivePane.class::isInstance));
            assertEquals(years == 8, incentive);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void acquisitionHeaderNamesTheChosenStep() throws Exception {
        // Switches to Post_FVC and then to Pre_SVC; the title must follow the last choice and name
        // its first pre trial.
        String shown = fx(() -> {
            wiring.acquire(recording(40, 18000, EGender.Male));
            ActivityView view = wiring.navigator.currentViewProperty().get();
            ChoiceBox<ESpirometryStepType> step = (ChoiceBox<ESpirometryStepType>) view.getContent().lookup("#SpiroStep");
            Label title = (Label) view.getContent().lookup("#TitleLabel");
            title.textProperty().addListener((obs, old, text) -> { }); // read at each change, as the screen does
            step.setValue(ESpirometryStepType.Post_FVC);
            step.setValue(ESpirometryStepType.Pre_SVC);
            return title.getText();
        });
        assertEquals("PRE trial 1", shown);
    }

    /**
     * Records only a post SVC trial and opens the review; tab 1 holds the SVC trials.
     */
    @Test
    void aPostTrialWithoutPreTrialIsShownWhole() throws Exception {
        fx(() -> {
            wiring.acquire(recording(40, 18000, EGender.Male));
            return null;
        });
        trial(ESpirometryStepType.Post_SVC);
        TrialsPane svc = fx(() -> {
            wiring.review(wiring.model.fillSpirometryDataWithModel(new SpirometryData()));
            BorderPane content = (BorderPane) wiring.navigator.currentViewProperty().get().getContent();
            return (TrialsPane) ((TabPane) content.getCenter()).getTabs().get(1).getContent();
        });
        // The table falls back to the Post layout with its one trial, and the volume-time chart
        // shows the full curve: over 1000 points with an x axis beyond 30.
        assertEquals(ESpirometryDataType.Post, svc.table.dataTypeProperty().get());
        assertEquals(1, svc.table.trialCountProperty().get());
        assertTrue(svc.vt.getData().get(0).getData().size() > 1000);
        assertTrue(svc.vt.getXAxis().getUpperBound() > 30);
    }

    @Test
    void syringeCalibrationJoinsTheHistoryAndPrints() throws Exception {
        // The view is created on the FX thread before the calibration profile is set and pumped in
        // a later call.
        CalibrationView view = fx(() -> new CalibrationView(wiring));
        fx(() -> {
            SpiroDataDevice.getInstance().activeProfileProperty().set(simulator.getCalibrationProfile());
            view.pump();
            return null;
        });
        // An extra flush, so work queued after the pump has run before the result is read.
        fxFlush();
        assertNotNull(view.result.get());
        // The relative inspiration volume must be 1012 within 3, and the wiring's latest
        // calibration must be this very result.
        assertEquals(1012, view.result.get().getRelInspirationVolume(), 3);
        assertEquals(wiring.latestCalibration().get(), view.result.get());
        Path pdf = SpiroWiring.print(new ch.schiller.recording.spiro.calibration.report.CalibrationSessionReport(),
                new ch.schiller.recording.spiro.calibration.report.CalibrationReportDataModel(view.result.get(),
                        view.controller.getFlowData(), SpiroWiring.deviceInfo()));
        assertTrue(Files.size(pdf) > 1000);
        // the next spirometry takes the calibration's conditions
        fx(() -> {
            wiring.acquire(recording(40, 18000, EGender.Male));
            return null;
        });
        // The calibration's temperature, 20, must reach the events of the next acquired
        // spirometry.
        assertEquals(20, SpirometryUtils.getCalibrationTemperature(wiring.model.eventsProperty().get()));
    }

    /** A recorded spirometry (two post FVC trials) as stored and opened for analysis, as the recordings list opens it. */
    static ActivityView analysis() throws Exception {
        // Six trials from recorded plus a second post FVC trial give two post FVC trials, so the
        // analysis test can delete one.
        recorded();
        trial(ESpirometryStepType.Post_FVC);
        return fx(() -> {
            SpirometryData data = wiring.model.fillSpirometryDataWithModel(new SpirometryData());
            // Stored through IRecordingService before review, so RecordingLoader can later load
            // the saved state from the store.
            ServiceLookup.lookup(ch.schiller.persistence.spi.IRecordingService.class).storeRecording(data.getRecording(), data);
            wiring.review(data);
            ActivityView view = wiring.navigator.currentViewProperty().get();
            // CSS and layout run now, so nodes that controls create only during layout exist for
            // lookups by id.
            view.getContent().applyCss();
            view.getContent().layout();
            return view;
        });
    }

    /** Presses the button of the dialog with the id once it shows (its caller waits for it on the JavaFX thread). */
    static void answer(String dialog, ButtonType button, int tries) {
        Platform.runLater(() -> Window.getWindows().stream().filter(w -> w.getScene() != null)
                .map(w -> w.getScene().getRoot().lookup("#" + dialog)).filter(DialogPane.class::isInstance).findFirst()
                .ifPresentOrElse(pane -> ((Button) ((DialogPane) pane).lookupButton(button)).fire(), () -> {
                    if (tries > 0) {
                        answer(dialog, button, tries - 1);
                    }
                }));
    }

    @Test
    @SuppressWarnings("unchecked")
    void analysisScreenDeletesATrialFillsInAPlaceholderAndSavesBoth() throws Exception {
        ActivityView view = analysis();
        // Chooses the Post layout, lays out again so the trial buttons exist, picks the BestPreFVC
        // placeholder, queues the YES answer and then deletes post trial 1; tab 0 holds the FVC
        // trials.
        TrialsPane fvc = fx(() -> {
            BorderPane content = (BorderPane) view.getContent();
            ((ChoiceBox<ESpirometryDataType>) content.lookup("#SpiroDataType")).setValue(ESpirometryDataType.Post);
            content.applyCss();
            content.layout();
            ((ComboBox<IPlaceholder>) content.lookup("#Placeholders")).setValue(
                    ServiceLookup.lookup(SpirometryPlaceholderProvider.class).getPlaceholder("BestPreFVC"));
            answer("DeleteTrialDialog", ButtonType.YES, 100);
            ((Button) content.lookup("#PostTrial1Button")).fire();
            return (TrialsPane) ((TabPane) content.getCenter()).getTabs().get(0).getContent();
        });
        // the chosen layout stays, with one trial fewer, and the stored spirometry has lost it
        assertEquals(ESpirometryDataType.Post, fvc.table.dataTypeProperty().get());
        // Two post trials minus the deleted one leave one, and the best post FVC index falls to 0.
        assertEquals(1, fvc.table.trialCountProperty().get());
        assertEquals(0, wiring.model.bestPostFvcTrialIndexProperty().get());
        // Reloads from the store with weak validation, to check that the deletion and the
        // interpretation were saved and not only shown.
        SpirometryData saved = (SpirometryData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.Spirometry), wiring.data.getRecording()).load();
        assertEquals(1, saved.getStepMap().get(ESpirometryStepType.Post_FVC).getMeasurementLists().size());
        // with the placeholder inserted into the interpretation, filled in with the value of the table
        var interpretations = saved.getRecording().getInterpretations();
        // The last interpretation must begin with the best pre FVC value as the data provider
        // formats it from the saved maps.
        assertTrue(interpretations.get(interpretations.size() - 1).getDocument().getPlainText().startsWith(new SpirometryDataProvider(
                saved.getPredictedMap(), saved.getLowerLimitMap(), saved.getStepMap(), null, null).getBestPreAsString(ENumericSignal.SPIRO_FVC)));
    }

    @Test
    void analysisScreenPrintsAPdfToRemovableStorage() throws Exception {
        ActivityView view = analysis();
        // The OK answer is queued before the Pdf action, whose format dialog blocks the FX thread.
        fx(() -> {
            answer("ChooseReportFormatDialog", ButtonType.OK, 100);
            view.getActions().stream().filter(a -> "Pdf".equals(a.getKey())).findFirst().orElseThrow().handle(null);
            return null;
        });
        Path removable = data.resolve("removable");
        // Polls up to 300 times at 100 ms, about 30 seconds, since the PDF is written after the
        // action returns.
        for (int i = 0; i < 300 && !Files.list(removable).anyMatch(f -> f.toString().endsWith(".pdf")); i++) {
            Thread.sleep(100);
        }
        Path pdf = Files.list(removable).filter(f -> f.toString().endsWith(".pdf")).findFirst().orElseThrow();
        // The file name must end in _Spirometry.pdf and the file must be over 1000 bytes.
        assertTrue(pdf.getFileName().toString().endsWith("_Spirometry.pdf") && Files.size(pdf) > 1000);
    }

    @Test
    void smokingEntryGivesPackYears() throws Exception {
        fx(() -> {
            wiring.acquire(recording(40, 18000, EGender.Male));
            wiring.smoking.smokingStatusProperty().set(ESmokingStatus.Smoker);
            wiring.smoking.smokingIntensityProperty().set(20);
            wiring.smoking.smokingYearsProperty().set(10.0);
            // Applying the smoking entry puts it into the model's events: 20 a day for 10 years is
            // 20 / 20 × 10 = 10 pack years, shown as "10.00".
            wiring.applySmoking();
            return null;
        });
        assertEquals("10.00", SpirometryUtils.getPackYearsAsString(wiring.model.eventsProperty().get()));
    }

    @Test
    void reportsPrintAndProvidersExport() throws Exception {
        SpirometryData data = recorded();
        // One report model from the recorded data serves every format; formats that do not support
        // it are skipped.
        ISpiroReportModel report = (ISpiroReportModel) SpiroWiring.reportModel(data, null);
        int printed = 0;
        for (IReportFormat format : SpiroWiring.reportFormats()) {
            // Fresh report data for each format, with a generic config and no license options.
            ReportData reportData = new ReportData(report, new ReportConfig(new GenericReportConfig()),
                    EnumSet.noneOf(ch.schiller.license.model.EOption.class));
            if (format.supportsReportData(reportData)) {
                Path pdf = data().resolve(format.getKey() + ".pdf");
                ReportBuilder.createReport(format).data(reportData).pdf(pdf).store();
                assertTrue(Files.size(pdf) > 1000);
                printed++;
            }
        }
        // At least 8 formats must have produced a PDF of over 1000 bytes.
        assertTrue(printed >= 8);
        // Takes whichever acronym provider ServiceLookup lists first and expects its English text
        // block 2.
        IAcronymProvider acronyms = ServiceLookup.<IAcronymProvider>lookupAll(IAcronymProvider.class).iterator().next();
        assertEquals("Obstructive ventilatory defect", acronyms.getTextBlockMap(java.util.Locale.ENGLISH).get(2));
        assertFalse(new ch.schiller.recording.spiro.gdt.GDTSpiroMeasurementProvider().getRecordingMeasurements(report)
                .toString().isEmpty());
    }

    /**
     * Returns the static temp directory, which reportsPrintAndProvidersExport cannot name directly
     * because its local SpirometryData variable data hides the field.
     */
    static Path data() {
        return data;
    }
}

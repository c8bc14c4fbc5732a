package ch.schiller.workstation.exercise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.ELeadConfiguration;
import ch.schiller.ecg.data.ENumericSignal;
import ch.schiller.ecg.data.event.EEventType;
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
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.EExerciseType;
import ch.schiller.ecg.pdms.model.EGender;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.ecg.pdms.model.event.NIBPEvent;
import ch.schiller.ergo.device.p10.P10Device;
import ch.schiller.ergo.device.trackmaster.TrackmasterDevice;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.recording.RecordingLoader;
import ch.schiller.recording.exercise.acquire.EExercisePhase;
import ch.schiller.recording.exercise.acquire.ExerciseEcgAcquireModel;
import ch.schiller.recording.exercise.acquire.IExerciseProtocol;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.DataFolder;
import ch.schiller.services.ObservablePrivileges;
import ch.schiller.services.datamanager.DataDevices;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.ecg.QrsDetector;
import ch.schiller.stubs.ecg.SyntheticEcg;
import ch.schiller.stubs.license.RefusingLicenseService;
import ch.schiller.ui.workflow.ActivityAction;
import ch.schiller.ui.workflow.ActivityView;
import ch.schiller.ui.workflow.Navigator;
import ch.schiller.ui.workflow.ViewType;
import ch.schiller.workstation.recording.RecordingWiring;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs E1 and E2 through 002's classes as the start joins them, with the ergometer and NIBP stand-ins. */
class ExerciseWiringTest {

    private static final SignalMetaData2D WAVE_META = new SignalMetaData2D(SignalBandwidthFactory.DIAGNOSTIC,
            EPowerlineFilter.OFF, Resolution.ONE_MICRO, SamplingFrequency.of(500), ELeadConfiguration.Standard12.getSignals());
    private static final SignalMetaData2D HR_META = new SignalMetaData2D(SignalBandwidthFactory.UNDEFINED,
            EPowerlineFilter.OFF, Resolution.ONE, SamplingFrequency.of(1), List.of(ENumericSignal.HR));

    private final Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<>());
    private Path data;
    private LocalStore store;
    private Navigator navigator;
    private ExerciseWiring wiring;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void station() throws Exception {
        before.addAll(ServiceLookup.lookupAll(Object.class));
        data = Files.createTempDirectory("station");
        System.setProperty(DataFolder.PROPERTY, data.toString());
        store = new LocalStore(data);
        XMLSettingsService settings = new XMLSettingsService(DataFolder.settings());
        DeviceInfo device = new DeviceInfo(settings);
        Stream.of(store, store.getStorageManager(), new MessageService(), new AuditMessageFactory(), settings, device,
                new SystemUserSubject(device), new ObservablePrivileges(), new RefusingLicenseService())
                .forEach(ServiceLookup::add);
        RecordingWiring recordings = RecordingWiring.register();
        ExerciseWiring.register();
        navigator = fx(Navigator::new);
        wiring = new ExerciseWiring(navigator, recordings);
    }

    @AfterEach
    void close() {
        new ArrayList<>(ServiceLookup.lookupAll(Object.class)).stream().filter(s -> !before.contains(s))
                .forEach(ServiceLookup::remove);
        DataDevices devices = DataDevices.getInstance();
        devices.removeVisualisationListener((ch.schiller.stubs.ergo.ErgoNibpDevice) devices.getNibpDevice());
        devices.setNibpDevice(null);
        devices.setBikeDevice(null);
        devices.setTreadmillDevice(null);
        System.clearProperty(DataFolder.PROPERTY);
    }

    @Test
    void e1BikeTestRunsThroughItsPhasesAndIsStored() throws Exception {
        assertTrue(fx(() -> wiring.prepare(recording(), EExerciseType.Bicycle)));
        P10Device bike = assertInstanceOf(P10Device.class, DataDevices.getInstance().getBikeDevice());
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

        act(view, "Acquire.Start");
        ecg(12);
        await(() -> model.last10sRhythmProperty().get() != null);
        act(view, "Acquire.Next");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.WARMUP);
        ecg(12);
        act(view, "Acquire.Work");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.WORK);
        Thread.sleep(1500);
        assertEquals(new LoadValue(25, ELoadUnit.WATT), bike.getLoad(), "the bike follows the first step's 25 W");
        fx(() -> {
            wiring.controller.measureDeviceNIBP();
            return null;
        });
        await(() -> !model.eventListProperty().get().getEvents(EEventType.DEVICE_NIBP).isEmpty());
        ecg(12);
        act(view, "Acquire.Recovery");
        await(() -> model.exercisePhaseProperty().get() == EExercisePhase.RECOVERY);
        ecg(12);
        act(view, "Acquire.End");
        await(() -> navigator.currentViewProperty().get() == home);

        Recording stored = store.getAllPatients().get(0).getVisits().get(0).getRecordings().get(0);
        assertEquals(ERecordingType.ExerciseECG, stored.getRecordingType());
        ExerciseEcgData loaded = (ExerciseEcgData) new RecordingLoader(EValidationStrength.Weak,
                EnumSet.of(ERecordingType.ExerciseECG), stored).load();
        assertEquals(4, loaded.getStepMap().size(), "pre-test, warm-up, exercise and recovery");
        NIBPEvent nibp = (NIBPEvent) loaded.getEventList().getEvents(EEventType.DEVICE_NIBP).get(0);
        assertEquals(120, nibp.getHeartrate());
        assertTrue(nibp.getSystolic() > nibp.getDiastolic());
        assertTrue(Files.list(data.resolve("printouts")).count() >= 3, "a printout for each finished step");
        Thread.sleep(600);
        assertEquals(new LoadValue(0, ELoadUnit.WATT), bike.getLoad(), "the bike is unloaded at the end");
    }

    @Test
    void e2CustomProtocolIsEditedSavedAndOfferedForTheTest() throws Exception {
        ProtocolEditorView view = fx(() -> new ProtocolEditorView(navigator, wiring));
        fx(() -> {
            navigator.navigate(view);
            view.getList().getSelectionModel().select(view.getList().getItems().stream()
                    .filter(p -> p.getKey().equals("Bruce")).findFirst().orElseThrow());
            return null;
        });
        assertFalse(fx(() -> view.getEditor().customProtocolProperty().get()), "built-in protocols are read-only");
        fx(() -> {
            view.copy("Short Bruce");
            view.getEditor().getProtocol().getStepList().get(0).setDuration(Duration.ofMinutes(1));
            view.save();
            return null;
        });
        assertTrue(fx(() -> view.getEditor().customProtocolProperty().get()));
        assertTrue(Files.readString(DataFolder.settings().resolve(ExerciseWiring.PROTOCOLS + ".xml")).contains("Short Bruce"));

        ExerciseWiring later = new ExerciseWiring(navigator, null);
        IExerciseProtocol offered = later.protocols(EExerciseType.Treadmill).stream()
                .filter(p -> p.getProtocolName().equals("Short Bruce")).findFirst().orElseThrow();
        assertTrue(fx(() -> later.prepare(recording(), EExerciseType.Treadmill)));
        assertInstanceOf(TrackmasterDevice.class, DataDevices.getInstance().getTreadmillDevice());
        fx(() -> {
            later.controller.setProtocol(offered);
            return null;
        });
        assertEquals(Duration.ofMinutes(1), later.controller.protocolProperty().get().getStep(2).getDuration(),
                "pre-test, warm-up, then the shortened first step");
    }

    /** An exercise ECG of a 70 kg man of 50. */
    private static Recording recording() {
        Patient patient = new Patient();
        patient.setPatientId("P-16");
        patient.setLastname("Muster");
        patient.setGender(EGender.Male);
        patient.setBirthdate(LocalDate.now().minusYears(50));
        patient.setHeight(1800);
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
        for (int peak : QrsDetector.detect(leads, 500)) {
            wave.setMarker(peak, EMarker.QRS_TRIGGER);
        }
        MutableSampleArray2D hr = MutableSampleArray2D.createFilledArray(HR_META, 1);
        hr.setValue(0, 0, 120);
        DataDevices devices = DataDevices.getInstance();
        devices.sampleDataAdded(new ChannelMetaData("ecg", EDataType.WAVEDATA, WAVE_META, 20),
                ImmutableSampleList2D.createWithoutClone(wave));
        devices.sampleDataAdded(new ChannelMetaData("hr", EDataType.NUMERIC, HR_META, 1),
                ImmutableSampleList2D.createWithoutClone(hr));
    }

    /** Clicks the action once it is enabled (actions wait a second after each click). */
    private static void act(ExerciseAcquireView view, String key) throws Exception {
        ActivityAction action = view.getActions().stream().filter(a -> a.getKey().equals(key)).findFirst().orElseThrow();
        await(() -> !action.isDisabled());
        fx(() -> {
            action.handle(new ActionEvent());
            return null;
        });
    }

    private static <T> T fx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 300 && !fx(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        assertTrue(fx(condition::getAsBoolean), "condition not met in time");
    }
}

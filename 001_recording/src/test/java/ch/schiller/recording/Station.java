/*
 * Builds an isolated test environment. It starts the JavaFX toolkit and snapshots the services
 * already in the ServiceLookup. It then points the data folder system property at a new temporary
 * directory and registers a local store, settings, messaging, an audit factory and device info.
 * Tests build recordings with recordingData or stored, run JavaFX code with fx and poll with
 * await. close removes only the services missing from the snapshot and clears the property, so
 * another Station can follow in the same JVM.
 */
package ch.schiller.recording;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.fileformat.spi.model.RecordingData;
import ch.schiller.ecg.fileformat.spi.model.RestingEcgData;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.ecg.pdms.model.ERecordingType;
import ch.schiller.ecg.pdms.model.Patient;
import ch.schiller.ecg.pdms.model.Recording;
import ch.schiller.ecg.pdms.model.Visit;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.services.DataFolder;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * A station for the tests: a data folder with its store, message bus, settings and device info in the
 * ServiceLookup, and the JavaFX toolkit. {@link #close()} takes out every service added since it was made.
 */
public final class Station implements AutoCloseable {

    /**
     * Fixed start time in the system zone; the PDF names the tests expect derive from it.
     */
    public static final ZonedDateTime START = ZonedDateTime.of(2024, 5, 6, 7, 8, 9, 0, ZoneId.systemDefault());

    public final Path data;
    public final LocalStore store;
    /**
     * An identity set, so close matches services by reference rather than equals when deciding
     * what to remove.
     */
    private final Set<Object> before = Collections.newSetFromMap(new IdentityHashMap<>());

    public Station() throws Exception {
        startFx();
        // The snapshot is taken before anything is added, so services that tests register later
        // are also removed by close.
        before.addAll(ServiceLookup.lookupAll(Object.class));
        data = Files.createTempDirectory("station");
        // The property is set before DataFolder.settings() is called below, so the settings path
        // is taken with the temporary folder in place.
        System.setProperty(DataFolder.PROPERTY, data.toString());
        store = new LocalStore(data);
        XMLSettingsService settings = new XMLSettingsService(DataFolder.settings());
        // The store's storage manager is registered next to the store, and DeviceInfo is built on
        // the same settings instance.
        for (Object service : List.of(store, store.getStorageManager(), new MessageService(), new AuditMessageFactory(),
                settings, new DeviceInfo(settings))) {
            ServiceLookup.add(service);
        }
    }

    /** A resting ECG of Anna Muster (patient id P-7, visit V-1), stored with its data. */
    public RecordingData stored() throws Exception {
        // Each call builds and stores a new recording, so two calls give two stored recordings.
        RecordingData data = recordingData();
        store.storeRecording(data.getRecording(), data);
        return data;
    }

    /**
     * The patient, visit and recording are linked to each other in memory only; nothing is stored
     * here.
     */
    public static RecordingData recordingData() {
        Patient patient = new Patient();
        patient.setPatientId("P-7");
        patient.setLastname("Muster");
        patient.setFirstname("Anna");
        Visit visit = new Visit();
        visit.setVisitId("V-1");
        patient.addVisit(visit);
        Recording recording = new Recording();
        recording.setRecordingType(ERecordingType.RestingECG);
        recording.setStartTime(START);
        visit.addRecording(recording);
        RecordingData data = new RestingEcgData();
        data.setRecording(recording);
        return data;
    }

    public static void startFx() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, as it
            // does for every Station after the first in a JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit runs already
        }
        // Without this, the toolkit would exit once no window remains, and later tests could no
        // longer run FX code.
        Platform.setImplicitExit(false);
    }

    /** Runs the code on the JavaFX thread and waits for its result. */
    public static <T> T fx(Callable<T> code) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Any throwable, assertion errors included, reaches the caller through the future
                // instead of being lost on the FX thread.
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // A blocked or slow FX thread shows up as a TimeoutException after ten seconds.
        return result.get(10, TimeUnit.SECONDS);
    }

    /** Waits up to ten seconds for the condition (checked on the JavaFX thread). */
    public static void await(BooleanSupplier condition) throws Exception {
        // 200 tries with 50 ms pauses give about ten seconds, plus the time the checks themselves
        // take.
        for (int i = 0; i < 200; i++) {
            if (fx(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    @Override
    public void close() {
        // The list is copied first, so removing services does not change the list being iterated.
        for (Object service : new ArrayList<>(ServiceLookup.lookupAll(Object.class))) {
            if (!before.contains(service)) {
                ServiceLookup.remove(service);
            }
        }
        System.clearProperty(DataFolder.PROPERTY);
    }
}

/*
 * Sets up the shared test environment and drives the JavaFX UI from test threads. A test calls
 * startFx, then open (or folder and then register) for a fresh data folder with services.
 * Afterwards it calls close, which removes exactly the services added since the snapshot that
 * folder took. fx runs code on the JavaFX thread and returns its result through a future. await
 * polls a condition through fx, and answer uses await and pane to find a dialog by id and confirm
 * it.
 */
package ch.schiller.workstation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.deviceinfo.DeviceInfo;
import ch.schiller.ecg.pdms.model.AuditMessageFactory;
import ch.schiller.persistence.local.LocalStore;
import ch.schiller.reporting.PdfGenerator;
import ch.schiller.security.simple.SystemUserSubject;
import ch.schiller.services.DataFolder;
import ch.schiller.services.messaging.MessageService;
import ch.schiller.services.settings.XMLSettingsService;
import ch.schiller.stubs.license.RefusingLicenseService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.Window;

/** The station the app's tests share: the JavaFX toolkit, the platform services over a data folder, the dialogs. */
public final class Station {

    /** The tester signed in, the licence refused and the PDF generator, next to the platform services. */
    public static final Function<DeviceInfo, Stream<?>> TESTER = device -> Stream.of(
            new SystemUserSubject("tester", device), new RefusingLicenseService(), new PdfGenerator());

    /**
     * Compares services by instance, not by equals; holds the services present when folder was
     * last called.
     */
    private static final Set<Object> BEFORE = Collections.newSetFromMap(new IdentityHashMap<>());

    private Station() {
    }

    public static void startFx() {
        try {
            // startup throws IllegalStateException when the toolkit already runs, so every test
            // may call this.
            Platform.startup(() -> { });
        } catch (IllegalStateException started) {
            // the toolkit runs already
        }
        // Keeps the toolkit running after the last window closes, so later tests can still use it.
        Platform.setImplicitExit(false);
    }

    /** A new data folder set as the platform's; the services registered so far stay after {@link #close()}. */
    public static Path folder(String prefix) throws IOException {
        // Clearing first makes the snapshot hold only the current services; after a second call,
        // close keeps everything registered before that call.
        BEFORE.clear();
        BEFORE.addAll(ServiceLookup.lookupAll(Object.class));
        Path data = Files.createTempDirectory(prefix);
        // Must come before register, whose settings service is built on DataFolder.settings().
        System.setProperty(DataFolder.PROPERTY, data.toString());
        return data;
    }

    /** Registers the platform services over the data folder, then those made with the device info. */
    public static LocalStore register(Path data, Function<DeviceInfo, Stream<?>> more) {
        LocalStore store = new LocalStore(data);
        XMLSettingsService settings = new XMLSettingsService(DataFolder.settings());
        DeviceInfo device = new DeviceInfo(settings);
        // The platform services are added first, then the extras made with the device info built
        // from those settings.
        Stream.concat(Stream.of(store, store.getStorageManager(), new MessageService(), new AuditMessageFactory(),
                settings, device), more.apply(device)).forEach(ServiceLookup::add);
        return store;
    }

    /** A new data folder with the platform services and the {@link #TESTER}. */
    public static Path open(String prefix) throws IOException {
        Path data = folder(prefix);
        register(data, TESTER);
        return data;
    }

    /** Removes the services registered since the folder was made, and the folder's property. */
    public static void close() {
        // Copied into a list first, so removing services does not change the collection being
        // streamed.
        new ArrayList<>(ServiceLookup.lookupAll(Object.class)).stream().filter(s -> !BEFORE.contains(s))
                .forEach(ServiceLookup::remove);
        System.clearProperty(DataFolder.PROPERTY);
    }

    public static <T> T fx(Callable<T> code) throws Exception {
        // Waits up to 20 seconds.
        return fx(code, 20);
    }

    /** Runs the code on the JavaFX thread; waits for it unless it opens a dialog that waits for an answer. */
    public static <T> T fx(Callable<T> code, boolean wait) throws Exception {
        return fx(code, wait ? 20 : 0);
    }

    /** Runs the code on the JavaFX thread and waits the seconds for it (none: does not wait). */
    public static <T> T fx(Callable<T> code, int seconds) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // With zero or fewer seconds it returns null at once while the code still runs later, so
        // its result or failure goes unseen. Otherwise get throws TimeoutException after the time,
        // or ExecutionException wrapping what the code threw.
        return seconds > 0 ? result.get(seconds, TimeUnit.SECONDS) : null;
    }

    public static void await(BooleanSupplier condition) throws Exception {
        // 400 tries, 50 ms apart, come to about 20 seconds, plus the time of each check.
        await(condition, 400);
    }

    /** Checks the condition on the JavaFX thread every 50 ms until it holds, at most the times. */
    public static void await(BooleanSupplier condition, int times) throws Exception {
        // Each check runs on the JavaFX thread through fx, so it may read UI state.
        for (int i = 0; i < times && !fx(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        // One last check after the tries, so a test fails with this message.
        assertTrue(fx(condition::getAsBoolean), "condition not met in time");
    }

    /** Waits for the dialog, lets the code fill it in, and presses its OK (or yes) button. */
    public static void answer(String id, Consumer<Node> fill) throws Exception {
        await(() -> pane(id) != null);
        fx(() -> {
            Node pane = pane(id);
            fill.accept(pane);
            // Prefers the OK button, else the yes button; if neither exists, the cast or fire
            // fails and fx rethrows it wrapped in an ExecutionException.
            Node ok = pane.lookup("#OkButton") != null ? pane.lookup("#OkButton") : pane.lookup("#YesButton");
            ((Button) ok).fire();
            return null;
        });
    }

    /** The pane with the id in the showing windows, or null. */
    public static Node pane(String id) {
        // Returns the first showing window whose scene holds a node with the id; lookup also
        // matches the root itself.
        return Window.getWindows().stream().filter(Window::isShowing).map(w -> w.getScene().getRoot().lookup("#" + id))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }
}

package ch.schiller.recording.iectest;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Service;

/** Starts the JavaFX toolkit once and runs services on it, as the program's screens do. */
public final class Fx {

    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            try {
                Platform.startup(() -> { });
            } catch (IllegalStateException alreadyRunning) {
                // started by another test
            }
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /** Starts the service on the JavaFX thread and returns its value, or throws its failure. */
    public static <T> T run(Service<T> service, long timeoutSeconds) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            service.setOnSucceeded(e -> result.complete(service.getValue()));
            service.setOnFailed(e -> result.completeExceptionally(service.getException()));
            service.start();
        });
        return result.get(timeoutSeconds, TimeUnit.SECONDS);
    }
}

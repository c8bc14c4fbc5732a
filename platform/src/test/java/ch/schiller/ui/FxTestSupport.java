/*
 * Lets tests run code on the JavaFX application thread and wait for its result. start must be
 * called before onFx.
 */
package ch.schiller.ui;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/** Starts the JavaFX toolkit once and runs test code on its thread. */
public final class FxTestSupport {

    private FxTestSupport() {
    }

    /**
     * Platform.startup throws IllegalStateException when the toolkit is already running, so a
     * repeated start is tolerated. Turning off implicit exit keeps the toolkit alive after a test
     * closes its last window.
     */
    public static void start() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // started by another test
        }
        Platform.setImplicitExit(false);
    }

    /** Runs the code on the JavaFX thread, waits for it and rethrows its failure. */
    public static <T> T onFx(Callable<T> code) throws Exception {
        // Must not be called on the JavaFX thread: the queued code can only run after the caller
        // returns, so the wait would end in a timeout after ten seconds.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Exceptions are rethrown unchanged. Errors, such as failed JUnit assertions, are
            // wrapped in a RuntimeException with the error as its cause.
            throw e.getCause() instanceof Exception ex ? ex : new RuntimeException(e.getCause());
        }
    }

    /**
     * Adapts a Runnable to the Callable form by returning null.
     */
    public static void onFx(Runnable code) throws Exception {
        onFx(() -> {
            code.run();
            return null;
        });
    }
}

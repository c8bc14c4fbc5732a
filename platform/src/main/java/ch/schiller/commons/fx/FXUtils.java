/*
 * Runs work on the JavaFX application thread and blocks the caller until that work completes.
 */
package ch.schiller.commons.fx;

import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;

/** JavaFX thread helpers. */
public final class FXUtils {

    private FXUtils() {
    }

    /** Runs the action on the FX thread and waits for it to finish. */
    public static void runAndWait(Runnable action) {
        // On the FX thread the action runs directly, because waiting there would block the very
        // thread that must run the queued task.
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

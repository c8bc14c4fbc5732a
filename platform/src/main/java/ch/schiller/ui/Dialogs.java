/*
 * Builds FTDialog instances for confirmations, errors and worker progress, and creates them on the
 * JavaFX application thread when called from elsewhere. A confirmation blocks its caller through
 * onFxThread, which hands the answer back across threads. Error and progress dialogs are posted
 * with Platform.runLater and return at once.
 */
package ch.schiller.ui;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;

/** The standard dialogs. They may be called from any thread; they are shown on the JavaFX thread. */
public final class Dialogs {

    private Dialogs() {
    }

    /** Asks a yes/no question and waits for the answer (empty when the dialog was closed otherwise). */
    public static Optional<ButtonType> showConfirmation(String title, String text, String id) {
        // Off the JavaFX thread, the caller blocks until the user answers. On it,
        // showDialogAndWait runs a nested event loop.
        return onFxThread(() -> {
            FTDialog dialog = new FTDialog(title, text, Alert.AlertType.CONFIRMATION, id);
            dialog.addButton(ButtonType.YES, "YesButton");
            dialog.addButton(ButtonType.NO, "NoButton");
            return dialog.showDialogAndWait();
        });
    }

    /** Shows an error and waits until it is closed; called off the JavaFX thread, it does not wait. */
    public static void showError(String title, String text, String id) {
        Runnable show = () -> {
            FTDialog dialog = new FTDialog(title, text, Alert.AlertType.ERROR, id);
            dialog.addButton(ButtonType.OK, "OkButton");
            dialog.showDialogAndWait();
        };
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }

    /**
     * Shows the progress of a running worker until it ends; with {@code cancelable} it offers a button that
     * cancels the worker. Does not wait.
     */
    public static void showProgress(Worker<?> worker, boolean cancelable, String id) {
        Runnable show = () -> {
            // A worker that has already succeeded, failed or been cancelled by the time this runs
            // gets no dialog, because the running listener below would never fire to close it.
            if (!worker.isRunning() && worker.getState() != Worker.State.READY
                    && worker.getState() != Worker.State.SCHEDULED) {
                return;
            }
            // The Node cast selects the constructor with header and graphic rather than the
            // alert-type one; both are null here.
            FTDialog dialog = new FTDialog(worker.getTitle(), null, (Node) null, id);
            Label message = new Label();
            message.textProperty().bind(worker.messageProperty());
            ProgressBar bar = new ProgressBar();
            bar.progressProperty().bind(worker.progressProperty());
            bar.setMaxWidth(Double.MAX_VALUE);
            dialog.getDialogPane().setContent(new VBox(8, message, bar));
            dialog.getDialogPane().getStyleClass().add("progress-dialog");
            if (cancelable) {
                dialog.addButton(ButtonType.CANCEL, "CancelButton");
            }
            // Closing through the Cancel button or the window cancels a running worker. When the
            // listener below closes the dialog, the worker no longer runs, so nothing is
            // cancelled.
            dialog.setOnCloseRequest(e -> {
                if (worker.isRunning()) {
                    worker.cancel();
                }
            });
            // Only the change to not running closes the dialog, so a worker still READY or
            // SCHEDULED keeps it open until it has run.
            worker.runningProperty().addListener((obs, was, running) -> {
                if (!running) {
                    dialog.setResult(ButtonType.OK); // closes the dialog, with or without buttons
                }
            });
            dialog.show();
        };
        if (Platform.isFxApplicationThread()) {
            show.run();
        } else {
            Platform.runLater(show);
        }
    }

    private static <T> T onFxThread(Supplier<T> action) {
        if (Platform.isFxApplicationThread()) {
            return action.get();
        }
        // The future carries the result, or the RuntimeException thrown by the action, from the
        // JavaFX thread back to the waiting caller.
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.get());
            } catch (RuntimeException e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the wait is given up; the posted dialog still
            // appears afterwards.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            // An exception from the action is rethrown as IllegalStateException, with the original
            // as its cause.
            throw new IllegalStateException(e.getCause());
        }
    }
}

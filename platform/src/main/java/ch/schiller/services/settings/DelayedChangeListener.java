/*
 * Debounces JavaFX value changes. Each change cancels the pending run and schedules a new one on a
 * shared timer thread, so only the last change in a burst triggers the action.
 */
package ch.schiller.services.settings;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/**
 * A change listener that runs its action once the value has stopped changing for the given delay (for example to
 * store a text only when the user pauses typing). Each change restarts the delay. The action runs on a background
 * thread; an action that touches the scene graph must hand itself to the FX thread.
 */
public class DelayedChangeListener implements ChangeListener<Object> {

    /**
     * One daemon thread serves every instance, so actions run one after another and a slow action
     * delays the others.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "DelayedChangeListener");
        thread.setDaemon(true);
        return thread;
    });

    private final long delay;
    private final TimeUnit unit;
    private final Runnable action;
    private ScheduledFuture<?> pending;

    public DelayedChangeListener(long delay, TimeUnit unit, Runnable action) {
        if (delay < 0) {
            throw new IllegalArgumentException("delay must not be negative");
        }
        this.delay = delay;
        this.unit = Objects.requireNonNull(unit);
        this.action = Objects.requireNonNull(action);
    }

    @Override
    public synchronized void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
        if (pending != null) {
            // Cancelling without interrupting lets an action that is already running finish, and
            // the new change then schedules another run. E.g. changes at 0, 200 and 400 ms with a
            // 500 ms delay give one run at 900 ms.
            pending.cancel(false);
        }
        pending = TIMER.schedule(this::fire, delay, unit);
    }

    private void fire() {
        synchronized (this) {
            pending = null;
        }
        action.run();
    }
}

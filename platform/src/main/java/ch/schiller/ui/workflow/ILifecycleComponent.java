/*
 * Sets out the hooks a view part gets from its ActivityView: workflow start, stop and restart,
 * each show and hide, and the final destroy. Every method is a no-op by default, so an implementer
 * overrides only what it needs. start and stop are separate hooks for live updates and are not
 * among the calls that ActivityView passes on.
 */
package ch.schiller.ui.workflow;

/**
 * A part of a view that follows the view's lifecycle: it binds to its models while the view is shown
 * (between {@link #onResume()} and {@link #onPause()}) and lets go of them when the view is destroyed.
 */
public interface ILifecycleComponent {

    /** Starts the component's live updates (a view that streams data). */
    default void start() {
    }

    /** Stops the component's live updates. */
    default void stop() {
    }

    /** Called when the workflow the component belongs to starts. */
    default void onStart() {
    }

    /** Called each time the component's view is shown. */
    default void onResume() {
    }

    /** Called each time the component's view is hidden. */
    default void onPause() {
    }

    /**
     * Called when the workflow is to stop.
     *
     * @return true when the component agrees to stop
     */
    default boolean onStop() {
        // Agrees by default, so a component that does not override this never holds the workflow
        // back.
        return true;
    }

    /** Called once when the component's view is thrown away. */
    default void onDestroy() {
    }

    /**
     * Called when the workflow starts over.
     *
     * @param reset true when the data is to be cleared
     */
    default void onRestart(boolean reset) {
    }
}

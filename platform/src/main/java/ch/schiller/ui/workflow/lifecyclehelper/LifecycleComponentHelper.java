/*
 * Gives the same resume-bound bindings as ActivityView to a component that only implements
 * ILifecycleComponent. The component passes each lifecycle call to the matching notify method. A
 * resumed flag records whether bindings are live, so a binding added late is bound at once. Pause,
 * stop and destroy all unbind, and only destroy forgets the bindings.
 */
package ch.schiller.ui.workflow.lifecyclehelper;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;

/**
 * Does the lifecycle work of a component that is not an {@code ActivityView}: the bindings registered with
 * {@link #bindOnResume(Property, ObservableValue)} are bound on each resume and released on each pause, on stop
 * and on destroy. The component forwards its own lifecycle calls to the {@code notify} methods.
 */
public class LifecycleComponentHelper {

    private final List<Binding<?>> bindings = new ArrayList<>();
    /**
     * True between notifyResume and the next pause, stop or destroy; it decides whether a new
     * binding binds at once.
     */
    private boolean resumed;

    /** Binds the target to the source while the component is resumed; at once if it is resumed now. */
    public <T> void bindOnResume(Property<T> target, ObservableValue<? extends T> source) {
        Binding<T> binding = new Binding<>(target, source);
        bindings.add(binding);
        // Binds at once only if already resumed; otherwise it waits for notifyResume.
        if (resumed) {
            binding.bind();
        }
    }

    public void notifyStart() {
        // nothing is bound before the first resume
    }

    public void notifyResume() {
        resumed = true;
        // Binds every registered binding again on each resume, because a pause unbinds the targets
        // but keeps the list.
        bindings.forEach(Binding::bind);
    }

    public void notifyPause() {
        unbindAll();
    }

    public boolean notifyStop() {
        unbindAll();
        // Always agrees to stop.
        return true;
    }

    /** Releases the bindings for good. */
    public void notifyDestroy() {
        unbindAll();
        // After clearing, a later notifyResume binds nothing until new bindings are added.
        bindings.clear();
    }

    public void notifyRestart(boolean reset) {
        // the bindings stay registered: the next resume binds them again
    }

    private void unbindAll() {
        // Clears the flag before unbinding, so a binding added during a pause waits for the next
        // resume. Unbound targets keep their last values.
        resumed = false;
        bindings.forEach(b -> b.target.unbind());
    }

    private static final class Binding<T> {
        private final Property<T> target;
        private final ObservableValue<? extends T> source;

        private Binding(Property<T> target, ObservableValue<? extends T> source) {
            this.target = target;
            this.source = source;
        }

        private void bind() {
            target.bind(source);
        }
    }
}

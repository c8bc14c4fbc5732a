/*
 * Forms the base of every workflow screen that the Navigator shows. The content is made lazily by
 * getContent through onCreate. The lifecycle calls onStart, onResume, onPause, onStop, onRestart
 * and onDestroy are passed on to the registered components, with the display bindings bound on
 * resume and unbound on pause. The Navigator drives the call order: display runs onStart for fresh
 * content and then onResume, and back runs onPause, onStop and onDestroy.
 */
package ch.schiller.ui.workflow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.Region;

/**
 * A screen of the workflow, shown by the {@link Navigator}. Its content is created once, on the first
 * display ({@link #onCreate()}); each display resumes it and each switch away pauses it. Registered
 * {@link ILifecycleComponent}s follow these calls, and properties bound with
 * {@link #bindWhenDisplayed(Property, ObservableValue)} are bound only while the view is shown.
 */
public abstract class ActivityView implements ILifecycleComponent {

    private final Navigator navigator;
    private final ViewType viewType;
    private final Node graphic;
    /**
     * The navigator turns this list into buttons each time the view is displayed.
     */
    private final ObservableList<ActivityAction> actions = FXCollections.observableArrayList();
    /**
     * Components in registration order; each lifecycle call reaches them in this order.
     */
    private final List<ILifecycleComponent> components = new ArrayList<>();
    /**
     * Bindings that are active only while the view is shown; onDestroy clears them.
     */
    private final List<Binding<?>> displayBindings = new ArrayList<>();
    private String title;
    /**
     * Null until the first getContent and again after onDestroy; isCreated reports which state
     * holds.
     */
    private Region content;

    protected ActivityView(Navigator navigator, ViewType viewType, Node graphic) {
        this.navigator = navigator;
        this.viewType = viewType;
        this.graphic = graphic;
    }

    /** Creates the view's content. Called before the first {@link #onResume()}, and again after a destroy. */
    protected abstract Region onCreate();

    /** The content, created on the first call. */
    public final Region getContent() {
        // Creates the content on first use and caches it. The Navigator checks isCreated before
        // calling this, to decide whether onStart is due.
        if (content == null) {
            content = onCreate();
        }
        return content;
    }

    public final boolean isCreated() {
        return content != null;
    }

    @Override
    public void onResume() {
        // Binds the display properties before the components resume, so the components see bound
        // values.
        for (Binding<?> binding : displayBindings) {
            binding.bind();
        }
        components.forEach(ILifecycleComponent::onResume);
    }

    @Override
    public void onPause() {
        // Pauses the components first and only then releases the bindings, which is the reverse of
        // onResume.
        components.forEach(ILifecycleComponent::onPause);
        for (Binding<?> binding : displayBindings) {
            // Unbinding leaves the target at its last value; nothing resets it.
            binding.target.unbind();
        }
    }

    @Override
    public void onStart() {
        components.forEach(ILifecycleComponent::onStart);
    }

    @Override
    public boolean onStop() {
        // Uses &= rather than &&, so every component gets onStop even after one refuses. The
        // result is true only if all agree, and with no components it is true.
        boolean stop = true;
        for (ILifecycleComponent component : components) {
            stop &= component.onStop();
        }
        return stop;
    }

    @Override
    public void onRestart(boolean reset) {
        components.forEach(component -> component.onRestart(reset));
    }

    /** Lets the registered components go; the next display creates the content anew. */
    @Override
    public void onDestroy() {
        components.forEach(ILifecycleComponent::onDestroy);
        // The bindings are dropped, so content created anew must register its display bindings
        // again.
        displayBindings.clear();
        content = null;
    }

    /** Lets the component follow this view's lifecycle. */
    public final void register(ILifecycleComponent component) {
        // A null component is ignored, so callers may pass an optional component.
        if (component != null) {
            components.add(component);
        }
    }

    /** Binds the target to the source while the view is displayed, and unbinds it while it is not. */
    public final <T> void bindWhenDisplayed(Property<T> target, ObservableValue<? extends T> source) {
        // Binding starts only at the next onResume; if the view is already shown, nothing is bound
        // until it is shown again.
        displayBindings.add(new Binding<>(target, source));
    }

    public final ObservableList<ActivityAction> getActions() {
        return actions;
    }

    public final Navigator getNavigator() {
        return navigator;
    }

    public final Node getGraphic() {
        return graphic;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps a target and source pair so it can be bound again after each pause.
     */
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

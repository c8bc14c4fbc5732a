/*
 * Records a baseline value for each registered JavaFX property and recomputes one dirty flag
 * whenever any of them is invalidated. Each property gets an Entry that holds its baseline and the
 * equality that decides whether the current value still matches it. One shared invalidation
 * listener reruns the check over all entries. reset moves the baselines to the current values and
 * revertChanges writes them back, and each is followed by a recomputation.
 */
package ch.schiller.ui;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Tracks the properties of a model: each included property is compared with the value it had at the last
 * {@link #reset()} (or when it was included). The dirty flag is true while any of them differs. Lists are
 * compared by their content, so adding to a list property makes it dirty as well.
 */
public class DirtyFlagSupport {

    /** Tells whether two values count as equal. */
    @FunctionalInterface
    public interface EqualityFunction<T> {
        boolean isEqual(T first, T second);
    }

    /**
     * Keyed by identity, so each property object has its own entry whatever its equals does.
     */
    private final Map<Property<?>, Entry<?>> entries = new IdentityHashMap<>();
    private final ReadOnlyBooleanWrapper dirty = new ReadOnlyBooleanWrapper(this, "dirty");
    private final InvalidationListener update = o -> update();

    /** Tracks the property; its current value is the clean one. */
    public <T, P extends Property<T>> P include(P property) {
        return include(property, Objects::equals);
    }

    /** Tracks the property, comparing its values with the given equality. */
    public <T, P extends Property<T>> P include(P property, EqualityFunction<? super T> equality) {
        // Including a property again replaces its entry, taking the current value as its new
        // baseline.
        entries.put(property, new Entry<>(property, equality));
        property.addListener(update);
        return property;
    }

    public ReadOnlyBooleanProperty dirtyFlagProperty() {
        return dirty.getReadOnlyProperty();
    }

    public boolean isPropertyDirty(Property<?> property) {
        Entry<?> entry = entries.get(property);
        return entry != null && entry.isDirty();
    }

    /** Takes the current values as the clean ones. */
    public void reset() {
        entries.values().forEach(Entry::takeBaseline);
        update();
    }

    /** Sets every changed property (that is not bound) back to its clean value. */
    public void revertChanges() {
        // Iterates a copy, so the loop does not depend on the map while listeners fired by
        // setValue run. Bound properties are skipped because setting a bound property throws.
        for (Entry<?> entry : new ArrayList<>(entries.values())) {
            if (entry.isDirty() && !entry.property.isBound()) {
                entry.revert();
            }
        }
        update();
    }

    private void update() {
        dirty.set(entries.values().stream().anyMatch(Entry::isDirty));
    }

    private static final class Entry<T> {
        private final Property<T> property;
        private final EqualityFunction<? super T> equality;
        private T baseline;
        private List<Object> baselineContent;

        private Entry(Property<T> property, EqualityFunction<? super T> equality) {
            this.property = property;
            this.equality = equality;
            takeBaseline();
        }

        private void takeBaseline() {
            baseline = property.getValue();
            // A list baseline is copied because a list property can keep the same list object
            // while its content changes; comparing with that object itself would then always
            // match.
            baselineContent = baseline instanceof List<?> list ? new ArrayList<>(list) : null;
        }

        private boolean isDirty() {
            T value = property.getValue();
            if (baselineContent != null) {
                // For list baselines the equality function is not used. With baseline [a, b],
                // adding c makes the entry dirty, and removing c again makes it clean.
                return !(value instanceof List<?> list) || !baselineContent.equals(list);
            }
            return !equality.isEqual(baseline, value);
        }

        @SuppressWarnings("unchecked")
        private void revert() {
            property.setValue(baseline);
            // setValue restores the original list object, but that object may have been edited in
            // place, so its content is refilled from the copy.
            if (baselineContent != null && !baselineContent.equals(baseline)) {
                ((List<Object>) baseline).clear();
                ((List<Object>) baseline).addAll(baselineContent);
            }
        }
    }
}

/*
 * Wraps a change listener and drops change events whose old and new values the given predicate
 * deems equal. For example, a case-insensitive test suppresses a change from "abc" to "ABC".
 */
package ch.schiller.commons.fx;

import java.util.function.BiPredicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

/** Hands a change on only when the old and new values differ by the given equality. */
public class EqualityGuardChangeListener<T> implements ChangeListener<T> {

    private final BiPredicate<? super T, ? super T> equality;
    private final ChangeListener<? super T> delegate;

    public EqualityGuardChangeListener(BiPredicate<? super T, ? super T> equality, ChangeListener<? super T> delegate) {
        this.equality = equality;
        this.delegate = delegate;
    }

    @Override
    public void changed(ObservableValue<? extends T> observable, T oldValue, T newValue) {
        // The predicate receives the old value and then the new one, and either may be null.
        if (!equality.test(oldValue, newValue)) {
            delegate.changed(observable, oldValue, newValue);
        }
    }
}

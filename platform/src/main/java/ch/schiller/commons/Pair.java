/*
 * Holds two values that compare, hash and print as one unit, so a pair can serve as a map key or a
 * set element.
 */
package ch.schiller.commons;

import java.util.Objects;

/** An immutable pair of two values. */
public class Pair<K, V> {

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<>(key, value);
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Either part may be null, since Objects.equals treats two nulls as equal. An instance of
        // any Pair subclass with equal parts also counts as equal.
        return o instanceof Pair && Objects.equals(key, ((Pair<?, ?>) o).key)
                && Objects.equals(value, ((Pair<?, ?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value);
    }

    @Override
    public String toString() {
        return "(" + key + ", " + value + ")";
    }
}

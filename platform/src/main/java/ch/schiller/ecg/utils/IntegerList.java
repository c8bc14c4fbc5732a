/*
 * Stores ints in a backing array that doubles when full, with size marking how many of its slots
 * are in use. Every read, comparison and copy looks only at those first size values, so spare
 * capacity never affects equality, hashing or the text form.
 */
package ch.schiller.ecg.utils;

import java.io.Serializable;
import java.util.Arrays;

/** A growing list of primitive ints, such as the interpretation codes of an algorithm. */
public final class IntegerList implements Serializable {
    private static final long serialVersionUID = 1L;

    private int[] values;
    private int size;

    /** An empty list with room for initialCapacity values. */
    public IntegerList(int initialCapacity) {
        // A negative capacity is treated as 0.
        this.values = new int[Math.max(initialCapacity, 0)];
    }

    /** A list holding a copy of the values. */
    public IntegerList(int[] values) {
        // Cloned so later changes to the caller's array do not reach the list; a null array throws
        // NullPointerException.
        this.values = values.clone();
        this.size = values.length;
    }

    public void add(int value) {
        if (size == values.length) {
            // Grows to at least 8 slots, so a list of capacity 0 goes to 8 on its first add, then
            // to 16, 32 and so on.
            values = Arrays.copyOf(values, Math.max(8, size * 2));
        }
        values[size++] = value;
    }

    public int get(int idx) {
        if (idx < 0 || idx >= size) {
            throw new IndexOutOfBoundsException("Index " + idx + " of " + size);
        }
        return values[idx];
    }

    public int size() {
        return size;
    }

    public boolean contains(int value) {
        for (int idx = 0; idx < size; idx++) {
            if (values[idx] == value) {
                return true;
            }
        }
        return false;
    }

    public int[] toArray() {
        return Arrays.copyOf(values, size);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntegerList && Arrays.equals(toArray(), ((IntegerList) o).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(toArray());
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}

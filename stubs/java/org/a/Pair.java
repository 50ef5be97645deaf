package org.a;

/**
 * A pair of values (the code's tuple library, not published; written from its callers).
 */
public class Pair<T, U> {
    public final T first;
    public final U second;

    public Pair(T first, U second) {
        this.first = first;
        this.second = second;
    }

    public T getFirst() {
        return first;
    }

    public U getSecond() {
        return second;
    }

    /** Pairs of equal values are equal (a Property holding a pair emits only when one of them changes). */
    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && java.util.Objects.equals(first, ((Pair<?, ?>) o).first)
                && java.util.Objects.equals(second, ((Pair<?, ?>) o).second);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(first, second);
    }
}

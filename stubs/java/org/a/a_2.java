package org.a;

/**
 * A pair of values (the code's tuple library, not published; written from its callers).
 */
public class a_2<T, U> {
    public final T a;
    public final U b;

    public a_2(T a, U b) {
        this.a = a;
        this.b = b;
    }

    /** Pairs of equal values are equal (a Property holding a pair emits only when one of them changes). */
    @Override
    public boolean equals(Object o) {
        return o instanceof a_2 && java.util.Objects.equals(a, ((a_2<?, ?>) o).a)
                && java.util.Objects.equals(b, ((a_2<?, ?>) o).b);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(a, b);
    }
}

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
}

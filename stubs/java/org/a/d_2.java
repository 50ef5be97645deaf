package org.a;

/**
 * A triple of values (the code's tuple library, not published; written from its callers).
 */
public class d_2<T, U, V> {
    public final T a;
    public final U b;
    public final V c;

    public d_2(T a, U b, V c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}

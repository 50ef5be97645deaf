package org.a;

/**
 * Four values (the code's tuple library, not published; written from its callers).
 */
public class b_2<T, U, V, W> {
    public final T a;
    public final U b;
    public final V c;
    public final W d;

    public b_2(T a, U b, V c, W d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}

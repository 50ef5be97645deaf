package org.a;

/**
 * Five values (the code's tuple library, not published; written from its callers).
 */
public class c_2<T, U, V, W, X> {
    public final T a;
    public final U b;
    public final V c;
    public final W d;
    public final X e;

    public c_2(T a, U b, V c, W d, X e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }
}

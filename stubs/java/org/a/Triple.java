package org.a;

/**
 * A triple of values (the code's tuple library, not published; written from its callers).
 */
public class Triple<T, U, V> {
    public final T first;
    public final U second;
    public final V third;

    public Triple(T first, U second, V third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}

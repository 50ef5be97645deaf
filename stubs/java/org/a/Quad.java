package org.a;

/**
 * Four values (the code's tuple library, not published; written from its callers).
 */
public class Quad<T, U, V, W> {
    public final T first;
    public final U second;
    public final V third;
    public final W fourth;

    public Quad(T first, U second, V third, W fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public T getFirst() {
        return first;
    }

    public U getSecond() {
        return second;
    }

    public V getThird() {
        return third;
    }

    public W getFourth() {
        return fourth;
    }
}

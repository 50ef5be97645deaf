package org.a;

/**
 * Five values (the code's tuple library, not published; written from its callers).
 */
public class Tuple5<T, U, V, W, X> {
    public final T first;
    public final U second;
    public final V third;
    public final W fourth;
    public final X fifth;

    public Tuple5(T first, U second, V third, W fourth, X fifth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }
}

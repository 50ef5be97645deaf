package g.c.a;

/**
 * RxJava 1's OperatorOnBackpressureBuffer under the name the code uses.
 */
public class i<T> extends rx.internal.operators.OperatorOnBackpressureBuffer<T> {
    public i(long capacity) {
        super(capacity);
    }
}

package g.b;

/**
 * RxJava 1 Func5 under the name the code uses.
 */
public interface h<T1, T2, T3, T4, T5, R> extends rx.functions.Func5<T1, T2, T3, T4, T5, R> {
}

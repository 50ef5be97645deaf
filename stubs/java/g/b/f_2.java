package g.b;

/**
 * RxJava 1 Func3 under the name the code uses.
 */
public interface f_2<T1, T2, T3, R> extends rx.functions.Func3<T1, T2, T3, R> {
}

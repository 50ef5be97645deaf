package g.b;

/**
 * RxJava 1 Func4 under the name the code uses.
 */
public interface g_2<T1, T2, T3, T4, R> extends rx.functions.Func4<T1, T2, T3, T4, R> {
}

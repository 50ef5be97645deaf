package g.b;

/**
 * RxJava 1 Func2 under the name the code uses.
 */
public interface e_2<T1, T2, R> extends rx.functions.Func2<T1, T2, R> {
}

package g.b;

/**
 * RxJava 1 Action1 under the name the code uses.
 */
public interface b_2<T> extends rx.functions.Action1<T> {
}

package g.b;

/**
 * RxJava 1 Action0 under the name the code uses.
 */
public interface a_2 extends rx.functions.Action0 {
}

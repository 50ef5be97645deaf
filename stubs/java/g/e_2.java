package g;

/**
 * RxJava 1 Observer under the name the code uses (rx.Observer).
 */
public interface e_2<T> extends rx.Observer<T> {
}

package g;

/**
 * RxJava 1 Subscription under the name the code uses (rx.Subscription).
 */
public interface j extends rx.Subscription {
}

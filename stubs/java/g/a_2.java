package g;

import g.b.e_2;
import g.b.f_2;
import g.b.g_2;
import g.b.h;

/**
 * RxJava 1 Observable under the name the code uses: a real rx.Observable, with the obfuscated
 * names of the members the code calls (a(Operator) = lift, b(Subscriber) = subscribe, static
 * a(..., FuncN) = combineLatest).
 */
public class a_2<T> extends rx.Observable<T> {

    protected a_2(OnSubscribe<T> onSubscribe) {
        super(onSubscribe);
    }

    /** The same source as {@code observable}, under this name. */
    static <R> a_2<R> of(final rx.Observable<R> observable) {
        return new a_2<R>(observable::unsafeSubscribe);
    }

    public static <T1, T2, R> a_2<R> a(a_2<? extends T1> o1, a_2<? extends T2> o2,
                                       e_2<? super T1, ? super T2, ? extends R> combineFunction) {
        return of(combineLatest(o1, o2, combineFunction));
    }

    public static <T1, T2, T3, R> a_2<R> a(a_2<? extends T1> o1, a_2<? extends T2> o2, a_2<? extends T3> o3,
                                           f_2<? super T1, ? super T2, ? super T3, ? extends R> combineFunction) {
        return of(combineLatest(o1, o2, o3, combineFunction));
    }

    public static <T1, T2, T3, T4, R> a_2<R> a(a_2<? extends T1> o1, a_2<? extends T2> o2, a_2<? extends T3> o3,
                                               a_2<? extends T4> o4,
                                               g_2<? super T1, ? super T2, ? super T3, ? super T4, ? extends R> combineFunction) {
        return of(combineLatest(o1, o2, o3, o4, combineFunction));
    }

    public static <T1, T2, T3, T4, T5, R> a_2<R> a(a_2<? extends T1> o1, a_2<? extends T2> o2, a_2<? extends T3> o3,
                                                   a_2<? extends T4> o4, a_2<? extends T5> o5,
                                                   h<? super T1, ? super T2, ? super T3, ? super T4, ? super T5, ? extends R> combineFunction) {
        return of(combineLatest(o1, o2, o3, o4, o5, combineFunction));
    }
}

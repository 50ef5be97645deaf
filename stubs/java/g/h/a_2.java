package g.h;

import rx.subjects.BehaviorSubject;

/**
 * RxJava 1 BehaviorSubject under the name the code uses (b() = create()); hands on to a real one.
 */
public final class a_2<T> extends g.a_2<T> {
    private final BehaviorSubject<T> _subject;

    private a_2(final BehaviorSubject<T> subject) {
        super(subject::unsafeSubscribe);
        _subject = subject;
    }

    public static <T> a_2<T> b() {
        return new a_2<T>(BehaviorSubject.<T>create());
    }

    public void onNext(T value) {
        _subject.onNext(value);
    }
}

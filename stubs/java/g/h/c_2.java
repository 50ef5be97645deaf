package g.h;

import rx.subjects.ReplaySubject;

/**
 * RxJava 1 ReplaySubject under the name the code uses (b() = create()): late subscribers still get
 * the values and completion; hands on to a real one.
 */
public final class c_2<T> extends g.a_2<T> {
    private final ReplaySubject<T> _subject;

    private c_2(final ReplaySubject<T> subject) {
        super(subject::unsafeSubscribe);
        _subject = subject;
    }

    public static <T> c_2<T> b() {
        return new c_2<T>(ReplaySubject.<T>create());
    }

    public void onNext(T value) {
        _subject.onNext(value);
    }

    public void onCompleted() {
        _subject.onCompleted();
    }
}

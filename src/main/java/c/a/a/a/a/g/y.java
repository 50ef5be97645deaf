package c.a.a.a.a.g;

public final class y extends a_2 {
    public y(c.a.a.a.l kit, String overriddenHost, String url, c.a.a.a.a.e.g_2 requestFactory) {
        // Passes the fixed value c_2.c from c.a.a.a.a.e to the superclass along with the given
        // arguments.
        super(kit, overriddenHost, url, requestFactory, c.a.a.a.a.e.c_2.c);
    }
}

package e;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * OkHttp 3 Request under the name the code uses; hands on to a real okhttp3.Request.
 */
public final class ad {
    private final Request _request;

    ad(Request request) {
        _request = request;
    }

    /** The real request behind this name. */
    public Request real() {
        return _request;
    }

    /**
     * OkHttp 3 Request.Builder under the name the code uses: a(url), a(method, body), field c =
     * the headers builder, a() = build.
     */
    public static class a_2 {
        private final Request.Builder _builder = new Request.Builder();
        public Headers.Builder c = new Headers.Builder();

        public a_2 a(String url) {
            _builder.url(url);
            return this;
        }

        public a_2 a(String method, ae body) {
            _builder.method(method, body == null ? null : body.real());
            return this;
        }

        public ad a() {
            return new ad(_builder.headers(c.build()).build());
        }
    }
}

package e;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * OkHttp 3 OkHttpClient under the name the code uses (a() = newBuilder, a(request) = newCall);
 * hands on to a real okhttp3.OkHttpClient.
 */
public class z {
    private final OkHttpClient _client;

    public z() {
        this(new OkHttpClient());
    }

    z(OkHttpClient client) {
        _client = client;
    }

    /** The real client behind this name. */
    public OkHttpClient real() {
        return _client;
    }

    public a_2 a() {
        return new a_2(_client);
    }

    public f_2 a(ad request) {
        return new f_2(_client.newCall(request.real()));
    }

    /**
     * OkHttp 3 OkHttpClient.Builder under the name the code uses: fields r_2 = connection pool and
     * x = read timeout in milliseconds, a() = build.
     */
    public static final class a_2 {
        private final OkHttpClient.Builder _builder;
        public k r_2;
        public int x;

        public a_2() {
            this(new OkHttpClient());
        }

        a_2(OkHttpClient client) {
            _builder = client.newBuilder();
            r_2 = new k(client.connectionPool());
            x = client.readTimeoutMillis();
        }

        public z a() {
            return new z(_builder.connectionPool(r_2.real).readTimeout(x, TimeUnit.MILLISECONDS).build());
        }
    }
}

package e;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;

/**
 * OkHttp 3 ConnectionPool under the name the code uses: k(keepAlive, unit) keeps idle connections
 * that long, at most 5 of them (OkHttp's default count).
 */
public final class k {
    private static final int MAX_IDLE_CONNECTIONS = 5;

    final ConnectionPool real;

    public k(long keepAliveDuration, TimeUnit timeUnit) {
        this(new ConnectionPool(MAX_IDLE_CONNECTIONS, keepAliveDuration, timeUnit));
    }

    k(ConnectionPool connectionPool) {
        real = connectionPool;
    }
}

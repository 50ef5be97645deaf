/*
 * Serves HttpSessionIntf requests by building a new PlatformHttpConnection for each call and
 * giving it the URI and this session. The session owns one OkHttpClient whose pool keeps up to 5
 * idle connections for 60 seconds. sharedSession lazily creates a single process-wide instance,
 * while the public constructor still allows separate sessions with their own pools.
 * getClientWithReadTimeout derives a client with another read timeout from the base one.
 */
package co.prisator.hbmx.http;

import co.prisator.hbmx.HttpProgressIntf;
import co.prisator.hbmx.HttpResponse;
import co.prisator.hbmx.HttpSessionIntf;
import co.prisator.hbmx.PlatformHttpConnection;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Provides HTTP(S) requests from the C++ layer
 */

public class PlatformHttpSession implements HttpSessionIntf {

    private OkHttpClient _client;
    private static PlatformHttpSession _sharedSession;

    private static final int IDLE_CONNECTION_TIMEOUT_SECONDS = 60;
    private static final int IDLE_CONNECTION_COUNT = 5;

    /**
     * synchronized on the class, so two threads making the first call cannot each create a
     * session.
     */
    public static synchronized PlatformHttpSession sharedSession() {
        if (_sharedSession == null) {
            _sharedSession = new PlatformHttpSession();
        }

        return _sharedSession;
    }

    public PlatformHttpSession() {
        ConnectionPool connectionPool = new ConnectionPool(IDLE_CONNECTION_COUNT, IDLE_CONNECTION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectionPool(connectionPool);

        _client = builder.build();
    }

    public OkHttpClient getClient() { return _client; }

    /**
     * A readTimeout of zero or less returns the base client unchanged, and timeUnit is not checked
     * in that case. Otherwise the value is converted to milliseconds: 30 SECONDS becomes 30000; 30
     * DAYS gives 2,592,000,000, above Integer.MAX_VALUE, and throws; 500 MICROSECONDS becomes 0
     * and throws "Timeout too small."
     */
    public OkHttpClient getClientWithReadTimeout(long readTimeout, TimeUnit timeUnit) {
        OkHttpClient client = getClient();
        if (readTimeout > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            long timeout = readTimeout;
            if (timeout < 0) {
                throw new IllegalArgumentException("timeout < 0");
            }
            if (timeUnit == null) {
                throw new IllegalArgumentException("unit == null");
            }
            timeout = timeUnit.toMillis(timeout);
            if (timeout > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Timeout too large.");
            }
            if (timeout == 0 && readTimeout > 0) {
                throw new IllegalArgumentException("Timeout too small.");
            }
            builder.readTimeout(timeout, TimeUnit.MILLISECONDS);
            // newBuilder keeps the base client's connection pool, so the derived client reuses the
            // same connections.
            client = builder.build();
        }
        return client;
    }


    // HttpSessionIntf overrides

    @Override
    public HttpResponse downloadFile(String uri, String method, int byteOffset, HashMap<String, String> headers, int timeout, HttpProgressIntf progress) {
        // uri goes to the connection's constructor and the rest to its call, while this session
        // rides along with it; the same split holds in both methods below.
        return new PlatformHttpConnection(uri, this).downloadFile(method, byteOffset, headers, timeout, progress);

    }

    @Override
    public HttpResponse executeRequest(String method, String uri, HashMap<String, String> headers, byte[] requestBody, int timeout) {
        return new PlatformHttpConnection(uri, this).executeRequest(method, headers, requestBody, timeout);
    }

    @Override
    public void executeAsyncRequest(String method, String uri, HashMap<String, String> headers, byte[] requestBody, int timeout, HttpProgressIntf progress) {
        new PlatformHttpConnection(uri, this).executeAsyncRequest(method, headers, requestBody, timeout, progress);
    }
}

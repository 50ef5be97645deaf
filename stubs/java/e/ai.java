package e;

import okhttp3.Response;

/**
 * OkHttp 3 Response under the name the code uses: fields c = code, f = headers, g = body, taken
 * from a real okhttp3.Response; close() hands on to it.
 */
public final class ai {
    public final int c;
    public final v f;
    public final aj g;
    private final Response _response;

    public ai(Response response) {
        _response = response;
        c = response.code();
        f = new v(response.headers());
        g = response.body() == null ? null : new aj(response.body());
    }

    public void close() {
        _response.close();
    }
}

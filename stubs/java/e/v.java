package e;

import java.util.List;

import okhttp3.Headers;

/**
 * OkHttp 3 Headers under the name the code uses: field a holds the names and values alternately,
 * a() = newBuilder, a(i) = name(i), c(name) = values(name); hands on to real okhttp3.Headers.
 */
public final class v {
    public final String[] a;
    private final Headers _headers;

    public v(String[] namesAndValues) {
        this(Headers.of(namesAndValues));
    }

    v(Headers headers) {
        _headers = headers;
        a = new String[headers.size() * 2];
        for (int i = 0; i < headers.size(); i++) {
            a[i * 2] = headers.name(i);
            a[i * 2 + 1] = headers.value(i);
        }
    }

    public Headers.Builder a() {
        return _headers.newBuilder();
    }

    public String a(int index) {
        return _headers.name(index);
    }

    public List<String> c(String name) {
        return _headers.values(name);
    }
}

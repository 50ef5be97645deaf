package e;

/**
 * OkHttp 3 MediaType under the name the code uses; hands on to a real okhttp3.MediaType.
 */
public final class y {
    final okhttp3.MediaType real;

    y(okhttp3.MediaType mediaType) {
        real = mediaType;
    }
}

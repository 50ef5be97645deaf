package f;

import java.io.IOException;

/**
 * Okio 1 BufferedSink under the name the code uses; hands on to a real okio.BufferedSink.
 */
public final class g_2 implements y {
    private final okio.BufferedSink _sink;

    public g_2(okio.BufferedSink sink) {
        _sink = sink;
    }

    /** The real sink behind this name. */
    public okio.BufferedSink real() {
        return _sink;
    }

    @Override
    public void write(e_2 source, long byteCount) throws IOException {
        _sink.write(source.real(), byteCount);
    }

    @Override
    public void flush() throws IOException {
        _sink.flush();
    }

    @Override
    public void close() throws IOException {
        _sink.close();
    }
}

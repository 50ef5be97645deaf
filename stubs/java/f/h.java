package f;

import java.io.IOException;
import java.io.InputStream;

/**
 * Okio 1 BufferedSource under the name the code uses (d() = inputStream, p() = readByteArray);
 * hands on to a real okio.BufferedSource.
 */
public final class h {
    private final okio.BufferedSource _source;

    public h(okio.BufferedSource source) {
        _source = source;
    }

    public InputStream d() {
        return _source.inputStream();
    }

    public byte[] p() throws IOException {
        return _source.readByteArray();
    }

    public void close() throws IOException {
        _source.close();
    }
}

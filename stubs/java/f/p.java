package f;

import java.io.IOException;

import okio.Buffer;
import okio.Okio;
import okio.Sink;
import okio.Timeout;

/**
 * Okio 1 Okio under the name the code uses: a(sink) = buffer(sink), a real buffered sink in front
 * of the given one.
 */
public final class p {
    private p() {
    }

    public static g_2 a(final y sink) {
        return new g_2(Okio.buffer(new Sink() {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                sink.write(new e_2(source), byteCount);
            }

            @Override
            public void flush() throws IOException {
                sink.flush();
            }

            @Override
            public Timeout timeout() {
                return Timeout.NONE;
            }

            @Override
            public void close() throws IOException {
                sink.close();
            }
        }));
    }
}

package f;

import java.io.IOException;

/**
 * Okio 1 Sink under the name the code uses.
 */
public interface y {
    void write(e_2 source, long byteCount) throws IOException;

    void flush() throws IOException;

    void close() throws IOException;
}

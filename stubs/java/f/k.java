package f;

import java.io.IOException;

/**
 * Okio 1 ForwardingSink under the name the code uses: passes every call on to its delegate.
 */
public abstract class k implements y {
    private final y _delegate;

    public k(y delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate == null");
        }
        _delegate = delegate;
    }

    @Override
    public void write(e_2 source, long byteCount) throws IOException {
        _delegate.write(source, byteCount);
    }

    @Override
    public void flush() throws IOException {
        _delegate.flush();
    }

    @Override
    public void close() throws IOException {
        _delegate.close();
    }
}

package f;

/**
 * Okio 1 Buffer under the name the code uses (b(bytes) = write, p() = readByteArray); hands on to
 * a real okio.Buffer.
 */
public final class e_2 {
    private final okio.Buffer _buffer;

    public e_2() {
        this(new okio.Buffer());
    }

    public e_2(okio.Buffer buffer) {
        _buffer = buffer;
    }

    /** The real buffer behind this name. */
    public okio.Buffer real() {
        return _buffer;
    }

    public e_2 b(byte[] source) {
        _buffer.write(source);
        return this;
    }

    public byte[] p() {
        return _buffer.readByteArray();
    }

    public void close() {
        _buffer.close();
    }
}

package co.prisator.hbmx.http;

import co.prisator.hbmx.HttpProgressIntf;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a RequestBody wrapper for Okhttp that can inject ourselves between the
 * normal RequestBody and the sink,
 * so that we get an opportunity to intercept bytes and report them back
 * to our progress listeners...
 */
public class ProgressRequestBody extends RequestBody {
    private static final Logger Log = LoggerFactory.getLogger(ProgressRequestBody.class);

    private final RequestBody _requestBody;
    private final HttpProgressIntf _progress;

    public ProgressRequestBody(RequestBody requestBody, HttpProgressIntf progress) {
        _requestBody = requestBody;
        _progress = progress;
    }

    @Override
    public MediaType contentType() {
        return _requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return _requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Body bytes pass through ProgressForwardingSink on their way to the real sink, which is
        // where progress is reported.
        BufferedSink bufferedSink = Okio.buffer(new ProgressForwardingSink(sink));
        _requestBody.writeTo(bufferedSink);
        // The flush pushes any bytes still held in bufferedSink through the forwarding sink before
        // writeTo returns.
        bufferedSink.flush();
    }

    private class ProgressForwardingSink extends ForwardingSink {
        public ProgressForwardingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            // Progress is reported only after the write succeeds, so a failing write reports
            // nothing.
            super.write(source, byteCount);
            if (_progress != null) {
                // Reports the size of this chunk, not a running total. A null _progress skips
                // reporting.
                _progress.dataAvailable((int) byteCount);
            }
        }
    }
}

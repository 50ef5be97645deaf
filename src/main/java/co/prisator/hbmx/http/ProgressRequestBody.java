package co.prisator.hbmx.http;

import co.prisator.hbmx.HttpProgressIntf;

import e.ae;
import e.y;

import f.e_2;
import f.g_2;
import f.k;
import f.p;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a RequestBody wrapper for Okhttp that can inject ourselves between the
 * normal RequestBody and the sink,
 * so that we get an opportunity to intercept bytes and report them back
 * to our progress listeners...
 */
public class ProgressRequestBody extends ae {
    private static final Logger Log = LoggerFactory.getLogger(ProgressRequestBody.class);

    private final ae _requestBody;
    private final HttpProgressIntf _progress;

    public ProgressRequestBody(ae requestBody, HttpProgressIntf progress) {
        _requestBody = requestBody;
        _progress = progress;
    }

    @Override
    public y contentType() {
        return _requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return _requestBody.contentLength();
    }

    @Override
    public void writeTo(g_2 sink) throws IOException {
        // Body bytes pass through ProgressForwardingSink on their way to the real sink, which is
        // where progress is reported.
        g_2 bufferedSink = p.a(new ProgressForwardingSink(sink));
        _requestBody.writeTo(bufferedSink);
        // The flush pushes any bytes still held in bufferedSink through the forwarding sink before
        // writeTo returns.
        bufferedSink.flush();
    }

    private class ProgressForwardingSink extends k {
        public ProgressForwardingSink(f.y delegate) {
            super(delegate);
        }

        @Override
        public void write(e_2 source, long byteCount) throws IOException {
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

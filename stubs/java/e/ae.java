package e;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import f.g_2;

/**
 * OkHttp 3 RequestBody under the name the code uses. A body of this name reaches OkHttp as a real
 * RequestBody whose calls come back here, the sink under the code's name.
 */
public abstract class ae {

    public abstract y contentType();

    public long contentLength() throws IOException {
        return -1;
    }

    public abstract void writeTo(g_2 sink) throws IOException;

    public static ae create(y contentType, byte[] content) {
        final RequestBody body = RequestBody.create(contentType == null ? null : contentType.real, content);
        return new ae() {
            @Override
            public y contentType() {
                MediaType mediaType = body.contentType();
                return mediaType == null ? null : new y(mediaType);
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(g_2 sink) throws IOException {
                body.writeTo(sink.real());
            }
        };
    }

    /** This body as OkHttp takes it. */
    RequestBody real() {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                y contentType = ae.this.contentType();
                return contentType == null ? null : contentType.real;
            }

            @Override
            public long contentLength() throws IOException {
                return ae.this.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                ae.this.writeTo(new g_2(sink));
            }
        };
    }
}

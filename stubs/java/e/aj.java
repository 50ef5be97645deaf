package e;

import java.io.IOException;

import okhttp3.ResponseBody;

import f.h;

/**
 * OkHttp 3 ResponseBody under the name the code uses (c() = source, d() = bytes); hands on to a
 * real okhttp3.ResponseBody.
 */
public final class aj {
    private final ResponseBody _body;

    public aj(ResponseBody body) {
        _body = body;
    }

    public h c() {
        return new h(_body.source());
    }

    public byte[] d() throws IOException {
        return _body.bytes();
    }
}

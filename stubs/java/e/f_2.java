package e;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * OkHttp 3 Call under the name the code uses (a() = execute, a(callback) = enqueue); hands on to a
 * real okhttp3.Call.
 */
public final class f_2 {
    private final Call _call;

    f_2(Call call) {
        _call = call;
    }

    public ai a() throws IOException {
        return new ai(_call.execute());
    }

    public void a(final g_2 callback) {
        _call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(f_2.this, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(f_2.this, new ai(response));
            }
        });
    }
}

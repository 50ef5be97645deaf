package e.a;

import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

/**
 * okhttp3.internal.Internal as the code reaches it (b.a(call, callback), the enqueue that
 * WebSocketCall.enqueue makes): enqueues the real web socket call with its listener.
 */
public final class d_2 {
    public static final d_2 b = new d_2();

    private d_2() {
    }

    public void a(WebSocketCall call, WebSocketListener listener) {
        call.enqueue(listener);
    }
}

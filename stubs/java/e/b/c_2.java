package e.b;

import java.io.IOException;

import e.ai;
import e.aj;
import f.e_2;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okio.Buffer;

/**
 * What WebSocketCall.enqueue hands to OkHttp for a listener, under the name the code uses: the real
 * listener that passes each event of the call on to the code's listener, under the code's names.
 */
public final class c_2 implements okhttp3.ws.WebSocketListener {
    private final d_2 _listener;

    public c_2(b_2 call, d_2 listener) {
        _listener = listener;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        _listener.onOpen(new a_2(webSocket), new ai(response));
    }

    @Override
    public void onFailure(IOException e, Response response) {
        _listener.onFailure(e, response == null ? null : new ai(response));
    }

    @Override
    public void onMessage(ResponseBody message) throws IOException {
        _listener.onMessage(new aj(message));
    }

    @Override
    public void onPong(Buffer payload) {
        _listener.onPong(new e_2(payload));
    }

    @Override
    public void onClose(int code, String reason) {
        _listener.onClose(code, reason);
    }
}

package e.b;

import java.io.IOException;

import f.e_2;

import okhttp3.ws.WebSocket;

/**
 * okhttp-ws 3 WebSocket under the name the code uses: a(payload) = sendPing, b() = close with the
 * normal closure code; hands on to the real web socket.
 */
public final class a_2 {
    private static final int NORMAL_CLOSURE = 1000;

    private final WebSocket _webSocket;

    a_2(WebSocket webSocket) {
        _webSocket = webSocket;
    }

    public void a(e_2 payload) throws IOException {
        _webSocket.sendPing(payload.real());
    }

    public void b() throws IOException {
        _webSocket.close(NORMAL_CLOSURE, null);
    }
}

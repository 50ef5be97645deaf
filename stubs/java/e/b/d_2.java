package e.b;

import java.io.IOException;

import e.ai;
import e.aj;
import f.e_2;

/**
 * okhttp-ws 3 WebSocketListener under the name the code uses.
 */
public interface d_2 {
    void onOpen(a_2 webSocket, ai response);

    void onFailure(IOException e, ai response);

    void onMessage(aj message) throws IOException;

    void onPong(e_2 payload);

    void onClose(int code, String reason);
}

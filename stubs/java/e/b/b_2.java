package e.b;

import e.ad;
import e.z;

import okhttp3.ws.WebSocketCall;

/**
 * okhttp-ws 3 WebSocketCall under the name the code uses: field a is the real call.
 */
public final class b_2 {
    public final WebSocketCall a;

    public b_2(z client, ad request) {
        a = WebSocketCall.create(client.real(), request.real());
    }
}

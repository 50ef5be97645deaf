/*
 * Connects the engine's WebSocket callbacks to OkHttp's websocket client. open starts an
 * asynchronous connect with a new client and listener. The listener keeps the socket that onOpen
 * hands over and turns OkHttp events into didOpen, didReceiveData, didReceivePong, didClose and
 * didFail. close and sendPing act through the current listener and do nothing once close has
 * cleared it.
 */
package co.prisator.hbmx;

import android.util.Log;

import co.prisator.hbmx.tasks.Task;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okhttp3.OkHttpClient;

import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;
import java.util.HashMap;

public class PlatformWebSocket implements WebSocketIntf {

    private SocketListener _socketListener;
    private WebSocketCallbackIntf _callbacks;

    @Override
    public void open(String url, WebSocketCallbackIntf callbacks) {
        _socketListener = new SocketListener();
        _callbacks = callbacks;

        Request request = new Request.Builder()
                .url(url)
                .build();

        OkHttpClient client = new OkHttpClient();
        // enqueue returns at once; the outcome arrives through the listener's onOpen or onFailure.
        WebSocketCall webSocketCall = WebSocketCall.create(client, request);
        webSocketCall.enqueue(_socketListener);
    }

    @Override
    public void close() {
        if (_socketListener != null) {
            // The listener's close only queues the socket close on a task, so this returns before
            // the socket is closed.
            _socketListener.close();
            _socketListener = null;
        }
    }

    @Override
    public void send(byte[] buffer) {}

    @Override
    public void sendPing(byte[] buffer) {
        if (_socketListener != null) {
            _socketListener.sendPing(buffer);
        }
    }

    /**
     * Inner class, so every event reaches the outer _callbacks field set by open.
     */
    class SocketListener implements WebSocketListener {

        WebSocket _socket;

        private SocketListener() {}

        @Override
        public void onOpen(WebSocket socket, Response response) {
            _socket = socket;
            _callbacks.didOpen();
        }

        @Override
        public void onMessage(ResponseBody  message) throws IOException  {
            BufferedSource source = message.source();
            byte[] data;
            try {
                data = source.readByteArray();
            } finally {
                source.close();
            }
            _callbacks.didReceiveData(data);
        }

        @Override
        public void onPong(Buffer payload) {
            try {
                payload.readByteArray();
            } finally {
                payload.close();
            }

            _callbacks.didReceivePong(null);
        }

        @Override
        public void onClose(int code, String reason) {
            _callbacks.didClose();
        }

        @Override
        public void onFailure(IOException e, Response response) {
            String description = e.getMessage();
            // OkHttp exceptions may carry no message, so a fixed description is used instead.
            if (description == null) {
                description = "socket connect failure";
            }

            Status status = new Status(ErrorCode.FAILED_TO_CONNECT, description, PlatformWebSocket.class.getSimpleName(), 0, new HashMap<String, String>());

            _callbacks.didFail(status);
        }

        public void close() {
            new Task<Void>() {
                @Override
                public Void access() {
                    synchronized(SocketListener.this) {
                        if (_socket != null) {
                            try {
                                // Close code 1000 is the WebSocket normal closure; a failure is
                                // logged, not thrown.
                                _socket.close(1000, null);
                            } catch (Exception e) {
                                Log.w("HBMX", "Failed to close socket", e);
                            }
                        }
                        return null;
                    }
                }
            }.submit();
        }

        public void sendPing(byte[] buffer) {
            try {
                // Sends on the socket that onOpen stored; an IOException is logged and dropped.
                _socket.sendPing(new Buffer().write(buffer));
            } catch (IOException e) {
                Log.w("HBMX", "Failed to send ping", e);
            }
        }
    }
}

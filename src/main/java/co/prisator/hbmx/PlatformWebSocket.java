package co.prisator.hbmx;

import android.util.Log;

import co.prisator.hbmx.tasks.Task;

import e.a.d_2;
import e.ad;
import e.ai;
import e.aj;
import e.b.a_2;
import e.b.b_2;
import e.b.c_2;
import e.z;

import f.e_2;
import f.h;

import java.io.IOException;
import java.util.HashMap;

public class PlatformWebSocket implements WebSocketIntf {

    private SocketListener _socketListener;
    private WebSocketCallbackIntf _callbacks;

    @Override
    public void open(String url, WebSocketCallbackIntf callbacks) {
        _socketListener = new SocketListener();
        _callbacks = callbacks;

        ad request = new ad.a_2()
                .a(url)
                .a();

        z client = new z();
        b_2 webSocketCall = new b_2(client, request);
        d_2.b.a(webSocketCall.a, new c_2(webSocketCall, _socketListener));
    }

    @Override
    public void close() {
        if (_socketListener != null) {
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
     * Receives socket events and forwards each one to _callbacks.
     */
    class SocketListener implements e.b.d_2 {

        a_2 _socket;

        private SocketListener() {}

        @Override
        public void onOpen(a_2 socket, ai response) {
            _socket = socket;
            _callbacks.didOpen();
        }

        @Override
        public void onMessage(aj  message) throws IOException  {
            h source = message.c();
            byte[] data;
            try {
                // The source is always closed, even when reading it fails.
                data = source.p();
            } finally {
                source.close();
            }
            _callbacks.didReceiveData(data);
        }

        @Override
        public void onPong(e_2 payload) {
            try {
                // The pong payload is read and dropped; the callback always gets null.
                payload.p();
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
        public void onFailure(IOException e, ai response) {
            String description = e.getMessage();
            if (description == null) {
                description = "socket connect failure";
            }

            // Every failure, whatever its cause, is reported as FAILED_TO_CONNECT.
            Status status = new Status(ErrorCode.FAILED_TO_CONNECT, description, PlatformWebSocket.class.getSimpleName(), 0, new HashMap<String, String>());

            _callbacks.didFail(status);
        }

        public void close() {
            // Closing runs as a background task so the caller does not block on socket shutdown.
            new Task<Void>() {
                @Override
                public Void access() {
                    synchronized(SocketListener.this) {
                        if (_socket != null) {
                            try {
                                _socket.b();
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
                // Throws NullPointerException if called before onOpen has set _socket.
                _socket.a(new e_2().b(buffer));
            } catch (IOException e) {
                Log.w("HBMX", "Failed to send ping", e);
            }
        }
    }
}

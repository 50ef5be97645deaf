/*
 * Declares a web socket transport that opens with a URL and callback, sends data and pings, and
 * closes.
 */
package co.prisator.hbmx;

public interface WebSocketIntf {
    public abstract void open(String url, WebSocketCallbackIntf callback);
    public abstract void close();
    public abstract void send(byte[] bytes);
    public abstract void sendPing(byte[] bytes);
}

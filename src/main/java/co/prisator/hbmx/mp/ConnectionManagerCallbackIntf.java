/*
 * Single callback that receives each new ConnectionStatus through onConnectionChange.
 */
package co.prisator.hbmx.mp;

public interface ConnectionManagerCallbackIntf
{
    void onConnectionChange(ConnectionStatus connectionStatus);
}

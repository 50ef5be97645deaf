/*
 * Looks up one message by xid. DataLayerIntf.setTables receives an implementation of this
 * interface.
 */
package co.prisator.hbmx.mp;

public interface MessageTableIntf {
    MessageIntf queryByXid(String xid);
}

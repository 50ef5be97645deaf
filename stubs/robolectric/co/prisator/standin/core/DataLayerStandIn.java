/*
 * Stand-in for the native core's data layer (DataLayerIntf): keeps the app's message and user tables, through
 * which the core stand-in reads and writes rows.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.mp.DataLayerIntf;
import co.prisator.hbmx.mp.MessageTableIntf;
import co.prisator.hbmx.mp.UserTableIntf;

final class DataLayerStandIn extends DataLayerIntf {
    private final HbmxCore _core;

    DataLayerStandIn(HbmxCore core) {
        _core = core;
    }

    @Override
    public void setTables(MessageTableIntf mMessages, UserTableIntf mUsers) {
        _core.messages = mMessages;
        _core.users = mUsers;
    }
}

/*
 * Pattern layout that maps the date conversion words d and date to USDateConverter. It appends the
 * current user, session and device IDs, plus a newline, to every formatted line.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;

import co.prisator.common.ModelLibrary;
import co.prisator.common.models.User;
import co.prisator.hbmx.PlatformKeyValueStore;

public class IdAppendingLayout extends PatternLayout {
  public IdAppendingLayout() {
    this.defaultConverterMap.put("d", USDateConverter.class.getName());
    this.defaultConverterMap.put("date", USDateConverter.class.getName());
  }

  @Override
  public String doLayout(ILoggingEvent event) {
    String originalMessage = super.doLayout(event);

    ModelLibrary modelLibrary = ModelLibrary.getInstance();
    PlatformKeyValueStore preferences = PlatformKeyValueStore.getInstance();

    String sessionID = modelLibrary.getSessionID();
    String userID = User.currentUserXid();
    String deviceID = modelLibrary.getDeviceID();

    // Example: "msg" becomes "msg uid=U sid=S did=D" followed by a newline; an ID that is null
    // prints as "null".
    return originalMessage + " uid=" + userID + " sid=" + sessionID + " did=" + deviceID + "\n";
  }
}

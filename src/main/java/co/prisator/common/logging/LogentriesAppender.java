/*
 * Builds a plain PatternLayout from the suffix pattern, attaches it to the appender's context and
 * starts it before returning it.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;

public class LogentriesAppender extends com.logentries.logback.LogentriesAppender {
  @Override
  public Layout<ILoggingEvent> buildLayout() {
    PatternLayout layout = new PatternLayout();

    layout.setPattern(getSuffixPattern());
    layout.setContext(getContext());
    layout.start();

    return layout;
  }
}

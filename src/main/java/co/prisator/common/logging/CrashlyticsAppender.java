/*
 * Logback appender that formats each event with its encoder's layout and passes the text to Crashlytics.log;
 * for ERROR or higher it also passes a Throwable to Crashlytics.logException. An event with no attached throwable
 * gets a synthetic Exception that carries the formatted message.
 */
package co.prisator.common.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.AppenderBase;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashlyticsAppender extends AppenderBase<ILoggingEvent> {

  private PatternLayoutEncoder encoder;
  private static final Logger Log = LoggerFactory.getLogger(CrashlyticsAppender.class);

  @Override
  public void start() {
    // Without an encoder and a layout the appender stays stopped, so append returns early instead
    // of failing on encoder.getLayout().
    if (encoder == null || encoder.getLayout() == null) {
      addError("No layout set for the appender named [" + name + "].");
    } else {
      super.start();
    }
  }

  @Override
  protected void append(ILoggingEvent eventObject) {
    if (!isStarted()) {
      return;
    }


    String s = encoder.getLayout().doLayout(eventObject);
    Crashlytics.log(s);

    if (eventObject.getLevel().isGreaterOrEqual(Level.ERROR)) {

      Throwable t = null;
      ThrowableProxy throwableProxy = (ThrowableProxy) eventObject.getThrowableProxy();

      if (throwableProxy != null && throwableProxy.getThrowable() != null) {
        t = throwableProxy.getThrowable();
      } else {
        t = new Exception(eventObject.getFormattedMessage());
        // The new Exception's trace starts inside logback and inside this class. Frames whose text
        // contains either name are dropped, so the reported trace begins at the code that logged.
        StackTraceElement[] stackTrace = t.getStackTrace();
        List<StackTraceElement> trace = new ArrayList<StackTraceElement>();
        for (StackTraceElement line : stackTrace) {
          if (line.toString().contains("ch.qos.logback") || line.toString().contains("CrashlyticsAppender")) {
            continue;
          }

          trace.add(line);
        }

        StackTraceElement[] elements = new StackTraceElement[trace.size()];
        elements = trace.toArray(elements);

        t.setStackTrace(elements);
      }

      Crashlytics.logException(t);
      Log.debug("Logging non-fatal event to Crashlytics");
    }
  }

  public void setEncoder(PatternLayoutEncoder encoder) {
    this.encoder = encoder;
  }
}

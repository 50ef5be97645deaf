/*
 * Formats millisecond timestamps with a US-locale pattern and reuses the last string when the same
 * timestamp comes again. The lock guards both the cache and the SimpleDateFormat, which is not
 * thread-safe.
 */
package co.prisator.common.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class USCachingDateFormatter {
  long lastTimestamp = -1;
  String cachedStr = null;
  final SimpleDateFormat sdf;

  public USCachingDateFormatter(String pattern) {
    sdf = new SimpleDateFormat(pattern, Locale.US);
  }

  public final String format(long now) {
    synchronized (this) {
      if (now != lastTimestamp) {
        lastTimestamp = now;
        cachedStr = sdf.format(new Date(now));
      }
      return cachedStr;
    }
  }

  public void setTimeZone(TimeZone tz) {
    sdf.setTimeZone(tz);
  }
}

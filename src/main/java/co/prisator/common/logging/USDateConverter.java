/*
 * Logback converter for the d and date conversion words (see IdAppendingLayout). Its first option
 * is the date pattern (ISO8601 when absent), its second an optional time zone id; dates are
 * written with US-locale names.
 */
package co.prisator.common.logging;

import java.util.List;
import java.util.TimeZone;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.CoreConstants;

public class USDateConverter extends ClassicConverter {
  USCachingDateFormatter formatter = null;

  @Override
  public void start() {
    String datePattern = getFirstOption();
    if (datePattern == null || datePattern.equals(CoreConstants.ISO8601_STR)) {
      datePattern = CoreConstants.ISO8601_PATTERN;
    }
    formatter = new USCachingDateFormatter(datePattern);

    List<String> optionList = getOptionList();
    if (optionList != null && optionList.size() > 1) {
      formatter.setTimeZone(TimeZone.getTimeZone(optionList.get(1)));
    }
    super.start();
  }

  @Override
  public String convert(ILoggingEvent event) {
    return formatter.format(event.getTimeStamp());
  }
}

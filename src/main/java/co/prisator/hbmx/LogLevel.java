package co.prisator.hbmx;

/**
 * Severity of a log line that the native core hands to BaseCallbackIntf.logPrint.
 */
public enum LogLevel {
    ERROR,
    WARN,
    INFO,
    DBG;
}

package org.c;

/**
 * The SLF4J Logger under the name the code uses: hands every call on to a real org.slf4j.Logger
 * (backed by logback-android). Only the overloads the code calls.
 */
public final class c_2 {
    private final org.slf4j.Logger _logger;

    c_2(org.slf4j.Logger logger) {
        _logger = logger;
    }

    public void trace(String msg) {
        _logger.trace(msg);
    }

    public void trace(String format, Object arg) {
        _logger.trace(format, arg);
    }

    public void debug(String msg) {
        _logger.debug(msg);
    }

    public void debug(String format, Object arg) {
        _logger.debug(format, arg);
    }

    public void debug(String format, Object... arguments) {
        _logger.debug(format, arguments);
    }

    public void debug(String msg, Throwable t) {
        _logger.debug(msg, t);
    }

    public void info(String msg) {
        _logger.info(msg);
    }

    public void info(String format, Object arg1, Object arg2) {
        _logger.info(format, arg1, arg2);
    }

    public void info(String msg, Throwable t) {
        _logger.info(msg, t);
    }

    public void warn(String msg) {
        _logger.warn(msg);
    }

    public void warn(String format, Object arg) {
        _logger.warn(format, arg);
    }

    public void warn(String format, Object arg1, Object arg2) {
        _logger.warn(format, arg1, arg2);
    }

    public void warn(String msg, Throwable t) {
        _logger.warn(msg, t);
    }

    public void error(String msg) {
        _logger.error(msg);
    }

    public void error(String format, Object arg) {
        _logger.error(format, arg);
    }

    public void error(String msg, Throwable t) {
        _logger.error(msg, t);
    }
}

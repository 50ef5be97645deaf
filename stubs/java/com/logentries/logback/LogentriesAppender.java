/*
 * Stand-in for the Logentries logback appender (com.logentries.logback.LogentriesAppender), on the real logback
 * AppenderBase. The Logentries service can't be reached from here: the appender takes its settings (token,
 * SSL, syslog facility, layout; buildLayout() when no layout is set) and drops the events it is given.
 */
package com.logentries.logback;

import ch.qos.logback.classic.PatternLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

public class LogentriesAppender extends AppenderBase<ILoggingEvent> {
    private String _token;
    private boolean _ssl;
    private String _facility = "USER";
    private Layout<ILoggingEvent> _layout;

    public void setToken(String token) {
        _token = token;
    }

    public void setSsl(boolean ssl) {
        _ssl = ssl;
    }

    public void setFacility(String facility) {
        _facility = facility;
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        _layout = layout;
    }

    public String getSuffixPattern() {
        return "[%thread] %logger %msg";
    }

    public Layout<ILoggingEvent> buildLayout() {
        PatternLayout layout = new PatternLayout();
        layout.setPattern(getSuffixPattern());
        layout.setContext(getContext());
        layout.start();
        return layout;
    }

    @Override
    public void start() {
        if (_layout == null) {
            _layout = buildLayout();
        }
        addInfo("Logentries stand-in started: facility " + _facility + ", ssl " + _ssl + ", token "
                + (_token == null || _token.isEmpty() ? "missing" : "set") + "; events are not sent");
        super.start();
    }

    @Override
    protected void append(ILoggingEvent event) {
        // No Logentries service here: the event is dropped.
    }
}

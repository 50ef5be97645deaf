/*
 * Shadow of the native core's trace-log manager factory (TraceLogManagerIntf.create, a static native of
 * hbmx_android): the core's rolling policy for the app's trace logs in the given directory (5 files of at most
 * 5 MiB, rolled each hour); error lines and archived files are logged.
 */
package co.prisator.standin.core;

import co.prisator.hbmx.LogLevel;
import co.prisator.hbmx.TraceLogManagerIntf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TraceLogManagerIntf.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
public class ShadowTraceLogManagerIntf {
    static final long MAX_FILE_SIZE_BYTES = 5L * 1024 * 1024;
    static final int MAX_FILES = 5;
    static final int ROLLING_FREQ_SECONDS = 3600;

    @Implementation
    protected static TraceLogManagerIntf create(String path) {
        HbmxCore core = HbmxCore.get();
        return new TraceLogManagerIntf() {
            @Override
            public void errorLogReceived(LogLevel logLevel) {
                core.log(LogLevel.DBG, "TraceLog.cpp", "error line at " + logLevel + " in " + path);
            }

            @Override
            public void logFileArchived(String relativePath, long sizeBytes) {
                core.log(LogLevel.DBG, "TraceLog.cpp", "archived " + relativePath + " (" + sizeBytes + " bytes)");
            }

            @Override
            public long getMaxFileSizeBytes() {
                return MAX_FILE_SIZE_BYTES;
            }

            @Override
            public int getMaxFiles() {
                return MAX_FILES;
            }

            @Override
            public int getRollingFreqSeconds() {
                return ROLLING_FREQ_SECONDS;
            }
        };
    }
}

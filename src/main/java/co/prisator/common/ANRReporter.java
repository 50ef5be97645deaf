/*
 * Watches the main thread for hangs and turns a hang into a crash report. start() creates and
 * starts an ANRWatchDog thread with a listener. The listener runs only when no debugger is
 * attached and an activity is in the foreground. It trims the stack trace, builds a message naming
 * the current activity, notifies BaseIntf and Analytics, then throws. stop() interrupts the
 * thread. CommonApplication calls start() and stop() as the app enters the foreground and the
 * background.
 */
package co.prisator.common;

import android.app.Activity;
import android.os.Debug;

import co.prisator.common.logging.Analytics;
import co.prisator.common.ui.screens.base.BaseActionBarActivity;
import co.prisator.hbmx.BaseIntf;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;

public class ANRReporter {
    private static final Logger Log = LoggerFactory.getLogger(ANRReporter.class);
    /**
     * The current watchdog thread, or null before the first start(); it is replaced rather than
     * restarted, since a Java Thread cannot be started twice.
     */
    private ANRWatchDog _watchdog;

    public void start() {
        // A live watchdog is left running, so repeated foreground events do not stack up threads;
        // one that has been interrupted and has ended is replaced by a fresh instance.
        if (_watchdog == null || !_watchdog.isAlive()) {
            // The timeout is in milliseconds, so the main thread must be blocked for about 10
            // seconds before the listener fires.
            _watchdog = new ANRWatchDog(10000);
            _watchdog._anrListener = new ANRWatchDog.ANRListener() {
                @Override
                public void onAppNotResponding(ANRError anrError) {
                    // Paused breakpoints would look like hangs, and a hang with no current
                    // activity is not reported, so both cases return without throwing.
                    if (!Debug.isDebuggerConnected() && CommonApplication.getInstance().isInForeground()) {
                        StackTraceElement[] fullStackTrace = anrError.fillInStackTrace().getStackTrace();
                        boolean pruneStackTrace = false;
                        ArrayList<StackTraceElement> prunedStackTrace = new ArrayList<StackTraceElement>();
                        // Keeps every frame from the first one whose class name contains the
                        // marker substring onward. For example, frames [A, B-marker, C] become
                        // [B-marker, C].
                        for (StackTraceElement stackElement : fullStackTrace) {
                            if (!pruneStackTrace && stackElement.getClassName().contains("marco")) {
                                pruneStackTrace = true;
                            }
                            if (pruneStackTrace) {
                                prunedStackTrace.add(stackElement);
                            }
                        }
                        // If no frame matched, the list is empty, so the full trace is put back
                        // instead of an empty one.
                        if (pruneStackTrace) {
                            anrError.setStackTrace(prunedStackTrace.toArray(new StackTraceElement[0]));
                        } else {
                            // Restore entire stack trace
                            anrError.setStackTrace(fullStackTrace);
                        }

                        String errorDescription = "ANR - Application Not Responding";
                        Activity currentActivity = CommonApplication.getInstance().getCurrentActivity();
                        if (currentActivity != null) {
                            errorDescription += " - Activity: " + currentActivity.getClass().getSimpleName();

                            if (currentActivity instanceof BaseActionBarActivity) {
                                errorDescription += " UIConfig: " + ((BaseActionBarActivity) currentActivity).describeUIConfiguration();
                            }
                        }

                        BaseIntf.didHang();
                        Analytics.getInstance().crashDetected(true);

                        // The ANRError is attached as the cause, so the pruned trace travels with
                        // the crash; the exception leaves the listener on the watchdog thread.
                        throw new RuntimeException(errorDescription, anrError);
                    }
                }
            };
            _watchdog.start();
        }
    }

    public void stop() {
        if (_watchdog != null) {
            _watchdog.interrupt();
        }
    }
}

/*
 * Measures elapsed time per tag with System.nanoTime. start sets a start mark and a split mark,
 * getSplitTime reports time since the last split and moves that mark, getTotalTime reports time
 * since start, and stop forgets the tag. All state lives in two static maps guarded by the class
 * lock.
 */
package co.prisator.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stopwatch {
    private static final Logger Log = LoggerFactory.getLogger(Stopwatch.class);

    private static final Map<String, Long> _timers = new HashMap<String, Long>();
    private static final Map<String, Long> _splits = new HashMap<String, Long>();

    public synchronized static void start(final String tag) {
        final long time = System.nanoTime();
        _timers.put(tag, time);
        _splits.put(tag, time);
    }

    /**
     * Returns nanoseconds since start or the previous split, or -1 for an unknown tag, and resets
     * the split mark to now.
     */
    public static synchronized long getSplitTime(final String tag) {
        final long current = System.nanoTime();

        long result;
        if (!_splits.containsKey(tag)) {
            result = -1;
        } else {
            result = current - _splits.get(tag);
            _splits.put(tag, current);
        }
        return result;
    }

    public static synchronized long getTotalTime(final String tag) {
        final long current = System.nanoTime();

        long result;
        if (!_timers.containsKey(tag)) {
            result = -1;
        } else {
            result = current - _timers.get(tag);
        }
        return result;
    }

    public static synchronized void stop(final String tag) {
        if (_timers.containsKey(tag)) {
            _timers.remove(tag);
            _splits.remove(tag);
        }
    }

    public static synchronized void log(final String tag, final String callSite) {
        // The split is read first, so logging also moves the split mark, and the next log reports
        // time since this one.
        final long split = getSplitTime(tag);
        final long total = getTotalTime(tag);
        if (total != -1 && split != -1) {
            Log.debug(tag + ": " + callSite + " [split: " + toSeconds(split) + "s total: " + toSeconds(total) + "s]");
        }
    }

    private static String toSeconds(final long time) {
        // Converts nanoseconds to seconds with three decimals, so 1500000000 becomes "1.500".
        // Locale.US keeps the decimal separator a period.
        return String.format(Locale.US, "%.3f", time / 1000000000.0d);
    }
}

/*
 * Times named tasks across threads with one static ConcurrentHashMap of System.nanoTime start
 * values. start records a start, peek measures without clearing it, and stop measures and forgets
 * the id. toFormattedString turns a nanosecond duration into minutes, seconds and milliseconds.
 */
package com.obvetia.aims.core.infrastructure.batch;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class ConcurrentStopWatch {

    //~ Static variables / initializers ----------------------------------------

    private static final ConcurrentHashMap<String, Long> stopWatch = new ConcurrentHashMap<>();

    //~ Public methods ---------------------------------------------------------

    public static void start(final String taskId) {
        // Starting an id again overwrites its earlier start value.
        stopWatch.put(taskId, System.nanoTime());
    }

    public static long stop(final String taskId) {
        // start must have run for the same id; otherwise remove returns null and unboxing it
        // throws NullPointerException.
        return System.nanoTime() - stopWatch.remove(taskId);
    }

    public static long peek(final String taskId) {
        return System.nanoTime() - stopWatch.get(taskId);
    }

    public static String toFormattedString(final long durationNanos) {
        final long durationMinutes = TimeUnit.NANOSECONDS.toMinutes(durationNanos);
        // Each unit subtracts what the larger units already took: 125,500,000,000 ns gives 2
        // minutes, then 125 − 120 = 5 seconds, then 125,500 − 120,000 − 5,000 = 500 milliseconds.
        final long durationSeconds = TimeUnit.NANOSECONDS.toSeconds(durationNanos) - TimeUnit.MINUTES.toSeconds(
            durationMinutes);

        final long durationMillis = TimeUnit.NANOSECONDS.toMillis(durationNanos)
                                    - TimeUnit.MINUTES.toMillis(durationMinutes)
                                    - TimeUnit.SECONDS.toMillis(durationSeconds);

        return durationMinutes + " minutes, " + durationSeconds + " seconds, " + durationMillis + " milliseconds";
    }
}

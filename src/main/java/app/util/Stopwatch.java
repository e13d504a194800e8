/*
 * Measures time since start() using System.nanoTime and renders it as text. elapsed and toString
 * both read running and startNanos, so both give 0 until start has been called. toString picks the
 * largest unit that holds at least one whole unit and prints four significant digits.
 */
package app.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.check.Checks;

public final class Stopwatch {
    public boolean running;
    public long startNanos;

    /**
     * Returns nanoseconds since start(), or 0 when not running.
     */
    public final long elapsed() {
        long nano;
        if (running) {
            nano = System.nanoTime() - startNanos;
        } else {
            nano = 0;
        }
        return nano;
    }

    public final void start() {
        // The state check is given false on a second call, so start works only while the stopwatch
        // is not running.
        Checks.checkState("This stopwatch is already running.", !running);
        running = true;
        startNanos = System.nanoTime();
    }

    @Override
    public final String toString() {
        long timeNanos;
        if (this.running) {
            timeNanos = System.nanoTime() - this.startNanos;
        } else {
            timeNanos = 0;
        }
        TimeUnit unit = TimeUnit.DAYS;
        TimeUnit timeUnit = TimeUnit.NANOSECONDS;
        // Starting from DAYS, each step moves to the next smaller unit while the whole count in
        // the current unit is 0. For 90,000,000 ns, DAYS through SECONDS convert to 0 and
        // MILLISECONDS gives 90, so milliseconds are chosen.
        if (unit.convert(timeNanos, timeUnit) <= 0) {
            unit = TimeUnit.HOURS;
            if (unit.convert(timeNanos, timeUnit) <= 0) {
                unit = TimeUnit.MINUTES;
                if (unit.convert(timeNanos, timeUnit) <= 0) {
                    unit = TimeUnit.SECONDS;
                    if (unit.convert(timeNanos, timeUnit) <= 0) {
                        unit = TimeUnit.MILLISECONDS;
                        if (unit.convert(timeNanos, timeUnit) <= 0) {
                            unit = TimeUnit.MICROSECONDS;
                            if (unit.convert(timeNanos, timeUnit) <= 0) {
                                // When even microseconds give 0, nanoseconds are used; this
                                // includes a time of 0 before start.
                                unit = timeUnit;
                            }
                        }
                    }
                }
            }
        }
        // Divides by the number of nanoseconds in one chosen unit, keeping the fraction.
        // 90,000,000 / 1,000,000 gives 90.0 rather than a truncated count.
        double value = (double) timeNanos / (timeUnit.convert(1L, unit));
        // reading the field makes sure Defaults (and its logger) is initialized
        int level = Defaults.DEFAULT_LEVEL;
        String strUnit;
        switch (unit) {
            case NANOSECONDS:
                strUnit = "ns";
                break;
            case MICROSECONDS:
                strUnit = "\u03bcs";
                break;
            case MILLISECONDS:
                strUnit = "ms";
                break;
            case SECONDS:
                strUnit = "s";
                break;
            case MINUTES:
                strUnit = "min";
                break;
            case HOURS:
                strUnit = "h";
                break;
            case DAYS:
                strUnit = "d";
                break;
            default:
                throw new AssertionError();
        }
        // %.4g with Locale.ROOT gives four significant digits and a dot as the decimal separator,
        // so the example above prints 90.00 ms.
        return String.format(Locale.ROOT, "%.4g", value) + " " + strUnit;
    }
}

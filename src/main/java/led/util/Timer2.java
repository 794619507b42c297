/*
 * Simple wall-clock stopwatch. create starts timing immediately, restart resets the start and
 * returns the same object for chaining, and logElapsed reports the milliseconds since the last
 * start through the reporter's info channel.
 */
package led.util;

import led.core.LedReporter;

/**
 * Timer.
 * 
 *
 */
public class Timer2 {

    /**
     * Start time from System.currentTimeMillis; elapsed values can jump if the system clock is
     * changed.
     */
    long startMillis;

    public static Timer2 create() {
        return new Timer2();
    }

    private Timer2() {
        restart();
    }

    public Timer2 restart() {
        startMillis = System.currentTimeMillis();
        return this;
    }

    public long elapsedMillis() {
        long end = System.currentTimeMillis();
        return end - startMillis;
    }

    /**
     * Logs "<message> time: <ms>" and returns the same millisecond value without restarting the
     * timer.
     */
    public long logElapsed(String message) {
        long elapsedMillis = elapsedMillis();
        LedReporter.getReporter().info(message + " time: " + elapsedMillis);
        return elapsedMillis;
    }
}

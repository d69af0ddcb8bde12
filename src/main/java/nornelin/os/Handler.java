package nornelin.os;

/**
 * Runs runnables in order on one thread, now or after a delay.
 */
public interface Handler {
    boolean post(Runnable runnable);

    boolean postDelayed(Runnable runnable, int delayMillis);

    /**
     * Removes the runnable if it is still waiting to run.
     */
    void cancel(Runnable runnable);

    /**
     * Drops what is still waiting and stops the handler's own thread, if it has one.
     */
    void cleanup();

    /**
     * Makes a handler that was cleaned up accept runnables again.
     */
    void restart();
}

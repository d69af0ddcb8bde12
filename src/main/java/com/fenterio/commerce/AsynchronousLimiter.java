/*
 * Runs a blocking Limiter acquire on a background thread and reports the result through a
 * Listener, allowing one pending acquire at a time. The audio and bluetooth flags fixed at
 * construction go with every limiter call.
 */
package com.fenterio.commerce;

class AsynchronousLimiter {
    public interface Listener {
        void acquired();
        void notAcquired();
    }

    private final Limiter limiter;
    private final boolean audio;
    private final boolean bluetooth;
    private volatile Thread thread;

    public AsynchronousLimiter(boolean audio, boolean bluetooth) {
        this.audio = audio;
        this.bluetooth = bluetooth;
        this.limiter = new Limiter();
    }

    public synchronized void acquire(final String tag, final Listener listener, final int timeoutInSeconds) {
        if (null == this.thread) {
            this.thread = new Thread(() -> {
                final boolean acquired = limiter.acquire(tag, timeoutInSeconds, audio, bluetooth);
                // Cleared before the listener runs, so a callback may start a new acquire.
                AsynchronousLimiter.this.thread = null;
                if (acquired)
                    listener.acquired();
                else
                    listener.notAcquired();
            });
            this.thread.start();
        } else {
            // A second acquire while one is pending is refused at once.
            listener.notAcquired();
        }
    }

    public synchronized void release() {
        this.limiter.release(this.audio, this.bluetooth);
    }

    public synchronized void abandon() {
        if (null != this.thread) {
            this.thread.interrupt();
        }
        this.limiter.release(this.audio, this.bluetooth);
    }
}

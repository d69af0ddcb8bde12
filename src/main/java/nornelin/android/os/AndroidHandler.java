package nornelin.android.os;

import android.os.HandlerThread;

import nornelin.os.Handler;

/**
 * Handler backed by an Android handler. Built without arguments it runs on a looper thread of its
 * own, which cleanup stops and restart starts again; built over a given Android handler it runs on
 * that handler's looper, which stays its owner's.
 */
public class AndroidHandler implements Handler {
    private static final String THREAD_NAME = "AndroidHandler";

    private final boolean ownsThread;
    private HandlerThread thread;
    private boolean stopped;
    private volatile android.os.Handler handler;

    public AndroidHandler() {
        ownsThread = true;
        startThread();
    }

    public AndroidHandler(android.os.Handler handler) {
        ownsThread = false;
        this.handler = handler;
    }

    private void startThread() {
        thread = new HandlerThread(THREAD_NAME);
        thread.start();
        handler = new android.os.Handler(thread.getLooper());
    }

    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, int delayMillis) {
        return handler.postDelayed(runnable, delayMillis);
    }

    @Override
    public void cancel(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }

    @Override
    public synchronized void cleanup() {
        handler.removeCallbacksAndMessages(null);
        if (ownsThread) {
            thread.quitSafely();
            stopped = true;
        }
    }

    @Override
    public synchronized void restart() {
        // Only a thread that was stopped is replaced; a running one keeps its queue.
        if (stopped) {
            startThread();
            stopped = false;
        }
    }
}

/*
 * Hands one value from a producer thread to a waiting consumer. done stores the value and wakes
 * every waiter on the shared lock. waitForResult takes the stored value, waiting first if none has
 * arrived yet.
 */
package com.alnolix.tem.library.android.Config;

public class Semaphore<T> {

    /**
     * Zero-length array used only as the monitor for synchronized, wait and notifyAll.
     */
    private Object[] lock = new Object[0];
    private T result;

    public void done (T result) {
        synchronized (lock) {
            this.result = result;
            lock.notifyAll();
        }
    }

    public T getResult () { return this.result; }

    public T waitForResult () {
        return waitForResult(0L);
    }

    /**
     * A milis of 0 waits with no time limit, as Object.wait does. If the wait ends and nothing has
     * been stored, the method returns null.
     */
    public T waitForResult (long milis) {
        T result = null;

        try {
            synchronized (lock) {
                result = this.result;
                if (result != null) {
                    // Taking the value clears it, so a stored result is returned by one
                    // waitForResult call; getResult reads it without clearing.
                    this.result = null;
                } else {
                    lock.wait(milis);
                    result = this.result;
                    this.result = null;
                }
            }
        } catch(InterruptedException ex) {
            ex.printStackTrace();
            // Sets the interrupt flag again, since wait clears it when it throws; the method then
            // returns null.
            Thread.currentThread().interrupt();
        }
        return result;
    }
}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.logging.CommerceLogger;

/**
 * Set and wait for the completion of a task
 */
class TaskCompletionWaiter {
    private final String logPrefix;
    private final CommerceLogger logger;
    /**
     * Volatile so the check outside the lock sees a signal from another thread. It is never reset,
     * so one waiter serves one task.
     */
    private volatile boolean completed;
    private Object lock = new Object();

    TaskCompletionWaiter(CommerceLogger logger, String logPrefix) {
        this.logger = logger;
        this.logPrefix = logPrefix;
    }

    /**
     * This method should be called inside the task when completes. This sends a signal
     * so that the blocking method waitForCompletion() can unblock.
     */
    void signalCompletion() {
        logger.debug(logPrefix + " enters signalCompletion");

        synchronized (lock) {
            completed = true;

            logger.debug(logPrefix + " signals task complete");

            lock.notifyAll();
        }
    }

    /**
     * This method will block and wait for completion. If the completion signal was sent, when entering this method, this returns immediately
     * @param waitTimeoutInMills the timeout period in milli-seconds, set 0 for infinity
     * @return the task completion result, true if completed, false if not completed, e.g. time out
     */
    boolean waitForCompletion(long waitTimeoutInMills) {
        logger.debug(logPrefix + " enters waitForTaskToComplete");

        if (!completed) {
            synchronized (lock) {
                // Checked again under the lock. A signal arriving between the two checks would
                // otherwise be missed, and the wait would block until timeout.
                if (!completed) {
                    try {
                        logger.debug(logPrefix + " wait for signal to complete");
                        // Zero or a negative timeout waits without limit. An interrupt or a
                        // spurious wakeup ends the wait early, and false is returned if no signal
                        // came.
                        if(waitTimeoutInMills <= 0){
                            lock.wait();
                        } else {
                            lock.wait(waitTimeoutInMills);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }

        logger.debug(logPrefix + " completed waiting task complete? " + completed);

        return completed;
    }
}

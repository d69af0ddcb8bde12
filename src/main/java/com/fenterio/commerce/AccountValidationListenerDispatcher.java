/*
 * Wraps a caller's account validation listener so each validation result is posted to a dispatcher
 * queue and delivered there. A null listener is accepted and its callbacks are silently dropped
 * when the queued task runs.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class AccountValidationListenerDispatcher implements ECLAccountValidationListener {
    private ECLAccountValidationListener listener;
    private ECLDispatcher dispatchQueue;
    
    AccountValidationListenerDispatcher(ECLAccountValidationListener theListener,
                                        ECLDispatcher theQueue) {
        this.listener = theListener;
        this.dispatchQueue = theQueue;   
    }

    @Override
    public void accountDidValidate(final ECLAccountInterface account) {
        dispatchQueue.postRunnable(() -> {
            // The null check runs on the queue, so a validation started with no listener completes
            // without error.
            if (listener != null)
                listener.accountDidValidate(account);
        });
    }

    @Override
    public void accountDidFailToValidate(final ECLAccountInterface account, final ECCError error) {
        dispatchQueue.postRunnable(() -> {
            if (listener != null)
                listener.accountDidFailToValidate(account, error);
        });
    }
}

/*
 * Wraps a caller's account information listener so each success or failure callback is posted to a
 * given dispatcher and runs there instead of on the reporting thread.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

class AccountInformationRetrievalListenerDispatcher implements ECLAccountInformationRetrievalListener {
    private ECLAccountInformationRetrievalListener listener;
    private ECLDispatcher dispatchQueue;

    protected AccountInformationRetrievalListenerDispatcher(ECLAccountInformationRetrievalListener listener,
                                                            ECLDispatcher dispatchQueue) {
        this.listener = listener;
        this.dispatchQueue = dispatchQueue;
    }

    @Override
    public void accountInformationRetrievalDidSucceed(final ECLAccountInterface account,
                                                      final ECLAccountInformation accountInformation) {
        // Account and information are captured at call time and delivered when the queue runs the
        // task.
        dispatchQueue.postRunnable(() -> listener.accountInformationRetrievalDidSucceed(account, accountInformation));
    }

    @Override
    public void accountInformationRetrievalDidFail(final ECLAccountInterface account, final ECCError error) {
        dispatchQueue.postRunnable(() -> listener.accountInformationRetrievalDidFail(account, error));
    }

    /**
     * Compares by identity, so only the very same listener object counts as equal.
     */
    public boolean hasSameListener(ECLAccountInformationRetrievalListener otherListener) {
        return otherListener == listener;
    }
}

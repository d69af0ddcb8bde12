package com.fenterio.terminal.ingenico;

/**
 * Notifies the host application of completion or failure of a deploy operation.
 *
 */
public interface IngenicoDeployListener {
    /**
     * Reports progress during the deploy. The two finished methods report the outcome.
     */
    void onStatusUpdate(IngenicoFileWriteStatus status);
    void finishedSuccessfully();
    void finishedWithError(IngenicoErrorResult errorResult);
}

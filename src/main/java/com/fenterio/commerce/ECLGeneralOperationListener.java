package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the end of an account operation such as a log upload or PIN update. progress names the
 * operation; error is set when success is false.
 */
public interface ECLGeneralOperationListener {
    void completed(boolean success, ECLTransactionProgress progress, ECCError error);
}

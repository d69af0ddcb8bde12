/*
 * Callbacks for reader operations outside a transaction. Most operations report through a pair of
 * calls: a success call, often with a response object, and a failure call with a RuaWrapperError.
 * Status updates and the two authorization requests come on their own.
 */
package com.fenterio.terminal.roam;

import com.fenterio.terminal.roam.dto.RuaAmountVerificationResponse;
import com.fenterio.terminal.roam.dto.RuaAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaCardReadResponse;
import com.fenterio.terminal.roam.dto.RuaDeviceStatusResponse;
import com.fenterio.terminal.roam.dto.RuaEmvAuthorizationRequest;
import com.fenterio.terminal.roam.dto.RuaEmvCapkUpdateResponse;
import com.fenterio.terminal.roam.error.RuaWrapperError;

/**
 * Results of the wrapper's reader operations outside a transaction flow.
 */
public interface RoamRuaWrapperOperationListener {
    /**
     * Has no failure counterpart, so status always arrives on its own.
     */
    void onStatusUpdate(RuaWrapperStatus status);

    void onCardReadDataAvailable(RuaCardReadResponse response);

    void onCardReadFailure(RuaWrapperError error);

    void onCancelCardReadCompleted();

    void onCancelCardReadFailed(RuaWrapperError error);

    /**
     * One of two requests for host authorization of a read. The EMV variant arrives through
     * onEmvAuthorizationRequest instead.
     */
    void onAuthorizationRequest(RuaAuthorizationRequest request);

    void onEmvAuthorizationRequest(RuaEmvAuthorizationRequest request);

    void onEmvCapkUpdateCompleted(RuaEmvCapkUpdateResponse response);

    void onEmvCapkUpdateFailure(RuaWrapperError error);

    void onAmountVerificationAvailable(RuaAmountVerificationResponse response);

    void onAmountVerificationFailure(RuaWrapperError error);

    /**
     * Reports that a reboot is beginning, not that it has finished.
     */
    void onRebootDeviceStarting();

    void onRebootDeviceFailure(RuaWrapperError error);

    void onResetDeviceStateSuccess();

    void onResetDeviceStateFailure(RuaWrapperError error);

    void onDeviceStatusCompleted(RuaDeviceStatusResponse response);

    void onDeviceStatusFailure(RuaWrapperError error);
}

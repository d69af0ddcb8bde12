/*
 * Runs the gratuity step where the cardholder keys in a custom tip amount. On entry it asks an
 * IngenicoOperation to show numeric entry for the base amount. The terminal's numeric-input
 * message is then turned into either an ECLMoney in the base amount's currency or a mapped error
 * for the listener. The base amount must be set and start must have run before onEnter, since both
 * the request and the parsed result depend on them. Operation-level failures and the started
 * status are relayed to the same listener.
 */
package com.fenterio.terminal.ingenico.gratuity;

import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoNumericInputExitStatus;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCustomValueEntryRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoGratuityCustomValueEntryResponse;
import com.fenterio.terminal.ingenico.error.IngenicoRbaErrorMapper;
import com.fenterio.terminal.ingenico.error.IngenicoRbaWrapperError;
import com.fenterio.terminal.ingenico.gratuity.listener.GratuityFlowCustomValueEntryListener;
import com.fenterio.terminal.ingenico.gratuity.listener.IngenicoGratuityCustomValueEntryOperationListener;
import com.fenterio.terminal.ingenico.operation.IngenicoOperation;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class GratuityCustomValueEntryFlow extends GratuityState implements IngenicoGratuityCustomValueEntryOperationListener {

    private GratuityFlowCustomValueEntryListener listener;
    private ECLMoney baseAmount;
    private IngenicoOperation operation;

    public GratuityCustomValueEntryFlow() {
        listener = null;
        baseAmount = null;
        operation = null;
    }

    /**
     * Stores the listener and creates a new operation wired back to this state. This must precede
     * onEnter.
     */
    public void start(IngenicoRbaWrapper theWrapper, GratuityFlowCustomValueEntryListener gratuityFlowCustomValueEntryListener) {
        listener = gratuityFlowCustomValueEntryListener;
        operation = new IngenicoOperation(theWrapper);
        operation.setGratuityCustomValueEntryListener(this);
    }

    @Override
    public GratuityFlowState getState() {
        return GratuityFlowState.VALUE_CUSTOM_ENTRY;
    }

    @Override
    public void onEnter() {
        showCustomValueEntry();
    }

    /**
     * Must be set before onEnter and before the numeric-input message arrives. A null base amount
     * throws NullPointerException when its currency code is read to build the result.
     */
    public void setBaseAmount(ECLMoney baseAmount) {
        this.baseAmount = baseAmount;
    }

    @Override
    public void handleMessage(MESSAGE_ID messageId) {
        if (messageId == MESSAGE_ID.M21_NUMERIC_INPUT) {
            String exitStatusId = RbaOperation.getStringParam(PARAMETER_ID.P21_RES_EXIT_TYPE);
            IngenicoNumericInputExitStatus exitStatus = IngenicoNumericInputExitStatus.getExitStatusById(exitStatusId);

            // Only ENTER_PRESSED and INPUT_BASE64_ENCODED count as input. Every other status goes
            // to the numeric-input mapper, which can return null for a status it does not list.
            if ((exitStatus != IngenicoNumericInputExitStatus.ENTER_PRESSED) && (exitStatus != IngenicoNumericInputExitStatus.INPUT_BASE64_ENCODED)) {
                IngenicoRbaWrapperError error = IngenicoRbaErrorMapper.convertNumericInputErrorToWrapperError(exitStatus);
                listener.onGratuityCustomValueEntryFailure(error);
            } else {
                String numericInput = null;

                // Base64-encoded input is decoded before it is parsed below.
                numericInput = RbaOperation.getStringParam(PARAMETER_ID.P21_RES_INPUT_DATA);
                if ((exitStatus == IngenicoNumericInputExitStatus.INPUT_BASE64_ENCODED) && (numericInput != null)) {
                    // The decoded bytes are read as UTF-8 text, and Base64.getDecoder throws
                    // IllegalArgumentException on malformed input.
                    numericInput = new String(Base64.getDecoder().decode(numericInput.trim()), StandardCharsets.UTF_8);
                }

                // Missing or blank input counts as zero, so pressing enter with nothing typed
                // yields an amount of 0 rather than an error.
                if ((numericInput == null) || (numericInput.trim().isEmpty())) {
                    numericInput = "0";
                }

                // The input is parsed as a whole number: "250" gives ECLMoney(currency of
                // baseAmount, 250). Text with a decimal point or other non-digits throws
                // NumberFormatException, and surrounding spaces are not trimmed before parsing.
                ECLMoney customAmount = new ECLMoney(baseAmount.getCurrencyCode(), Long.valueOf(numericInput).longValue());
                IngenicoGratuityCustomValueEntryResponse response = new IngenicoGratuityCustomValueEntryResponse(customAmount);
                listener.onGratuityCustomValueEntryAvailable(response);
            }
        } else {
            logUnhandledMessage(messageId);
        }
    }

    /**
     * The request carries the base amount, and the entered value comes back later through
     * handleMessage.
     */
    private void showCustomValueEntry() {
        IngenicoGratuityCustomValueEntryRequest customValueEntryRequest = new IngenicoGratuityCustomValueEntryRequest(baseAmount);

        operation.startGratuityCustomValueEntry(customValueEntryRequest);
    }

    /**
     * Failures reported by the operation are forwarded unchanged, through the same callback used
     * for non-input exit statuses.
     */
    @Override
    public void onGratuityCustomValueEntryFailure(IngenicoRbaWrapperError ingenicoRbaWrapperError) {
        listener.onGratuityCustomValueEntryFailure(ingenicoRbaWrapperError);
    }

    @Override
    public void onGratuityCustomValueEntryStarted() {
        listener.onStatusUpdate(IngenicoRbaWrapperStatus.GRATUITY_CUSTOM_VALUE_ENTRY_STARTED);
    }

}

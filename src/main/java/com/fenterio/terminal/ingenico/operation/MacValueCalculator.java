/*
 * Common contract for the two MAC calculators. calculateMacValue sends the device request, returns
 * its result code and may throw on invalid key setup. getResponse builds the result object from
 * the reply parameters.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperException2;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.alnolix.rba_sdk.ERROR_ID;

interface MacValueCalculator {
    ERROR_ID calculateMacValue(IngenicoMacValueCalculationRequest request, IngenicoRbaWrapper theWrapper, CommerceLogger logger) throws IngenicoRbaWrapperException2;

    IngenicoMacValueCalculationResponse getResponse();
}

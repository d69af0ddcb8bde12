/*
 * Asks the PIN pad to compute a MAC over the request's data without taking any key from the
 * request or the configuration. It sends one M80 MAC-calculation message through the shared
 * dispatcher, carrying constant index, session key, length and KCV values plus the Base64 MAC
 * data. It then returns the result code. getResponse wraps the MAC value and KSN read back through
 * RbaOperation.
 */
package com.fenterio.terminal.ingenico.operation;

import com.fenterio.commerce.datatype.logging.CommerceLogger;
import com.fenterio.commerce.rbaconnector.ParamData;
import com.fenterio.commerce.rbaconnector.RbaOperation;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapper;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationRequest;
import com.fenterio.terminal.ingenico.dto.IngenicoMacValueCalculationResponse;
import com.fenterio.terminal.ingenico.util.Base64Encoder;
import com.alnolix.rba_sdk.ERROR_ID;
import com.alnolix.rba_sdk.MESSAGE_ID;
import com.alnolix.rba_sdk.PARAMETER_ID;

import java.util.ArrayList;

class DukptMacKeyCalculator implements MacValueCalculator {

    private static final String EMPTY_SESSION_KEY = "00000000000000000000000000000000";
    private static final String EMPTY_KCV = "00000000";

    @Override
    public ERROR_ID calculateMacValue(IngenicoMacValueCalculationRequest request, IngenicoRbaWrapper theWrapper, CommerceLogger logger) {
        // cache parameters for wiping
        byte[] macData = request.getMacData();
        boolean isDataPreEncoded = request.isDataPreEncoded();

        ArrayList<ParamData> parameters = new ArrayList<ParamData>();
        // Unlike the master/session calculator, index, key and length are constants here, and a
        // KCV parameter is also sent.
        parameters.add(new ParamData(PARAMETER_ID.P80_REQ_MASTER_KEY_IDX, "1", 0));
        parameters.add(new ParamData(PARAMETER_ID.P80_REQ_ENCR_MAC_SESSION_KEY, EMPTY_SESSION_KEY, 0));
        parameters.add(new ParamData(PARAMETER_ID.P80_REQ_SESSION_KEY_LENGTH, "2", 0));
        parameters.add(new ParamData(PARAMETER_ID.P80_REQ_KCV, EMPTY_KCV, 0));

        // if already base 64 encoded, we just turn the data back into string for Ingenico spec compatibility
        // otherwise we encode here first. we always send our data base64 encoded.
        String finalMacData;
        if (isDataPreEncoded) {
            finalMacData = new String(macData);
        } else {
            finalMacData = Base64Encoder.encodeToString(macData, false);
        }

        // do not hold onto the data longer than it needs to be
        request.cleanupMacDataInMemory();

        parameters.add(new ParamData(PARAMETER_ID.P80_REQ_MAC_DATA, finalMacData, 0));
        // Sent with reconnect enabled, so a communication, timeout or not-connected error leads to
        // one reconnect and resend before the code is logged and returned.
        ERROR_ID result = RbaMessageDispatcher.INSTANCE.sendMessage(theWrapper, MESSAGE_ID.M80_MAC_CALCULATION, parameters, null);
        logger.debug("[INGENICO] MacKeyCalculatorDUKPT::doMacValueCalculation :: {}", result);
        return result;
    }

    @Override
    public IngenicoMacValueCalculationResponse getResponse() {
        // Unlike the master/session calculator, the response here also carries the KSN result
        // parameter alongside the MAC value.
        String macValue = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_MAC_VALUE);
        String macKsn = RbaOperation.getStringParam(PARAMETER_ID.P80_RES_KSN);

        return new IngenicoMacValueCalculationResponse(macValue, macKsn);
    }
}

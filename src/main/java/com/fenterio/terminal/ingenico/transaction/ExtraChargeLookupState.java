/*
 * A transaction state that requests an extra-charge lookup. On start it posts a lookup-needed
 * status, then hands a request built from the key serial number, encrypted track data and lookup
 * type to the listener given in configure. configure must run before start, since the listener is
 * null until then. configure also replaces the lookup type given to the constructor.
 */
package com.fenterio.terminal.ingenico.transaction;

import com.fenterio.commerce.datatype.ECLCardEncryptionFormat;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.terminal.ingenico.IngenicoRbaWrapperStatus;
import com.fenterio.terminal.ingenico.dto.IngenicoExtraChargeLookupRequest;
import com.fenterio.terminal.ingenico.transaction.listener.TransactionFlowExtraChargeLookupRequestListener;

public class ExtraChargeLookupState extends TransactionState {

    /**
     * Picks both the reported state type and the status: CREDIT_SURCHARGE means a BIN lookup, and
     * every other type means a service-fee lookup.
     */
    private ECLExtraChargeType lookupType;
    private TransactionFlowExtraChargeLookupRequestListener lookupRequestListener = null;
    /**
     * The key serial number and track data go into the request unchanged, together with a fixed
     * INGENICO_GENERIC_TDES encryption format.
     */
    private String keySerialNumber;
    private String encryptedTrackData;

    ExtraChargeLookupState(final ECLExtraChargeType type) {
        lookupType = type;
    }

    public void configure(final TransactionFlowExtraChargeLookupRequestListener transactionFlowExtraChargeLookupRequestListener,
                          String ksn, String encryptedTrackData, final ECLExtraChargeType extraChargeLookupType) {
        lookupRequestListener = transactionFlowExtraChargeLookupRequestListener;
        keySerialNumber = ksn;
        this.encryptedTrackData = encryptedTrackData;
        this.lookupType = extraChargeLookupType;
    }

    @Override
    public boolean isSurchargeApplicable() {
        return true;
    }

    @Override
    public boolean isChangeCardAllowed() {
        return false;
    }

    @Override
    public boolean terminatesEmv() {
        return true;
    }

    @Override
    public TransactionStateType getStateType() {
        switch (lookupType) {
            case CREDIT_SURCHARGE:
                return TransactionStateType.BIN_LOOKUP_REQUEST;
            default:
                return TransactionStateType.SERVICE_FEE_LOOKUP_REQUEST;
        }
    }

    @Override
    public void start() {
        sendLookupRequest();
    }

    private void sendLookupRequest() {

        IngenicoRbaWrapperStatus statusUpdate;

        switch (lookupType) {
            case CREDIT_SURCHARGE:
                statusUpdate = IngenicoRbaWrapperStatus.BIN_LOOKUP_NEEDED;
                break;
            default:
                statusUpdate = IngenicoRbaWrapperStatus.SERVICE_FEE_LOOKUP_NEEDED;
        }

        // The status goes out before the request data. In the processor's listener, handing over
        // the request advances the flow, so the status is reported while this state is still
        // current.
        lookupRequestListener.onStatusUpdate(statusUpdate);

        final IngenicoExtraChargeLookupRequest extraChargeLookupRequest = new IngenicoExtraChargeLookupRequest(
                keySerialNumber, encryptedTrackData, ECLCardEncryptionFormat.INGENICO_GENERIC_TDES, lookupType);

        lookupRequestListener.onExtraChargeLookupRequestDataAvailable(extraChargeLookupRequest);
    }
}

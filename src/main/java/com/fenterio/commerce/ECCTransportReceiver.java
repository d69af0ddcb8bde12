package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * Receives the end of a request sent through HttpTransport.
 */
interface ECCTransportReceiver {

    /**
     * The request finished; its error, if any, is on the request.
     */
    void requestDone(TransportRequest request);

    void requestCancelled(TransportRequest request);

    void requestNotIssued(TransportRequest request, ECCError error);
}

package com.fenterio.commerce;

/**
 * Response to a SERVICEFEELOOKUP request: whether a service fee is allowed (Y/N), its percent and
 * the total. Each field name is the tag it is read from.
 */
class ConvergeServiceFeeLookupResponse extends ConvergeResponse {

    public String serviceFeeAllowed;
    public String ssl_service_fee_percent;
    public String ssl_total_amount;
}

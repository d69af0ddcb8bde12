package com.fenterio.commerce;

/**
 * Response to a BINLOOKUP request: whether the card is an HSA card and whether a credit
 * surcharge is allowed (Y/N), with the surcharge percent and the total. Each field name is the
 * tag it is read from.
 */
class ConvergeBinLookupResponse extends ConvergeResponse {

    public String hsa;
    public String surchargeAllowed;
    public String ssl_credit_surcharge_percent;
    public String ssl_total_amount;
}

package com.fenterio.commerce;

/**
 * Gateway response of a chip (EMV) transaction or a search result: the common fields plus the
 * EMV and debit fields the server returns. Each field name is the tag it is read from.
 */
public class ConvergeEmvResponse extends ConvergeResponse {

    public String ssl_icc_aid, ssl_icc_app_name, ssl_icc_arpc, ssl_icc_atc, ssl_icc_cardtype, ssl_icc_csn, ssl_icc_cvmr,
            ssl_icc_iad, ssl_icc_issuerscript, ssl_icc_tsi, ssl_icc_tvr;
    public String ssl_mac_amount, ssl_mac_value;
    public String ssl_processing_code, ssl_retrieval_reference_number, ssl_sys_trace_audit_no, ssl_debit_response_code;

    public ConvergeEmvResponse() {
    }
}

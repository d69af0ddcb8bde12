package com.fenterio.commerce;

/**
 * Response to the terminal setup request sent to the account endpoint. Each field name is the
 * tag it is read from, so the names keep the server's spelling and case.
 */
class ConvergeAccountInformationResponse extends ConvergeResponse {

    public String vm_friendly_name, vm_region, vm_currency, vm_market_segment, vm_emv_debit_preference, vm_ivu_indicator,
            vm_level3, vm_catalog, vm_healthcare;
    public String POSLanguage;
    public String ContactEmail, Address1, City, StateProvince, PostalCode, ContactPhone1;
    public String CreditSurcharge, CreditSurchargePercent, CreditSurchargeMax;
    public String ServiceFeeEnabled, ServiceFeeType, ServiceFeeValue, ServiceFeeRefundable;
    public String PinlessDebitEnabled, pinless_debit_threshold;
    public String cvm_signature;
    public String OCTDisbursement, OCTFunding;
    public String CVN, AVS, InvoiceNumber;
    public String billingInvoicingEnabled, billingMerchantId;
}

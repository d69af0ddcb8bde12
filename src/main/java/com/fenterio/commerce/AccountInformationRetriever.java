/*
 * Turns the merchant's account-setup response into an ECLAccountInformation for the caller and an
 * ECLTerminalConfiguration that is pushed into the ConvergeAccount. sendRequest stores the account
 * and hands the request to the HttpTransport with this object as receiver. The transport later
 * calls requestDone, requestCancelled or requestNotIssued, and each callback reports to the
 * listener using the stored account. So sendRequest must run before any callback, or the listener
 * is told about a null account. On success, each server field is parsed into typed values. Shared
 * ones such as surcharge, service fee, pinless debit and OCT flags are set on both the info and
 * the terminal configuration.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCardBrand;
import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLMoneyUtil;
import com.fenterio.commerce.datatype.ECLPinlessDebitPreference;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLSurchargePreference;
import com.fenterio.commerce.datatype.ECLTriState;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkChoice;
import com.fenterio.commerce.datatype.debit.ECLDebitNetworkPreferences;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.math.BigDecimal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends HTTP Request via provided HttpTransport object
 *
 * receives HTTP response
 * parses, among others:
 * vm_friendly_name
 * vm_region
 * vm_currency
 * vm_market_segment
 * POSLanguage
 * vm_catalog
 * ContactEmail
 * OCTFunding
 * OCTDisbursement
 * BillingInvoicingEnabled
 * BillingMerchantId
 *
 */

/* pkg */class AccountInformationRetriever implements ECCTransportReceiver
{
    private static final Logger logger = LoggerFactory.getLogger(AccountInformationRetriever.class);
    private static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    /**
     * The request handed to the transport; requestDone reads the parsed response through the
     * request object the transport returns.
     */
    private AccountInformationRequest request;
    /**
     * Gets exactly one success or failure callback per outcome; on success the account may also be
     * notified separately (see requestDone).
     */
    private ECLAccountInformationRetrievalListener listener;
    /**
     * Null until sendRequest runs; every callback passes this value, so it is the only link
     * between a response and the account that asked.
     */
    private ConvergeAccount account;
    /**
     * Fallback pinless debit threshold, turned into a BigDecimal amount in the terminal currency
     * when the server enables pinless debit but sends no usable threshold.
     */
    private final long defaultThreshold = 50;

    /**
     * Constructor
     *
     * @param request AccountInformationRequest to send to server
     * @param listener Will receive event to indicate success or failure of request
     */
    AccountInformationRetriever(AccountInformationRequest request, ECLAccountInformationRetrievalListener listener)
    {
        this.request = request;
        this.listener = listener;
    }

    /**
     * Allow use of the communication channel contract
     * @param account The ConvergeAccount itself
     * @param transport The transport being used for this account
     */
    void sendRequest(ConvergeAccount account, HttpTransport transport)
    {
        try
        {
            this.account = account; // a field is needed to persist the context from the request to response processing in requestDone

            // A false return means the transport did not send the request, so no callback will
            // follow; the failure is reported here instead.
            if (!transport.sendRequest(this.request, this))
            {
                this.listener.accountInformationRetrievalDidFail(this.account,
                                                           new ECLCommerceError(ECLCommerceError.Codes.ECLMerchantRetrievalNotSent));
            }
        }
        catch (Exception e)
        {
            // Any exception from the transport is reported with the same not-sent code as a false
            // return, so the listener sees a single failure path for both.
            this.listener.accountInformationRetrievalDidFail(this.account,
                                                       new ECLCommerceError(ECLCommerceError.Codes.ECLMerchantRetrievalNotSent));
        }
    }

    /**
     * @see ECCTransportReceiver#requestDone(TransportRequest)
     */
    @Override
    public void requestDone(TransportRequest request)
    {
        ECCError error = request.getError();
        if (error != null)
        {
            // A transport or server error stops all parsing; neither the account's terminal
            // configuration nor the info is touched.
            this.listener.accountInformationRetrievalDidFail(this.account, request.getError());
        }
        else
        {
            // The parameter shadows the field; the cast holds because this receiver is only
            // registered for an AccountInformationRequest, whose createResponse builds a
            // ConvergeAccountInformationResponse.
            AccountInformationRequest vmRequest = (AccountInformationRequest)request;
            ConvergeAccountInformationResponse vmResponse = (ConvergeAccountInformationResponse)vmRequest.getResponse();

            ECLCountryCode terminalCountryCode = ECLCountryCode.getCountryCodeFromIsoAlpha3(vmResponse.vm_region);
            ECLCurrencyCode terminalCurrencyCode = ECLCurrencyCode.getCurrencyCodeFromString(vmResponse.vm_currency);
            ECLLanguageInformation language = ECLLanguageInformation.getLanguageFromString(vmResponse.POSLanguage);

            // Parse Debit Network Preference
            ECLDebitNetworkPreferences debitNetworkPreferences = null;
            // When the server sends no debit preference, null preferences go into the terminal
            // configuration rather than an empty set.
            if (vmResponse.vm_emv_debit_preference != null)
            {
                debitNetworkPreferences = new ECLDebitNetworkPreferences();
                ECLDebitNetworkChoice debitNetworkChoice = ECLDebitNetworkChoice.fromString(vmResponse.vm_emv_debit_preference);
                // One server value applies to all three brands, so a single choice such as a
                // network preference is copied to VISA, MASTERCARD and DISCOVER alike.
                debitNetworkPreferences.setPreference(ECLCardBrand.VISA, debitNetworkChoice);
                debitNetworkPreferences.setPreference(ECLCardBrand.MASTERCARD, debitNetworkChoice);
                debitNetworkPreferences.setPreference(ECLCardBrand.DISCOVER, debitNetworkChoice);
            }

            ECLAccountInformation info = new ECLAccountInformation();
            info.setName(vmResponse.vm_friendly_name);
            info.setCurrencyCode(terminalCurrencyCode);
            info.setBusinessEmail(vmResponse.ContactEmail);
            info.setAddress1(vmResponse.Address1);
            info.setCity(vmResponse.City);
            info.setStateProvince(vmResponse.StateProvince);
            info.setPostalCode(vmResponse.PostalCode);
            info.setContactPhone(vmResponse.ContactPhone1);
            // Parse merchants market segment
            ECLAccountMarketSegment marketSegment = ECLAccountMarketSegment.getAccountMarketSegmentById(vmResponse.vm_market_segment);
            info.setMarketSegment(marketSegment);

            //parse billing reporting parameters
            ECLTriState billingInvoicingEnabled = ConvergeResponseMapper.parseTriState(vmResponse.billingInvoicingEnabled);
            String billingMerchantId = vmResponse.billingMerchantId;
            // Billing settings are applied only when a billing merchant id is present; without it
            // the parsed invoicing flag is dropped and both stay at their defaults on the info.
            if (billingMerchantId != null)
            {
                info.setBillingInvoicingEnabled(billingInvoicingEnabled);
                info.setBillingMerchantId(billingMerchantId);
            }

            ECLTerminalConfiguration terminalConfig = new ECLTerminalConfiguration(language,
                                                                                   terminalCountryCode,
                                                                                   terminalCurrencyCode,
                                                                                   debitNetworkPreferences);

            if (vmResponse.vm_ivu_indicator != null)
            {
                // The IVU flag is set only when the indicator is present, and is true only for a
                // YES parse; NO or unparseable gives false, while an absent field leaves the
                // configuration's default.
                terminalConfig.setIvuEnabled((ConvergeResponseMapper.parseTriState(vmResponse.vm_ivu_indicator) == ECLTriState.YES));
            }

            // Parse and set surcharge information
            ECLSurchargePreference surchargePreference = new ECLSurchargePreference.Builder()
                                                                .allowCreditSurcharge(vmResponse.CreditSurcharge)
                                                                .creditSurchargePercent(vmResponse.CreditSurchargePercent)
                                                                .creditSurchargeMax(terminalCurrencyCode, vmResponse.CreditSurchargeMax)
                                                                .build();
            // The same surcharge preference object goes to the terminal configuration and the
            // info, so both see identical values.
            terminalConfig.setSurchargePreference(surchargePreference);
            info.setSurchargePreference(surchargePreference);

            // ServiceFeeValue feeds both the percent and the amount setters; the builder receives
            // the fee type alongside to tell them apart.
            ECLServiceFeePreference serviceFeePreference = new ECLServiceFeePreference.Builder()
                                                                    .allowServiceFee(vmResponse.ServiceFeeEnabled)
                                                                    .serviceFeeType(vmResponse.ServiceFeeType)
                                                                    .serviceFeePercent(vmResponse.ServiceFeeValue)
                                                                    .serviceFeeAmount(terminalCurrencyCode, vmResponse.ServiceFeeValue)
                                                                    .allowRefund(vmResponse.ServiceFeeRefundable)
                                                                    .build();
            terminalConfig.setServiceFeePreference(serviceFeePreference);
            info.setServiceFeePreference(serviceFeePreference);

            // Enable Level3 support when the server reports it.
            ECLTriState level3Enabled = ConvergeResponseMapper.parseTriState(vmResponse.vm_level3);
            // Level 3 support is only ever switched on here; NO or unknown leaves the
            // configuration as constructed.
            if (level3Enabled == ECLTriState.YES)
            {
                terminalConfig.enableLevel3Support();
            }

            // Parse Pinless Debit Preference.
            ECLTriState isPinlessDebitEnabled = ConvergeResponseMapper.parseTriState(vmResponse.PinlessDebitEnabled);
            ECLMoney pinlessDebitThresholdAmount = ConvergeResponseMapper.parseMoney(terminalCurrencyCode, vmResponse.pinless_debit_threshold);
            
            // Example: enabled parses YES and the threshold gives null, so the threshold becomes
            // 50 in the terminal currency; when pinless debit is not YES, a null threshold is kept
            // as is.
            if ((isPinlessDebitEnabled == ECLTriState.YES) && (pinlessDebitThresholdAmount == null))
            {
            	commerceLogger.error("pinless debit enabled but threshold amount is null. using default threshold amount = 50");
            	pinlessDebitThresholdAmount = ECLMoneyUtil.mintMoneyFromBigDecimal(terminalCurrencyCode, new BigDecimal(defaultThreshold));
            }
            
            // The enabled flag is true only for YES; NO and unknown both become false here, unlike
            // the tri-state OCT flags below.
            ECLPinlessDebitPreference pinlessDebitPreference = new ECLPinlessDebitPreference(isPinlessDebitEnabled == ECLTriState.YES,
            		pinlessDebitThresholdAmount);
            info.setPinlessDebitPreference(pinlessDebitPreference);
            terminalConfig.setPinlessDebitPreference(pinlessDebitPreference);

            ECLSignatureOption signatureOption = ConvergeResponseMapper.getSignatureOption(vmResponse.cvm_signature);
            // An unrecognised or absent signature value yields null, which leaves the terminal's
            // existing signature option in place.
            if (signatureOption != null)
            {
                terminalConfig.setTerminalSignatureOption(signatureOption);
            }
            
            // Set OCT Disbursement.
            ECLTriState octDisbursementEnabled = ConvergeResponseMapper.parseTriState(vmResponse.OCTDisbursement);
            info.setOctDisbursementEnabled(octDisbursementEnabled);
            terminalConfig.setOctDisbursementEnabled(octDisbursementEnabled);
            
            // Set OCT Funding.
            ECLTriState octFundingEnabled = ConvergeResponseMapper.parseTriState(vmResponse.OCTFunding);
            info.setOctFundingEnabled(octFundingEnabled);
            terminalConfig.setOctFundingEnabled(octFundingEnabled);
            
            // The configuration is handed to the account before either success callback fires, so
            // listeners already see the server settings on the account; fields set on info after
            // this line are not part of it.
            this.account.setTerminalConfigurationFromServer(terminalConfig);

            if (marketSegment != ECLAccountMarketSegment.UNKNOWN)
            {
                // Gratuity is supported only for the SERVICE segment; any other known segment
                // gives false, and UNKNOWN gives null so callers can tell "no" from "not known".
                info.setGratuitySupported(marketSegment == ECLAccountMarketSegment.SERVICE);
            }
            else
            {
                info.setGratuitySupported(null);
            }

            // Get enhanced data support
            info.setCvvEnabled(ConvergeResponseMapper.parseTriState(vmResponse.CVN));
            info.setAvsEnabled(ConvergeResponseMapper.parseTriState(vmResponse.AVS));
            info.setInvoiceEnabled(ConvergeResponseMapper.parseTriState(vmResponse.InvoiceNumber));

            // Enable external menu, healthcare settings
            info.setCatalogEnabled(ConvergeResponseMapper.parseTriState(vmResponse.vm_catalog));
            info.setHealthcareEnabled(ConvergeResponseMapper.parseTriState(vmResponse.vm_healthcare));

            // Notify the account too when it is not itself the listener.
            if (this.listener != this.account)
            {
                // When the listener is a different object, the account is told first so its own
                // state is updated before the caller's listener runs; when they are the same
                // object, this is skipped to avoid a double notification.
                this.account.accountInformationRetrievalDidSucceed(this.account, info);
            }

            this.listener.accountInformationRetrievalDidSucceed(this.account, info);
        }
    }

    /**
     * @see ECCTransportReceiver#requestCancelled(TransportRequest)
     */
    @Override
    public void requestCancelled(TransportRequest request)
    {
        // Cancellation is reported with a fixed canceled error rather than any error the request
        // may carry.
        this.listener.accountInformationRetrievalDidFail(this.account, new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled));
    }

    /**
     * @see ECCTransportReceiver#requestNotIssued(TransportRequest, ECCError)
     */
    @Override
    public void requestNotIssued(TransportRequest request, ECCError error)
    {
        // The transport's own error is passed through unchanged.
        this.listener.accountInformationRetrievalDidFail(this.account, error);
    }
}

/*
 * Converts the gateway response attached to a ConvergeTransactionRequest into the SDK's outcome
 * and search-result objects, and maps server types to and from base URLs. Outcomes are layered.
 * buildTransactionOutcome makes the base outcome, and the card outcome extends it through
 * buildBasedOn. The EMV and settle outcomes each extend a card outcome, and OCT funding extends a
 * settle outcome, so every outer builder re-runs the whole chain beneath it. Search results come
 * from one ConvergeEmvResponse, with voidable, refundable and tip-adjustable flags worked out from
 * the parsed type, tender, card type, authorization result and settlement. The private parsing
 * helpers mostly turn missing or unrecognized input into null or UNKNOWN instead of throwing.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.common.ECLServerType;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationMode;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTransactionProcessingResponseFlag;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import nornelin.graphics.Bitmap;
import nornelin.graphics.BitmapFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, only static loggers, constants and a fixed set, so one instance can
 * serve any number of calls. Each create method builds new outcome objects from the request's
 * response fields.
 */
public class ECLDefaultConvergeFactory implements IECLConvergeFactory{
    /**
     * The only accepted ssl_token_response text, compared ignoring case. Any other non-null value
     * makes buildResponseError report a token generation failure.
     */
    private static final String SUCCESS_TEXT = "SUCCESS";
    /**
     * Together with CARD_ADDED_TEXT, these are the only ssl_add_token_response values that
     * buildResponseError treats as a successful store, ignoring case. Any other non-null value
     * yields a store-token error.
     */
    private static final String CARD_UPDATED_TEXT = "Card Updated";
    private static final String CARD_ADDED_TEXT = "Card Added";

    private final static Logger logger = LoggerFactory.getLogger(ECLDefaultConvergeFactory.class);
    /**
     * Wraps the SLF4J logger above. Being protected static, it is visible to subclasses and shared
     * by every instance.
     */
    protected static final CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);

    /**
     * This set is the whole test in isServerExternal. PROD, DEMO and ALPHA count as external, and
     * every other type reports false, including QA_EXTERNAL, QA_AFE_EXTERNAL and UAT_EXTERNAL.
     */
    private static final EnumSet<ECLServerType> EXTERNAL_SERVER_TYPES = EnumSet.of(
            ECLServerType.PROD,
            ECLServerType.DEMO,
            ECLServerType.ALPHA
    );

    /**
     * Each call returns a new, unshared empty EMV response object.
     */
    @Override
    public ConvergeEmvResponse createConvergeEmvResponse(){
        return new ConvergeEmvResponse();
    }

    @Override
    public ConvergeResponse createConvergeResponse() {
        return new ConvergeResponse();
    }

    /**
     * Builds only the base outcome and tags it as CARD tender. It returns null when the request or
     * its response is missing, and the card, EMV and settle builders pass that null on to their
     * own callers.
     */
    @Override
    public ECLTransactionOutcome createECLTransactionOutcomeWithCard(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode) {
        ECLTransactionOutcome transactionOutcome = null;

        // Both checks are needed because buildTransactionOutcome dereferences request.response
        // without guarding it.
        if (request != null && request.response != null){
            transactionOutcome = buildTransactionOutcome(request, currencyCode, ECLTenderType.CARD);
        }

        return transactionOutcome;
    }

    /**
     * Same as the card variant, but tags the outcome as CASH tender and reads no card-specific
     * fields.
     */
    @Override
    public ECLTransactionOutcome createECLTransactionOutcomeWithCash(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode) {
        ECLTransactionOutcome transactionOutcome = null;

        if (request != null && request.response != null){
            transactionOutcome = buildTransactionOutcome(request, currencyCode, ECLTenderType.CASH);
        }

        return transactionOutcome;
    }

    /**
     * Builds the base outcome first, then layers card fields from the response on top with a card
     * builder and buildBasedOn. The caller supplies entry type, card type, debit account type and
     * the fallback flag, since they are taken from the arguments and not read from the response
     * here.
     */
    @Override
    public ECLCardTransactionOutcome createECLCardTransactionOutcome(ConvergeTransactionRequest request, ECLCardEntryType cardEntryType, ECLCardType cardType, ECLAccountType debitAccountType, boolean isFallback, ECLCurrencyCode currencyCode) {
        ECLCardTransactionOutcome cardTransactionOutcome = null;

        if (request != null && request.response != null) {
            ConvergeResponse convergeResponse = request.response;

            // The base outcome must exist first because its authorization result is an input to
            // buildResponseCode in the chain below.
            ECLTransactionOutcome transactionOutcome = createECLTransactionOutcomeWithCard(request,currencyCode);
            if(transactionOutcome == null){
                return null;
            }

            // Several fields pass through helpers. authCode becomes null when blank, and
            // cardScheme prefers ssl_card_scheme over the short description. keyUpdateNeeded is
            // true only for "y" in either case, and tokenExpirationDate is set only when a token
            // came back. The requested amount is padded before parsing, so "12.5" becomes "12.50".
            // The lane number is read from the request, not the response.
            ECLCardTransactionOutcome.Builder builder =
                    new ECLCardTransactionOutcome.Builder()
                        .state(ConvergeResponseMapper.getTransactionState(convergeResponse.ssl_trans_status))
                        .responseCode(ConvergeResponseMapper.buildResponseCode(convergeResponse.ssl_response_code, transactionOutcome.getAuthorizationResult()))
                        .issuerResponse(convergeResponse.ssl_issuer_response)
                        .authCode(nullIfBlank(convergeResponse.ssl_approval_code))
                        .maskPan(convergeResponse.ssl_card_number)
                        .cardScheme(resolveCardScheme(convergeResponse))
                        .cardHoldersFirstName(convergeResponse.ssl_first_name)
                        .cardHoldersLastName(convergeResponse.ssl_last_name)
                        .keyUpdateNeeded(isEmvKeyUpdateNeeded(convergeResponse.ssl_update_emv_keys))
                        .isFallback(isFallback)
                        .token(convergeResponse.ssl_token)
                        .cardEntryType(cardEntryType)
                        .cardType(cardType)
                        .debitAccountType(debitAccountType)
                        .balanceDue(ConvergeResponseMapper.parseMoney(currencyCode, convergeResponse.ssl_balance_due))
                        .amountRequested(ConvergeResponseMapper.parseMoney(currencyCode, normalizeAmount(convergeResponse.ssl_requested_amount)))
                        .transactionLanguage(convergeResponse.ssl_transaction_language)
                        .avsResponse(convergeResponse.ssl_avs_response)
                        .tokenExpirationDate(resolveTokenExpirationDate(convergeResponse))
                        .signatureOption(ConvergeResponseMapper.getSignatureOption(convergeResponse.ssl_cvm_signature_override_result))
                        .octRefNumber(convergeResponse.ssl_oct_ref_number)
                        .transactionLaneNumber(request.ssl_lane_number)
                        .originalAuthorizationResponseData(convergeResponse.ssl_oar_data)
                        .ps2000Data(convergeResponse.ssl_ps2000_data)
                        .accountBalance(ConvergeResponseMapper.parseMoney(currencyCode, convergeResponse.ssl_account_balance))
                        .referenceNumber(convergeResponse.ssl_reference_number)
                    .error(buildResponseError(convergeResponse));

            // Returns a card outcome that carries the base outcome's values plus every card field
            // set in the chain above.
            cardTransactionOutcome = builder.buildBasedOn(transactionOutcome);

        }

        return cardTransactionOutcome;
    }

    /**
     * Extends a card outcome with EMV chip data. The entry type comes from the request, card type
     * and debit account type are passed as null, and fallback as false. It returns null unless the
     * response object is a ConvergeEmvResponse.
     */
    @Override
    public ECLEmvCardTransactionOutcome createECLEmvCardTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode) {
        ECLEmvCardTransactionOutcome cardTransactionOutcome = null;

        if (request != null && request.response != null) {

            // Built before the type check below, so a plain ConvergeResponse still goes through
            // the full card mapping before null is returned.
            ECLCardTransactionOutcome parenTransactionOutcome =
                    createECLCardTransactionOutcome(request,request.getCardEntryType(),null, null,false, currencyCode);
            if (parenTransactionOutcome == null) {
                return null;
            }

            if (!(request.response instanceof ConvergeEmvResponse)) {
                return null;
            }

            // The cast is guaranteed by the instanceof check just above.
            ConvergeEmvResponse convergeEmvResponse = (ConvergeEmvResponse) request.response;

            // iccArc reuses ssl_issuer_response, the same field the card outcome stores as
            // issuerResponse. The MAC value is wrapped in ECCSensitiveData, and the issuer
            // application data is read from the request, not the response.
            ECLEmvCardTransactionOutcome.Builder builder = new ECLEmvCardTransactionOutcome.Builder()
                    .iccCardType(convergeEmvResponse.ssl_icc_cardtype)
                    .iccCvmr(CardholderVerificationMethodMapper.getCardholderVerificationMethod(convergeEmvResponse.ssl_icc_cvmr))
                    .iccAid(convergeEmvResponse.ssl_icc_aid)
                    .iccTvr(convergeEmvResponse.ssl_icc_tvr)
                    .iccTsi(convergeEmvResponse.ssl_icc_tsi)
                    .iccAppName(convergeEmvResponse.ssl_icc_app_name)
                    .iccIssuerAuthorization(convergeEmvResponse.ssl_icc_arpc)
                    .iccArc(convergeEmvResponse.ssl_issuer_response)
                    .iccAtc(convergeEmvResponse.ssl_icc_atc)
                    .iccCsn(convergeEmvResponse.ssl_icc_csn)
                    .iccIssuerScript(toIssuerScript(convergeEmvResponse.ssl_icc_issuerscript))
                    .macValue(new ECCSensitiveData(convergeEmvResponse.ssl_mac_value))
                    .macAmount(convergeEmvResponse.ssl_mac_amount)
                    .systemTraceAuditNumber(convergeEmvResponse.ssl_sys_trace_audit_no)
                    .retrievalReferenceNumber(convergeEmvResponse.ssl_retrieval_reference_number)
                    .debitProcessingCode(convergeEmvResponse.ssl_processing_code)
                    .debitResponseCode(convergeEmvResponse.ssl_debit_response_code)
                    .issuerApplicationData(request.getIssuerApplicationData());

            cardTransactionOutcome = builder.buildBasedOn(parenTransactionOutcome);
            // Has to run after the build because it reads the finished outcome's authorization
            // result and debit response code, then adds a flag to that same object.
            flagMacValidationFailure(cardTransactionOutcome);

        }

        return cardTransactionOutcome;
    }

    /**
     * Sets no extra fields of its own. An OCT funding outcome therefore carries exactly what its
     * settle outcome holds, which already includes the card and base layers.
     */
    @Override
    public ECLOctFundingTransactionOutcome createECLOctFundingTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode) {
        ECLOctFundingTransactionOutcome octFundingTransactionOutcome = null;

        if (request != null && request.response != null) {

            ECLSettleTransactionOutcome parentTransactionOutcome = createECLSettleTransactionOutcome(request,currencyCode);
            if (parentTransactionOutcome == null) {
                return null;
            }

            // The builder gets no values here; buildBasedOn takes all content from the settle
            // outcome.
            ECLOctFundingTransactionOutcome.Builder builder = new ECLOctFundingTransactionOutcome.Builder();
            octFundingTransactionOutcome = builder.buildBasedOn(parentTransactionOutcome);

        }

        return octFundingTransactionOutcome;
    }

    /**
     * Builds a card outcome with the request's entry type, null card and account types and no
     * fallback, then adds batch totals. Transaction and gift-card counts are copied as they stand,
     * and the two totals are parsed in the caller's currency.
     */
    @Override
    public ECLSettleTransactionOutcome createECLSettleTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode) {
        ECLSettleTransactionOutcome settleTransactionOutcome = null;

        if (request != null && request.response != null) {
            ConvergeResponse convergeResponse = request.response;

            ECLTransactionOutcome parentTransactionOutcome = createECLCardTransactionOutcome(request, request.getCardEntryType(),null, null,false, currencyCode);
            if (parentTransactionOutcome == null) {
                return null;
            }

            // Totals go through parseSignedAmount, not the parseMoney used for the other money
            // fields in this class.
            ECLSettleTransactionOutcome.Builder builder = new ECLSettleTransactionOutcome.Builder()
                    .settleTransactionCount(convergeResponse.ssl_txn_main_count)
                    .settleTransactionAmount(ConvergeResponseMapper.parseSignedAmount(currencyCode, convergeResponse.ssl_txn_main_amount))
                    .settleGiftCardCount(convergeResponse.ssl_txn_ecg_count)
                    .settleGiftCardAmount(ConvergeResponseMapper.parseSignedAmount(currencyCode, convergeResponse.ssl_txn_ecg_amount));

            settleTransactionOutcome = builder.buildBasedOn(parentTransactionOutcome);

        }

        return settleTransactionOutcome;
    }

    /**
     * Builds the ECLTransactionSearchResult.
     */
    @Override
    public ECLTransactionSearchResult createSearchResult(ConvergeEmvResponse convergeEmvResponse, ECLCurrencyCode defaultTransactionCurrencyCode, ECLTransactionResultUpdater transactionResultUpdater){
        // Maps one search-response record to a search result and returns null for a null record.
        // All money fields share one currency: the record's cardholder currency when recognized,
        // otherwise the default. After the build, a sale tax is set only when ssl_salestax is
        // non-empty, and the optional updater runs last.
        if (convergeEmvResponse == null){
            return null;
        }

        final ECLCurrencyCode transactionCurrencyCode = resolveCurrency(convergeEmvResponse, defaultTransactionCurrencyCode);
        // Every money field below is parsed with this same resolved currency, so one record never
        // mixes currencies.
        final ECLMoney amount = ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_amount);
        final ECLTransactionState transactionState = ConvergeResponseMapper.getTransactionState(convergeEmvResponse.ssl_trans_status);
        final ECLTransactionType transactionType = ConvergeResponseMapper.getTransactionType(convergeEmvResponse.ssl_transaction_type);
        // Tender type and card type are both derived from ssl_card_type. Credit or debit gives
        // CARD tender with CREDIT or DEBIT card type. Cash and electronic check give their own
        // tender with UNKNOWN card type.
        final ECLTenderType tenderType = parseTenderType(convergeEmvResponse.ssl_card_type);
        final ECLCardType cardType = parseCardType(convergeEmvResponse.ssl_card_type);

        // Taken directly from the response. Unlike buildTransactionOutcome, nothing here falls
        // back to parsing ssl_response_code when the mapper returns UNKNOWN.
        final ECLTransactionAuthorizationResult authorizationResult = ConvergeResponseMapper.getAuthorizationResult(convergeEmvResponse);
        // Only COMMITTED counts as settled. Every other state, including an unknown one, leaves
        // settled false, which keeps voiding possible for approved credit sales and refunds.
        final boolean settled = (transactionState == ECLTransactionState.COMMITTED);
        // For example, an approved credit-card SALE that is not committed is voidable, refundable
        // and tip adjustable. Once COMMITTED, it stays refundable and tip adjustable but is no
        // longer voidable. An approved debit sale is only refundable.
        final boolean voidable = isVoidable(transactionType, tenderType, cardType, authorizationResult, settled);
        final boolean refundable = isRefundable(transactionType, transactionState, authorizationResult);
        final boolean tipAdjustable = isTipAdjustable(transactionType, tenderType, cardType, authorizationResult);
        String cardFirstSix = null;
        String cardLastFour = null;

        // With more than ten characters, the first-six and last-four slices cannot overlap and at
        // least one character lies between them. A null or shorter number leaves both values null.
        if(convergeEmvResponse.ssl_card_number != null && convergeEmvResponse.ssl_card_number.length() > 10){
            String firstSixText = convergeEmvResponse.ssl_card_number.substring(0, 6);
            // A slice containing character 42, which is '*', is dropped. For example,
            // "411111******1111" gives "411111" and "1111", while "************1111" gives only
            // the last four.
            if(firstSixText.indexOf(42) == -1) {
                cardFirstSix = firstSixText;
            }

            String lastFourText = convergeEmvResponse.ssl_card_number.substring(convergeEmvResponse.ssl_card_number.length() - 4);
            if(lastFourText.indexOf(42) == -1) {
                cardLastFour = lastFourText;
            }
        }

        // The raw Base64 text and the parsed format are kept even when decoding or bitmap creation
        // fails; in that case only the bitmap stays null.
        String signatureString = null;
        ECLSignatureData.Format signatureFormat = null;
        Bitmap signature = null;
        if(convergeEmvResponse.ssl_signature_image != null){
            signatureString = convergeEmvResponse.ssl_signature_image;
            signatureFormat = parseSignatureFormat(convergeEmvResponse.ssl_signature_type);
            // decodeBase64 returns null on any decoding exception, so this check is what keeps
            // createBitmap from getting null bytes.
            byte[] imageBytes = decodeBase64(convergeEmvResponse.ssl_signature_image);
            if(imageBytes != null) {
                signature = createBitmap(imageBytes);
            }
        }

        // amountAuthorized receives the same parsed ssl_amount as amount. ssl_description fills
        // both transactionDescription and note, and ssl_card_short_description fills both
        // cardShortDescription and localizedCardScheme. Both date fields use parseDateTime, so a
        // badly formatted time becomes null, not an error.
        ConvergeTransactionSearchResult.Builder transactionSearchResultBuilder = new ConvergeTransactionSearchResult.Builder()
                .identifier(convergeEmvResponse.ssl_txn_id)
                .utcDateTime(parseDateTime(convergeEmvResponse.ssl_txn_time))
                .amount(amount)
                .amountRefunded(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_refunded_amount))
                .amountAuthorized(amount)
                .amountRequested(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_requested_amount))
                .balanceDue(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_balance_due))
                .tenderType(tenderType)
                .cardType(cardType)
                .userID(convergeEmvResponse.ssl_user_id)
                .state(transactionState)
                .settled(settled)
                .authorizationResult(ConvergeResponseMapper.getAuthorizationResult(convergeEmvResponse))
                .type(transactionType)
                .voidable(voidable)
                .tipAdjustable(tipAdjustable)
                .refundable(refundable)
                .invoiceNumber(convergeEmvResponse.ssl_invoice_number)
                .cardEntryType(parseCardEntryType(convergeEmvResponse.ssl_entry_mode))
                .cardScheme(ConvergeResponseMapper.getCardTenderScheme(convergeEmvResponse.ssl_card_scheme))
                .maskedCardNumber(convergeEmvResponse.ssl_card_number)
                .cardFirstSix(cardFirstSix)
                .cardLastFour(cardLastFour)
                .expirationDate(convergeEmvResponse.ssl_exp_date)
                .authCode(nullIfBlank(convergeEmvResponse.ssl_approval_code))
                .cardHoldersFirstName(convergeEmvResponse.ssl_first_name)
                .cardHoldersLastName(convergeEmvResponse.ssl_last_name)
                .gratuity(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_tip_amount))
                .merchantTransactionReference(convergeEmvResponse.ssl_merchant_txn_id)
                .transactionDescription(convergeEmvResponse.ssl_description)
                .note(convergeEmvResponse.ssl_description)
                .departureDate(convergeEmvResponse.ssl_departure_Date)
                .completionDate(convergeEmvResponse.ssl_completion_Date)
                .shipToFirstName(convergeEmvResponse.ssl_ship_to_first_name)
                .shipToLastName(convergeEmvResponse.ssl_ship_to_last_name)
                .shipToCompany(convergeEmvResponse.ssl_ship_to_company)
                .shipToAddressLine1(convergeEmvResponse.ssl_ship_to_address1)
                .shipToAddressLine2(convergeEmvResponse.ssl_ship_to_address2)
                .shipToAddressLine3(convergeEmvResponse.ssl_ship_to_address3)
                .shipToCity(convergeEmvResponse.ssl_ship_to_city)
                .shipToState(convergeEmvResponse.ssl_ship_to_state)
                .shipToZip(convergeEmvResponse.ssl_ship_to_zip)
                .shipToCountry(convergeEmvResponse.ssl_ship_to_country)
                .cardholderAddress(convergeEmvResponse.ssl_avs_address)
                .cardholderAddressLine2(convergeEmvResponse.ssl_address2)
                .cardholderAddressLine3(convergeEmvResponse.ssl_address3)
                .cardholderCompany(convergeEmvResponse.ssl_company)
                .cardholderCity(convergeEmvResponse.ssl_city)
                .cardholderState(convergeEmvResponse.ssl_state)
                .cardholderZip(convergeEmvResponse.ssl_avs_zip)
                .cardholderCountry(convergeEmvResponse.ssl_country)
                .cardShortDescription(convergeEmvResponse.ssl_card_short_description)
                .iccAppName(convergeEmvResponse.ssl_icc_app_name)
                .iccIad(convergeEmvResponse.ssl_icc_iad)
                .iccApplicationId(convergeEmvResponse.ssl_icc_aid)
                .iccTransactionStatusInfo(convergeEmvResponse.ssl_icc_tsi)
                .iccTerminalVerificationResult(convergeEmvResponse.ssl_icc_tvr)
                .iccCardholderVerificationMethodResult(CardholderVerificationMethodMapper.getCardholderVerificationMethod(convergeEmvResponse.ssl_icc_cvmr))
                .avsResponse(convergeEmvResponse.ssl_avs_response)
                .localizedCardScheme(convergeEmvResponse.ssl_card_short_description)
                .signature(signature)
                .signatureFormat(signatureFormat)
                .signatureString(signatureString)
                .totalSurchargeAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_credit_surcharge_amount))
                .refundedSurchargeAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_credit_surcharge_total_return))
                .surchargeAmountToRefund(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_credit_surcharge_refund))
                .signatureOption(ConvergeResponseMapper.getSignatureOption(convergeEmvResponse.ssl_cvm_signature_override_result))
                .octRefNumber(convergeEmvResponse.ssl_oct_ref_number)
                .transactionLaneNumber(convergeEmvResponse.ssl_lane_number)
                .serviceFeeTransactionId(convergeEmvResponse.ssl_service_fee_txn_id)
                .serviceFeeTransactionApprovalCode(convergeEmvResponse.ssl_service_fee_approval_code)
                .serviceFeeTransactionDate(parseDateTime(convergeEmvResponse.ssl_service_fee_txn_time))
                .totalServiceFeeAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_service_fee_amount))
                .refundedServiceFeeAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_service_fee_total_return))
                .originalAuthorizationResponseData(convergeEmvResponse.ssl_oar_data)
                .ps2000Data(convergeEmvResponse.ssl_ps2000_data)
                .overTheCounterAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_otc_amount))
                .prescriptionAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_prescription_amount))
                .clinicAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_clinic_other_amount))
                .dentalAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_dental_amount))
                .visionAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_vision_amount))
                .transitAmount(ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_transit_amount));

        ECLTransactionSearchResult transactionSearchResult = transactionSearchResultBuilder.build();
        // Tax is applied through a setter on the built result, not through the builder. A null or
        // empty ssl_salestax leaves tax unset instead of zero.
        if (convergeEmvResponse.ssl_salestax != null && !convergeEmvResponse.ssl_salestax.isEmpty()){
            transactionSearchResult.setTax(ECLTaxType.SALE_GENERAL, ConvergeResponseMapper.parseMoney(transactionCurrencyCode, convergeEmvResponse.ssl_salestax));
        }
        // The updater runs after everything else, tax included, so any changes it makes to the
        // result are final.
        if (transactionResultUpdater != null){
            transactionResultUpdater.updateSearchResult(transactionSearchResult);
        }

        return  transactionSearchResult;
    }

    /**
     * Always returns a non-null list, and a null input gives an empty list. Null records are
     * skipped because createSearchResult returns null for them, so the output can be shorter than
     * the input while keeping its order.
     */
    @Override
    public List<ECLTransactionSearchResult> createSearchResults(List<ConvergeEmvResponse> arrayOfResponses, ECLCurrencyCode defaultCurrencyCode, ECLTransactionResultUpdater transactionResultUpdater) {
        List<ECLTransactionSearchResult> results = new ArrayList<ECLTransactionSearchResult>();

        if (arrayOfResponses == null) {
            return results;
        }

        for (ConvergeEmvResponse response : arrayOfResponses) {
            ECLTransactionSearchResult result = createSearchResult(response, defaultCurrencyCode, transactionResultUpdater);
            if (result != null) {
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Matches by prefix, so a URL with any path after a known base still resolves. Comparison is
     * case-sensitive, and no listed prefix starts another, so the order of checks does not change
     * the result.
     */
    @Override
    public ECLServerType getServerTypeBasedOnUrl(String url){
        // Null, empty and unrecognized URLs fall back to DEMO
        if (ECLStringUtil.isNullOrEmpty(url,true)){
            return ECLServerType.DEMO;
        }

        // Each prefix is exactly the string getServerUrl returns for the same type, so passing any
        // listed type through getServerUrl and back here yields that type again.
        if (url.startsWith("https://prod.gateway.example/merchant/")){
            return ECLServerType.PROD;
        }else if (url.startsWith("https://prod-internal.gateway.example/merchant/")){
            return ECLServerType.PROD_INTERNAL;
        }else if (url.startsWith("https://demo.gateway.example/merchantdemo/")) {
            return ECLServerType.DEMO;
        }else if (url.startsWith("https://demo-internal.gateway.example/merchantdemo/")) {
            return ECLServerType.DEMO_INTERNAL;
        }else if (url.startsWith("https://alpha.gateway.example/merchantalpha/")) {
            return ECLServerType.ALPHA;
        }else if (url.startsWith("https://qa-external.gateway.example/merchantqa/")) {
            return ECLServerType.QA_EXTERNAL;
        }else if (url.startsWith("https://qa.internal.example/merchantqa/")) {
            return ECLServerType.QA;
        }else if (url.startsWith("https://qa-afe.internal.example/merchantqa/")) {
            return ECLServerType.QA_AFE;
        }else if (url.startsWith("https://qa-afe-external.gateway.example/merchantqa/")) {
            return ECLServerType.QA_AFE_EXTERNAL;
        }else if (url.startsWith("https://uat.internal.example/merchant/")) {
            return ECLServerType.UAT;
        }else if (url.startsWith("https://uat-external.gateway.example/merchant/")) {
            return ECLServerType.UAT_EXTERNAL;
        }else if (url.startsWith("http://dev.internal.example:8080/merchant/")) {
            return ECLServerType.DEV;
        }else if (url.startsWith("https://ci01.internal.example/merchant/")) {
            return ECLServerType.CI_01;
        }else if (url.startsWith("https://ci-afe.internal.example/merchant/")) {
            return ECLServerType.CI_AFE;
        }

        return ECLServerType.DEMO;
    }

    /**
     * Returns the base URL, with trailing slash, for each of the fourteen listed types. Any other
     * enum value gets null.
     */
    @Override
    public String getServerUrl(ECLServerType serverType) {
        switch(serverType) {
            case PROD:
                return "https://prod.gateway.example/merchant/";
            case PROD_INTERNAL:
                return "https://prod-internal.gateway.example/merchant/";
            case DEMO:
                return "https://demo.gateway.example/merchantdemo/";
            case DEMO_INTERNAL:
                return "https://demo-internal.gateway.example/merchantdemo/";
            case ALPHA:
                return "https://alpha.gateway.example/merchantalpha/";
            case QA_EXTERNAL:
                return "https://qa-external.gateway.example/merchantqa/";
            case QA:
                return "https://qa.internal.example/merchantqa/";
            case QA_AFE:
                return "https://qa-afe.internal.example/merchantqa/";
            case QA_AFE_EXTERNAL:
                return "https://qa-afe-external.gateway.example/merchantqa/";
            case UAT:
                return "https://uat.internal.example/merchant/";
            case UAT_EXTERNAL:
                return "https://uat-external.gateway.example/merchant/";
            case DEV:
                return "http://dev.internal.example:8080/merchant/";
            case CI_01:
                return "https://ci01.internal.example/merchant/";
            case CI_AFE:
                return "https://ci-afe.internal.example/merchant/";
            default:
                return null;
        }
    }

    @Override
    public boolean isServerExternal(ECLServerType serverType) {
        // EnumSet.contains returns false for null, so a null server type counts as not external.
        return EXTERNAL_SERVER_TYPES.contains(serverType);
    }

    @Override
    public ConvergeTransactionRequest createConvergeTransactionRequest(ConvergeTransactionRequest request, ECLTransactionInterface transactionArgs, ECLTenderInterface tenderInterface, ECLCardReaderAttributes cardReaderAttributes) {
        return null;
    }

    /**
     * Determines what ECLCurrencyCode was in the response, falling back to the default.
     * @return the ECLCurrencyCode for the transaction
     */
    protected static ECLCurrencyCode resolveCurrency(ConvergeEmvResponse convergeEmvResponse, ECLCurrencyCode defaultTransactionCurrencyCode){
        // A null or empty currency string, or one that getCurrencyCodeFromString maps to UNKNOWN,
        // falls back to the default. The default is returned as given, even if it is null or
        // UNKNOWN itself.
        String currencyString = convergeEmvResponse.ssl_cardholder_currency;
        ECLCurrencyCode transactionCurrencyCode = ECLCurrencyCode.UNKNOWN;

        if (currencyString != null && !currencyString.isEmpty()){
            transactionCurrencyCode = ECLCurrencyCode.getCurrencyCodeFromString(currencyString);
        }

        // This check runs after parsing, so an unrecognized string falls back the same way a
        // missing one does.
        if (transactionCurrencyCode == ECLCurrencyCode.UNKNOWN){
            transactionCurrencyCode = defaultTransactionCurrencyCode;
        }

        return  transactionCurrencyCode;
    }

    /**
     * Parses the string into an ECLSignatureData.Format; logs and returns null if it matches none.
     */
    private static ECLSignatureData.Format parseSignatureFormat(String signatureFormatString){
        // Null returns null without logging. A non-null value that matches no constant is logged
        // as an error before null is returned.
        if(signatureFormatString == null){
            return null;
        }

        for(ECLSignatureData.Format format : ECLSignatureData.Format.values()){
            // Compares against each constant's toString ignoring case, so "png" and "PNG" would
            // match the same constant if one prints that way.
            if(signatureFormatString.equalsIgnoreCase(format.toString())){
                return format;
            }
        }

        commerceLogger.error(String.format("Invalid ECLSignatureData.Format %s", signatureFormatString));

        return null;
    }

    /**
     * Platform-independent Base64.decode() call.
     * @return byte array, or null on failure
     */
    private static byte[] decodeBase64(String input){
        // Any exception from the platform decoder, including malformed input, is logged and turned
        // into null. The search result is still built, just without a bitmap.
        try {
            return  ECLCommerce.commerceFactories.getBase64().decode(input, 0);
        }
        catch (Exception ex){
            commerceLogger.error("decode exception", ex);
        }
        return null;
    }

    /**
     * Platform-independent BitmapFactory.createBitmap() call.
     */
    private static Bitmap createBitmap(byte[] imageBytes){
        // Follows the same pattern as decodeBase64: a failure to obtain the factory or to build
        // the image is logged and yields null.
        try {
            BitmapFactory bitmapFactory = ECLCommerce.commerceFactories.getBitmapFactory();
            return  bitmapFactory.createBitmap(imageBytes);
        }
        catch (Exception ex){
            commerceLogger.error("createBitmap exception", ex);
        }
        return null;
    }

    /**
     * Prefers ssl_card_scheme and falls back to ssl_card_short_description, upper-casing whichever
     * is used before mapping. When both are null or empty, null goes to getCardTenderScheme.
     */
    private static ECLCardTenderScheme resolveCardScheme(ConvergeResponse response){
        String theScheme = null;

        if (response.ssl_card_scheme != null && !response.ssl_card_scheme.isEmpty()) {
            theScheme = response.ssl_card_scheme.toUpperCase();
        } else if (response.ssl_card_short_description != null && !response.ssl_card_short_description.isEmpty()) {
            theScheme = response.ssl_card_short_description.toUpperCase();
        }

        return ConvergeResponseMapper.getCardTenderScheme(theScheme);
    }

    /**
     * Maps the entry mode code to an ECLCardEntryType. See CardEntryMode enum
     */
    private static ECLCardEntryType parseCardEntryType(String ssl_entry_mode){
        // An IllegalArgumentException from fromCode maps to UNKNOWN, as does any CardEntryMode
        // value the switch does not list.
        try{
            CardEntryMode cardEntryMode = CardEntryMode.fromCode(ssl_entry_mode);
            switch (cardEntryMode){
                case KEYED:
                    return ECLCardEntryType.MANUALLY_ENTERED;

                case SWIPED:
                    return ECLCardEntryType.SWIPE;

                case CHIP:
                    return ECLCardEntryType.EMV_CONTACT;

                case CONTACTLESS:
                    // Contactless maps to the MSD proximity entry type here, not to an EMV
                    // contactless type.
                    return ECLCardEntryType.MSD_PROXIMITY;

            }
        }catch(IllegalArgumentException exception){
            return ECLCardEntryType.UNKNOWN;
        }
        return ECLCardEntryType.UNKNOWN;

    }

    /**
     * Return TenderType Cash, Card, Electronic check or Unknown
     */
    private static ECLTenderType parseTenderType(String ssl_card_type){
        // Credit and debit codes both yield CARD tender; parseCardType reads the same code to tell
        // them apart. Unknown codes give UNKNOWN.
        try{
            TenderType tranTenderType = TenderType.fromCode(ssl_card_type);
            switch (tranTenderType){
                case CREDITCARD:
                case DEBITCARD:
                    return ECLTenderType.CARD;

                case CASH:
                    return ECLTenderType.CASH;

                case ELECTRONICCHECK:
                    return ECLTenderType.ELECTRONICCHECK;

            }
        }catch(IllegalArgumentException exception){
            return ECLTenderType.UNKNOWN;
        }
        return ECLTenderType.UNKNOWN;
    }

    /**
     * Returns credit card, debit card... If TenderType is CASH or ELECTRONIC check this return UNKNOWN
     */
    private static ECLCardType parseCardType(String ssl_card_type){
        // Because unparseable codes also give UNKNOWN, a search result with UNKNOWN card type may
        // be cash, a check or an unrecognized code.
        try{
            TenderType tranTenderType = TenderType.fromCode(ssl_card_type);
            switch (tranTenderType){
                case CREDITCARD:
                    return ECLCardType.CREDIT;

                case DEBITCARD:
                    return ECLCardType.DEBIT;

                case CASH:
                case ELECTRONICCHECK:
                    return ECLCardType.UNKNOWN;
            }
        }catch(IllegalArgumentException exception){
            return ECLCardType.UNKNOWN;
        }
        return ECLCardType.UNKNOWN;
    }

    /**
     * Checks if the transaction can be refunded.
     */
    private static boolean isRefundable(ECLTransactionType transactionType, ECLTransactionState transactionState, ECLTransactionAuthorizationResult authorizationResult){
        // The transaction type can be refunded for an approved SALE transaction
        boolean transactionTypeAllowsVoid = ECLTransactionType.isSale(transactionType);

        // Settlement and tender play no part here. An approved sale stays refundable after it is
        // committed, and refunds are not limited to credit cards.
        boolean isRefundable = transactionTypeAllowsVoid &&
                ECLTransactionAuthorizationResult.isApproved(authorizationResult);

        return isRefundable;
    }

    /**
     * Checks if the transaction can be voided.
     */
    private static boolean isVoidable(ECLTransactionType transactionType, ECLTenderType tenderType, ECLCardType cardType, ECLTransactionAuthorizationResult authorizationResult, final boolean isSettled){
        // The transaction type can be voided for an approved, unsettled SALE or REFUND transaction
        boolean transactionTypeAllowsVoid = ECLTransactionType.isSale(transactionType) ||
                ECLTransactionType.isRefund(transactionType);

        // The tender type can be voided when using credit card
        boolean tenderTypeAllowsVoid = tenderType == ECLTenderType.CARD &&
                cardType == ECLCardType.CREDIT;

        // All four conditions must hold. A sale or refund paid by debit card, cash or check is
        // never voidable, whatever its state.
        boolean isVoidable = transactionTypeAllowsVoid &&
                tenderTypeAllowsVoid &&
                ECLTransactionAuthorizationResult.isApproved(authorizationResult) &&
                !isSettled;

        return isVoidable;
    }

    /**
     * Checks if the transaction support TipAdjust
     */
    private static boolean isTipAdjustable(ECLTransactionType transactionType, ECLTenderType tenderType, ECLCardType cardType, ECLTransactionAuthorizationResult authorizationResult){
        // The transaction type can be tip-adjusted for an approved SALE or PRE AUTH transaction
        boolean transactionTypeAllowsTipAdjust = ECLTransactionType.isSaleOrPreAuth(transactionType);

        // The tender type can be TIP ADJUSTED when using a credit card
        boolean tenderTypeAllowsTipAdjust = tenderType == ECLTenderType.CARD && cardType == ECLCardType.CREDIT;

        // Unlike isVoidable, settlement is not checked, so an approved credit sale or pre-auth
        // stays tip adjustable after it is committed.
        return transactionTypeAllowsTipAdjust &&
                tenderTypeAllowsTipAdjust &&
                ECLTransactionAuthorizationResult.isApproved(authorizationResult);
    }

    /**
     * Inspects only DECLINED outcomes. When the debit response code maps to MAC_VALIDATION_FAILED,
     * the outcome gets the matching processing flag. Other declines and all other results are left
     * unchanged.
     */
    private static void flagMacValidationFailure(final ECLEmvCardTransactionOutcome cardTransactionOutcome){
        ECLTransactionAuthorizationResult authorizationResult = cardTransactionOutcome.getAuthorizationResult();

        if(authorizationResult == ECLTransactionAuthorizationResult.DECLINED){
            ValidationResultCode validationResultCode = ValidationResultCode.fromValue(cardTransactionOutcome.getDebitResponseCode());

            if(validationResultCode == ValidationResultCode.MAC_VALIDATION_FAILED){
                cardTransactionOutcome.addResponseFlag(ECLTransactionProcessingResponseFlag.AUTH_REQUEST_MAC_VALIDATION_FAILED);
            }
        }
    }

    /**
     * Checks token generation before token storage, so when both failed only the generation error
     * is reported. A null field adds no error. For example, ssl_token_response "success" passes
     * because case is ignored, and ssl_add_token_response "Card Updated" passes too, giving null.
     */
    private static ECCError buildResponseError(final ConvergeResponse convergeResponse){
        if(convergeResponse.ssl_token_response != null && !SUCCESS_TEXT.equalsIgnoreCase(convergeResponse.ssl_token_response)){
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionTokenGenerationFailure);
        }else if(convergeResponse.ssl_add_token_response != null && !CARD_ADDED_TEXT.equalsIgnoreCase(convergeResponse.ssl_add_token_response) && !CARD_UPDATED_TEXT.equalsIgnoreCase(convergeResponse.ssl_add_token_response)){
            return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionStoreTokenFailure);
        }

        return null;
    }

    /**
     * Returns ssl_exp_date only when a non-empty token came back. Otherwise it returns null even
     * if the response holds an expiry.
     */
    private static String resolveTokenExpirationDate(ConvergeResponse convergeResponse){
        String tokenObtained = convergeResponse.ssl_token;

        if(tokenObtained != null && !tokenObtained.isEmpty()){
            return convergeResponse.ssl_exp_date;
        }

        return null;
    }

    /**
     * For "12.5", the last dot is at index 2, which equals length 4 minus 2, so it becomes
     * "12.50". "12" and "12.50" are returned unchanged, and null or empty input gives null.
     */
    private static String normalizeAmount(String amount){
        String normalizedAmount = null;

        // Pads an amount with a single decimal digit to two decimal digits
        if(amount != null && !amount.isEmpty()){
            if(amount.contains(".") && amount.lastIndexOf(".") == amount.length() - 2){
                normalizedAmount = amount + "0";
            }else{
                normalizedAmount = amount;
            }
        }

        return normalizedAmount;
    }

    /**
     * Whitespace-only codes count as blank. A non-blank code is returned as it came, untrimmed.
     */
    private static String nullIfBlank(final String approvalCode){
        return approvalCode == null || approvalCode.trim().isEmpty() ? null : approvalCode;
    }

    private static ECLIssuerScript toIssuerScript(final String script){
        return new ECLIssuerScript(script);
    }

    /**
     * Only "y" or "Y" yields true; null, "yes" and "n" all give false.
     */
    private static boolean isEmvKeyUpdateNeeded(final String updateEmvKeys){
        return "y".equalsIgnoreCase(updateEmvKeys);
    }

    /**
     * Null or empty input, or text that does not fit the pattern, gives null. A new
     * SimpleDateFormat is made on each call because that class is not thread-safe and this method
     * is static.
     */
    private static Date parseDateTime(final String date){
        if (date == null || date.isEmpty()){
            return null;
        }

        // The pattern uses a 12-hour clock with an AM/PM marker, read in the US locale, so a time
        // of 02:05:09 PM becomes 14:05:09. No time zone is set, so the JVM default zone applies.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US);

        Date parsedDate = null;
        try {
            parsedDate = sdf.parse(date);
        } catch (ParseException e) {
            return null;
        }

        return parsedDate;
    }

    /**
     * The caller must ensure request.response is non-null. The authorization result comes from
     * getResultFromResponse first, and ssl_response_code is parsed locally only when that gives
     * UNKNOWN. Mode is always ISSUER, and every amount is parsed in the caller's currency.
     */
    private static ECLTransactionOutcome buildTransactionOutcome(ConvergeTransactionRequest request, ECLCurrencyCode currencyCode, ECLTenderType tenderType) {
        final ECLTransactionOutcome.Builder builderForECLTransactionOutcome = new ECLTransactionOutcome.Builder();
        ECLTransactionAuthorizationResult convergeAuthResult = ConvergeResponseMapper.getResultFromResponse(request.response);

        if (convergeAuthResult == ECLTransactionAuthorizationResult.UNKNOWN) {
            convergeAuthResult = parseAuthorizationResult(request.response.ssl_response_code);
        }

        // surchargeAmount receives two values: the surcharge on the request and the parsed
        // surcharge from the response.
        ECLTransactionOutcome transactionOutcome = builderForECLTransactionOutcome
                .authorizationResult(convergeAuthResult)
                .authorizationMode(ECLTransactionAuthorizationMode.ISSUER)
                .identifier(request.response.ssl_txn_id)
                .merchantTransactionReference(request.response.ssl_merchant_txn_id)
                .note(request.response.ssl_description)
                .date(parseDateTime(request.response.ssl_txn_time))
                .tenderType(tenderType)
                .amountAuthorized(
                        ConvergeResponseMapper.parseMoney(
                                currencyCode,
                                request.response.ssl_amount
                        )
                )
                .baseAmount(
                        ConvergeResponseMapper.parseMoney(
                                currencyCode,
                                request.response.ssl_base_amount
                        )
                )
                .surchargeAmount(
                        request.ssl_credit_surcharge_amount,
                        ConvergeResponseMapper.parseMoney(
                                currencyCode,
                                request.response.ssl_credit_surcharge_amount
                        )
                )
                .serviceFeeAmount(
                        ConvergeResponseMapper.parseMoney(
                                currencyCode,
                                request.response.ssl_service_fee_amount
                        )
                )
                .serviceFeeTransactionId(request.response.ssl_service_fee_txn_id)
                .serviceFeeTransactionApprovalCode(request.response.ssl_service_fee_approval_code)
                .serviceFeeTransactionDate(parseDateTime(
                        request.response.ssl_service_fee_txn_time
                ))
                .tipAmount(
                        ConvergeResponseMapper.parseMoney(
                                currencyCode,
                                request.response.ssl_tip_amount
                        )
                )
                .transactionType(ConvergeResponseMapper.getTransactionType(request.response.ssl_transaction_type))
                .build();

        return transactionOutcome;
    }

    /**
     * Trims and upper-cases first, so " aa " maps to APPROVED. "AA", "AP" and "ND" map to
     * approved, partially approved and declined; any other code, and null or empty input as judged
     * by isNullOrEmpty, gives UNKNOWN.
     */
    private static ECLTransactionAuthorizationResult parseAuthorizationResult(String responseCodeStringValue) {
        if (ECLStringUtil.isNullOrEmpty(responseCodeStringValue, true)) {
            return ECLTransactionAuthorizationResult.UNKNOWN;
        }

        String trimmedResponseCode = responseCodeStringValue.trim().toUpperCase();
        if (trimmedResponseCode.compareTo("AA") == 0) {
            return ECLTransactionAuthorizationResult.APPROVED;
        }
        if (trimmedResponseCode.compareTo("AP") == 0) {
            return ECLTransactionAuthorizationResult.PARTIALLY_APPROVED;
        }
        if (trimmedResponseCode.compareTo("ND") == 0) {
            return ECLTransactionAuthorizationResult.DECLINED;
        }

        return ECLTransactionAuthorizationResult.UNKNOWN;
    }
}

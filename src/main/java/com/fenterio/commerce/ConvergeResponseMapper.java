/*
 * Translates raw payment-gateway response fields (status strings, numeric error codes, yes/no
 * flags and decimal amount strings) into the library's own enums, error objects and money values.
 * The static initializer fills four lookup tables once, and after that the mapping methods only
 * read them. The authorization outcome is worked out in layers: getResultFromResponse stops early
 * on an error code, getAuthorizationResult checks the transaction id and then the result message,
 * and getResultFromSslResult handles a response that has no message. Error codes pass through a
 * message-sensitive refinement before the general code switch, and both money parsers share one
 * helper that scales amounts by the formatter's fraction digits.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTriState;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static mapping functions and static lookup tables, so it keeps no per-call state.
 */
class ConvergeResponseMapper {

    /**
     * Filled only by initAuthorizationResults. It is queried with the upper-cased result message,
     * so an entry can match only through its upper-case key.
     */
    private static final Map<String, ECLTransactionAuthorizationResult> authorizationResultsByMessage = new HashMap<>();
    /**
     * Filled only by initTransactionTypes. Several gateway codes collapse onto one library type,
     * for example the three pre-auth variants all map to PRE_AUTH.
     */
    private static final Map<String, ECLTransactionType> transactionTypesByCode = new HashMap<>();
    /**
     * Keyed by upper-case three-letter status strings. getTransactionState upper-cases its input
     * first, so "stl" and "STL" both resolve to COMMITTED.
     */
    private static final Map<String, ECLTransactionState> transactionStatesByCode = new HashMap<>();
    /**
     * Unlike the other tables, this one is queried with the scheme string exactly as received,
     * because getCardTenderScheme does no case conversion. Both long names and short codes are
     * stored as keys.
     */
    private static final Map<String, ECLCardTenderScheme> cardTenderSchemesByName = new HashMap<>();

    static {
        initTransactionTypes();
        initAuthorizationResults();
        initTransactionStates();
        initCardTenderSchemes();
    }

    /**
     * The private constructor prevents instantiation, because every member is static.
     */
    private ConvergeResponseMapper() {
    }

    /**
     * Returns null when the error code is 0, which means the gateway reported no error. Callers
     * must therefore handle a null result as success.
     */
    static ECCError toCommerceError(int errorCode, String debugMessage) {
        if (errorCode == 0) {
            return null;
        }

        // The numeric code is converted once and reused twice: first to choose the library-level
        // code, then to build the nested gateway error that keeps the raw code and debug message.
        ECLConvergeError.Codes convergeCode = ECLConvergeError.Codes.fromNumericCode(errorCode);
        // The outer error carries the library code picked by mapConvergeErrorWithMessage. The
        // single nested entry preserves the original gateway code and text, so both levels stay
        // available to the caller.
        return ECLCommerceError.createWithNestedErrors(
                mapConvergeErrorWithMessage(convergeCode, debugMessage),
                Collections.singletonList(new ECLConvergeError(convergeCode, debugMessage)));
    }

    /**
     * Produces a response code even when the gateway sent none, by deriving a default from the
     * authorization result already computed for the same response.
     */
    static ECLResponseCode buildResponseCode(
            String responseCode,
            ECLTransactionAuthorizationResult authorizationResult) {
        // An empty string is treated the same as null, so a present but blank field still gets a
        // default code.
        if (responseCode == null || responseCode.isEmpty()) {
            if (authorizationResult == ECLTransactionAuthorizationResult.APPROVED) {
                responseCode = "AA"; // Approved
            } else if (authorizationResult == ECLTransactionAuthorizationResult.PARTIALLY_APPROVED) {
                responseCode = "AP"; // Approved Partial
            } else {
                // Every result other than full or partial approval falls through to this default,
                // including UNKNOWN and every decline variant.
                responseCode = "ND";
            }
        }
        return new ECLResponseCode(responseCode);
    }

    /**
     * Decides the outcome in a fixed priority: a transaction id starting with T wins over
     * everything else, then the result message, then the numeric result field. The response itself
     * is not modified.
     */
    static ECLTransactionAuthorizationResult getAuthorizationResult(ConvergeResponse result) {
        // This check runs before the message is inspected. For example, an id "T123" with message
        // "APPROVAL" still yields REJECTED. The prefix test accepts either letter case.
        if (!ECLStringUtil.isNullOrEmpty(result.ssl_txn_id, true)
                && (result.ssl_txn_id.startsWith("T") || result.ssl_txn_id.startsWith("t"))) {
            return ECLTransactionAuthorizationResult.REJECTED;
        }

        // The message path and the fallback to ssl_result are exclusive: once a non-empty message
        // is present, ssl_result is never consulted, even if the message is not recognized.
        if (result.ssl_result_message != null && !result.ssl_result_message.isEmpty()) {
            String upper = result.ssl_result_message.toUpperCase();
            // The message is upper-cased before lookup, so a mixed-case message matches an
            // upper-case key. A message that is not found falls through to the prefix check below.
            if (authorizationResultsByMessage.containsKey(upper)) {
                ECLTransactionAuthorizationResult authRet = authorizationResultsByMessage.get(upper);
                // Only a plain DECLINED mapping is refined further. The issuer response can
                // upgrade it to CARD_USAGE_EXCEEDED_COUNT, while every other mapped result is
                // returned unchanged.
                if (authRet == ECLTransactionAuthorizationResult.DECLINED) {
                    ResponseCode2 issuerResponse = ResponseCode2.fromValue(result.ssl_issuer_response);
                    if (issuerResponse == ResponseCode2.CARD_USAGE_EXCEEDED_COUNT) {
                        authRet = ECLTransactionAuthorizationResult.CARD_USAGE_EXCEEDED_COUNT;
                    }
                }
                return authRet;
            } else if (upper.startsWith(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_CALL_REF.toString())) {
                return ECLTransactionAuthorizationResult.DECLINED_CONTACT_SUPPORT_CENTER;
            } else {
                // A non-empty message that matches neither the table nor the prefix yields UNKNOWN
                // rather than falling back to ssl_result.
                return ECLTransactionAuthorizationResult.UNKNOWN;
            }
        } else {
            return getResultFromSslResult(result.ssl_result);
        }
    }

    /**
     * Null, empty or unrecognized statuses all yield UNKNOWN. The input is upper-cased because the
     * table keys are upper case.
     */
    static ECLTransactionState getTransactionState(String ssl_trans_status) {
        if (ssl_trans_status != null && !ssl_trans_status.isEmpty()) {
            String upper = ssl_trans_status.toUpperCase();
            if (transactionStatesByCode.containsKey(upper)) {
                return transactionStatesByCode.get(upper);
            }
        }
        return ECLTransactionState.UNKNOWN;
    }

    /**
     * Null, empty and unrecognized codes all return UNKNOWN. Matching ignores case because the
     * code is upper-cased before lookup.
     */
    static ECLTransactionType getTransactionType(String txnType) {
        if (txnType != null && !txnType.isEmpty()) {
            String upper = txnType.toUpperCase();
            if (transactionTypesByCode.containsKey(upper)) {
                return transactionTypesByCode.get(upper);
            }
            return ECLTransactionType.UNKNOWN;
        }
        return ECLTransactionType.UNKNOWN;
    }

    /**
     * Matching is exact and case-sensitive, because no upper-casing is applied. For example,
     * "VISA" and "MC" resolve, while "Visa" returns UNKNOWN.
     */
    static ECLCardTenderScheme getCardTenderScheme(String theScheme) {
        if (theScheme != null && !theScheme.isEmpty()) {
            if (cardTenderSchemesByName.containsKey(theScheme)) {
                return cardTenderSchemesByName.get(theScheme);
            }
            return ECLCardTenderScheme.UNKNOWN;
        }
        return ECLCardTenderScheme.UNKNOWN;
    }

    /**
     * Adjusts the original EMV outcome in place after a reversal attempt and returns the same
     * object, or null when the original is null.
     */
    static ECLEmvCardTransactionOutcome applyReverseResult(
            ECLEmvCardTransactionOutcome originalOutcome,
            ConvergeResponse reverseResult) {
        if (originalOutcome != null) {
            // A successful reversal means the original authorization was undone, so the outcome is
            // marked DECLINED. If the reversal did not succeed, the outcome is left as it was.
            if (reverseResult != null) {
                ECLTransactionAuthorizationResult authorizationResult = getResultFromResponse(reverseResult);
                if (authorizationResult == ECLTransactionAuthorizationResult.APPROVED) {
                    originalOutcome.updateResult(ECLTransactionAuthorizationResult.DECLINED);
                }
            } else {
                // With no reversal response at all, the outcome is still forced to DECLINED, so a
                // missing reply is handled like a completed reversal.
                originalOutcome.updateResult(ECLTransactionAuthorizationResult.DECLINED);
            }
        }
        return originalOutcome;
    }

    /**
     * Returns null for a null or empty amount. Otherwise it returns an ECLMoney in minor units
     * that keeps the sign of the parsed value, so "-3.50" yields a negative amount.
     */
    static ECLMoney parseMoney(ECLCurrencyCode currencyCode, String amountString) {
        if (amountString == null || amountString.isEmpty()) {
            return null;
        }

        // A currency formatter is created only to supply the fraction-digit count that
        // parseAmountToMinorUnits uses as its scale.
        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        if (currencyCode != null && currencyCode != ECLCurrencyCode.UNKNOWN) {
            // Currency.getInstance throws IllegalArgumentException if the code string is not a
            // known ISO 4217 code. Null and UNKNOWN skip the call and keep the formatter's default
            // currency.
            currencyFormatter.setCurrency(Currency.getInstance(currencyCode.toString()));
        }

        return new ECLMoney(currencyCode, parseAmountToMinorUnits(amountString, currencyFormatter));
    }

    /**
     * Same parsing as parseMoney, but the sign is split out: the magnitude is stored as a
     * non-negative amount and negativity as a separate flag.
     */
    static NegativeMoney parseSignedAmount(ECLCurrencyCode currencyCode, String amountString) {
        if (amountString == null || amountString.isEmpty()) {
            return null;
        }

        NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance();
        if (currencyCode != null && currencyCode != ECLCurrencyCode.UNKNOWN) {
            currencyFormatter.setCurrency(Currency.getInstance(currencyCode.toString()));
        }

        // An unparsable string yields 0 here, which is reported as a non-negative zero amount
        // rather than null. Null is returned only for null or empty input.
        long amount = parseAmountToMinorUnits(amountString, currencyFormatter);
        boolean isNegative = false;
        // With two fraction digits, "-3.5" parses to -350, which becomes amount 350 with
        // isNegative true.
        if (amount < 0) {
            isNegative = true;
            amount = amount * -1;
        }

        return new NegativeMoney(currencyCode, amount, isNegative);
    }

    /**
     * Converts a decimal string to minor units by shifting the decimal point right by the
     * formatter's maximum fraction digits. Any parse failure, such as "abc", returns 0 instead of
     * throwing.
     */
    static long parseAmountToMinorUnits(String amountString, NumberFormat format) {

        long amountToMinorUnits = 0;
        try {
            // With two fraction digits, "12.34" becomes 1234. Digits beyond the scale are dropped
            // by longValue, so "12.345" becomes 1234. BigDecimal also accepts exponent forms:
            // "1E2" becomes 10000.
            amountToMinorUnits = new BigDecimal(amountString).scaleByPowerOfTen(format.getMaximumFractionDigits()).longValue();
        } catch (Exception ignored) {
        }
        return amountToMinorUnits;
    }

    /**
     * A non-null error code forces DECLINED without reading the message or transaction id. Only
     * error-free responses go through the full getAuthorizationResult logic.
     */
    static ECLTransactionAuthorizationResult getResultFromResponse(ConvergeResponse result) {
        if (result.errorCode == null) {
            return getAuthorizationResult(result);
        }

        return ECLTransactionAuthorizationResult.DECLINED;
    }

    /**
     * Maps a yes/no flag to a three-way value, keeping "absent" distinct from "no".
     */
    static ECLTriState parseTriState(String yesOrNo) {
        if (yesOrNo == null || yesOrNo.isEmpty()) {
            return ECLTriState.UNKNOWN;
        }

        // The comparison is case-sensitive, so "y" or "yes" fall to UNKNOWN rather than YES.
        if (yesOrNo.equals("Y")) {
            return ECLTriState.YES;
        } else if (yesOrNo.equals("N")) {
            return ECLTriState.NO;
        } else {
            return ECLTriState.UNKNOWN;
        }
    }

    /**
     * All parsing of the CVM signature string is left to ECLSignatureOption.
     */
    static ECLSignatureOption getSignatureOption(String cvm_signature) {
        return ECLSignatureOption.getSignatureOptionFromString(cvm_signature);
    }

    /**
     * This fallback is used only when the result message is null or empty. Surrounding whitespace
     * is trimmed, so " 0 " approves, while null or any other value declines.
     */
    private static ECLTransactionAuthorizationResult getResultFromSslResult(String ssl_result) {
        if (ssl_result != null && ssl_result.trim().equals("0")) {
            return ECLTransactionAuthorizationResult.APPROVED;
        } else {
            return ECLTransactionAuthorizationResult.DECLINED;
        }
    }

    /**
     * Refines the generic mapping using field names found in the gateway's debug message. The
     * debug text is searched only for InvalidField and FieldTooLarge; every other code goes
     * straight to mapConvergeErrorCode.
     */
    private static ECLCommerceError.Codes mapConvergeErrorWithMessage(ECLConvergeError.Codes code, String debugMessage) {

        // InvalidField is refined only for the tip field. An InvalidField naming any other field
        // falls through to the general switch and maps to ECLTransactionInvalidTransactionRequest.
        if (code == ECLConvergeError.Codes.InvalidField && debugMessage != null && debugMessage.contains("ssl_tip_amount")) {
            return ECLCommerceError.Codes.ECLTransactionTipNotAllowedForAccount;
        } else if (code == ECLConvergeError.Codes.FieldTooLarge && debugMessage != null && debugMessage.contains("ssl_description")) {
            return ECLCommerceError.Codes.ECLTransactionDescriptionLimitExceeded;
        } else if (code == ECLConvergeError.Codes.FieldTooLarge) {
            // The checks run in order and the first match wins. A message mentioning both
            // ssl_avs_zip and ssl_avs_address therefore maps to the zip error.
            if (debugMessage != null) {
                if (debugMessage.contains("ssl_avs_zip")) {
                    return ECLCommerceError.Codes.ECLTransactionAvsZipCharLimitExceeded;
                }
                if (debugMessage.contains("ssl_avs_address")) {
                    return ECLCommerceError.Codes.ECLTransactionAvsAddressCharLimitExceeded;
                }
                if (debugMessage.contains("ssl_merchant_txn_id")) {
                    return ECLCommerceError.Codes.ECLTransactionMerchantReferenceIdCharLimitExceeded;
                }
            }
            // Used when the debug message is null or names none of the checked fields, so every
            // FieldTooLarge still yields a length-related code.
            return ECLCommerceError.Codes.ECLTransactionFieldTooLong;
        } else {
            return mapConvergeErrorCode(code);
        }
    }

    /**
     * Groups many gateway codes into a smaller set of library codes. Switching on a null enum
     * throws NullPointerException, so callers must pass a non-null code.
     */
    private static ECLCommerceError.Codes mapConvergeErrorCode(ECLConvergeError.Codes code) {
        switch (code) {
            case InvalidHealthcareAmountCalculation:
                return ECLCommerceError.Codes.ECLTransactionInvalidHealthcareAmountCalculation;
            case InvalidTotalAmountForHealthcare:
                return ECLCommerceError.Codes.ECLTransactionInvalidTotalAmountForHealthcare;
            case InvalidCardInformation:
                return ECLCommerceError.Codes.ECLCardReaderCardDataInvalid;
            case AmountInvalid:
            case CashBackAmountInvalid:
            case RefundExcessive:
                return ECLCommerceError.Codes.ECLTransactionAmountInvalid;
            case ExpiryInvalid:
                return ECLCommerceError.Codes.ECLTransactionInvalidExpiry;
            case PanInvalid:
                return ECLCommerceError.Codes.ECLTransactionInvalidCardNumber;
            case MidNotSupplied:
            case PinMissing:
            case PinInvalid:
            case MidOrUserIdInvalid:
            case CredentialsInvalid:
            case InvalidCredentials:
            case UserIdMissing:
                return ECLCommerceError.Codes.ECLTransactionInvalidCredentials;
            case MissingPinData:
                return ECLCommerceError.Codes.ECLTransactionRequiresPin;
            case InvalidTransactionID:
                return ECLCommerceError.Codes.ECLTransactionInvalidTransactionId;
            case KeyedCheckIsNotAllowedForThisTerminal:
            case HttpNotAllowed:
            case Denied:
            case NotPermitted:
            case HttpReferrerInvalid:
                return ECLCommerceError.Codes.ECLTransactionInvalidTransactionForAccount;
            case InvalidType:
            case ReceiptUrlMissing:
            case InvalidInstallmentID:
            case InvalidRecurringID:
            case InvalidInstallmentNumber:
            case InvalidPaymentDate:
            case InvalidBillingCycle:
            case InvalidImageData:
            case InvalidKeyPointer:
            case InvalidField:
            case MinimumLengthError:
            case MissingMACValue:
            case MICRDataAndImageMismatch:
            case InvalidMICRData:
            case InvalidVoucherNumber:
            case InvalidEGCTenderType:
            case InvalidEGCTransactionType:
            case SurchargeInvalid:
            case AccountTypeInvalid:
            case TaxInvalid:
            case FieldTooLarge:
            case InvalidBatchFileExtension:
            case InvalidBatchFileFormat:
            case InvalidBatchFileName:
            case MissingBatchFile:
            case InvalidResponseFileName:
            case MissingResponseFileName:
            case InvalidTip:
            case EndOfMonthAndNextPaymentDateCombinationMismatch:
            case SwipeDataIsNotAllowedForThisMarketSegment:
            case ExceededThe10MinutesWindow:
            case HalfOfMonthAndNextPaymentDateCombinationMismatch:
            case InvalidHalfOfMonthValue:
            case InvalidEndOfMonthValue:
            case InvalidResponseFileLength:
            case InvalidFieldsInTheBatchFile:
            case FileAlreadyImported:
            case InvalidTransactionTypePresentInBatchFile:
            case InvalidBatchImportRequest:
            case MissingTravelInformation:
            case TransactionCurrencyMismatch:
            case InvalidTravelInformation:
            case TransactionTimeExceeded:
            case InvalidCountryCode:
            case InvalidAmount:
            case InvalidBINOverrideValue:
            case InvalidDBAName:
            case ValueForSsl_xidIsRequired:
            case ValuesForSsl_3dsecure_valueAndSsl_xidAreRequired:
            case MasterPassIsNotSetupForThisTerminal:
            case EmvNotAllowedForThisCardType:
            case InvalidPOSEntryModeCardDataCombination:
            case InvalidMerchantIPAddress:
            case InvalidMobileIndicator:
            case MissingCheckHolderInformation:
            case InvalidCheckNumber:
            case InvalidBankRoutingNumber:
            case InvalidBankAccountNumber:
            case InvalidAgreementIndicatorValue:
            case InvalidBankAccountTypeValue:
            case RequestExceedsBalance:
            case CardAlreadyActive:
            case InvalidCardType:
            case InvalidRequest:
                return ECLCommerceError.Codes.ECLTransactionInvalidTransactionRequest;
            case EmailInvalid:
                return ECLCommerceError.Codes.ECLTransactionEmailInvalid;
            case Cvv2Missing:
            case Cvv2NoData:
                return ECLCommerceError.Codes.ECLTransactionMissingCvv2;
            case SystemUnavailable:
                return ECLCommerceError.Codes.ECLSystemUnavailable;
            case InvalidTrackData:
            case InvalidTrack2Data:
                return ECLCommerceError.Codes.ECLCardReaderCardDataInvalid;
            case MissingField:
                return ECLCommerceError.Codes.ECLTransactionRequestBad;
            case TimeOut:
            case GatewayNotResponding:
            case GatewayError:
            case AdapterError:
                return ECLCommerceError.Codes.ECLTransportCommunicationFailure;
            case EmailIsNotSetupForThisTerminal:
                return ECLCommerceError.Codes.ECLTransactionEmailNotConfigured;
            case DeclinedInvalidCard:
                return ECLCommerceError.Codes.ECLCardReaderCardDataInvalid;
            case InvalidCVV2Value:
            case InvalidCVV2IndicatorValue:
                return ECLCommerceError.Codes.ECLTransactionInvalidCvv2;
            case DeclinedInvalidRegKey:
            case DeclinedInvalidPacket:
            case DeclinedInvalidLRC:
            case DeclinedInvalidResponse:
            case DeclinedInvalidLRCInResponse:
            case DeclinedInvalidRecordNumberInResponse:
            case DeclinedPickUpCard:
            case DeclinedAmountError:
            case DeclinedApplTypeError:
            case ManualTransactionDeclined:
            case DeclinedPleaseRetryXXXX:
            case DeclinedCVV2:
            case DeclinedCallRef:
            case DeclinedCallAuthCenter:
            case DeclinedSeqErrPlsCall:
            case DeclinedServNotAllowed:
            case DeclinedRecordNotFound:
            case DeclinedNotOnFile:
            case DeclinedMustSettleMMDD:
            case DeclinedInvalidVoidData:
            case DeclinedInvalidTermID2:
            case DeclinedInvalidTermID1:
            case DeclinedInvalidTermID:
            case DeclinedIncorrectPIN:
            case DeclinedExpiredCard:
            case DeclinedReqExceedsBal:
            case DeclinedHelp:
            case Declined:
            case ServiceFeeTransactionDeclined:
                return ECLCommerceError.Codes.ECLTransactionDeclined;
            case InvalidCardPresentIndicator:
                return ECLCommerceError.Codes.ECLTransactionInvalidCardPresentIndicator;
            case SignatureAlreadyInSystem:
            case SignatureIsNotAllowedForThisMarketSegment:
            case SignatureImageExceedsSizeLimitation:
            case SignatureNotAllowedForCard:
                return ECLCommerceError.Codes.ECLTransactionSignatureServerRejected;
            case SignatureTypeInvalid:
            case SignatureFormatInvalid:
                return ECLCommerceError.Codes.ECLUnsupportedSignatureFormat;
            case InvalidToken:
                return ECLCommerceError.Codes.ECLTransactionInvalidToken;
            case TransactionCurrencyIsNotAllowedForThisTerminal:
            case UnsupportedTransactionCurrency:
            case InvalidTransactionCurrency:
            case TransactionCurrencyIsNotAllowedForThisCardType:
                return ECLCommerceError.Codes.ECLTransactionUnsupportedCurrency;
            case InvalidSearchCriteria:
            case InvalidSearchDate:
            case InvalidSearchCardBrand:
            case InvalidSearchCardType:
            case InvalidSearchAmount:
            case InvalidSearchTransaction:
                return ECLCommerceError.Codes.ECLTransactionSearchRequestBad;
            case OctNotEligible:
                return ECLCommerceError.Codes.ECLTransactionOctNotEligible;
            // Any gateway code not listed above, including codes added later to the enum, maps to
            // the generic transaction failure.
            default:
                return ECLCommerceError.Codes.ECLTransactionFailure;
        }
    }

    /**
     * Each put replaces any earlier value for the same key, so if two constants share a string
     * form, the later line decides the result. Both PLEASE_RETRY variants and NETWORK_ERROR map to
     * TEMPORARILY_UNAVAILABLE.
     */
    private static void initAuthorizationResults() {
        authorizationResultsByMessage.put(AuthorizationResponseCode.CARD_AUTHORIZATION_RESPONSE_PLEASE_RETRY5270.toString(), ECLTransactionAuthorizationResult.TEMPORARILY_UNAVAILABLE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPROVAL.toString(), ECLTransactionAuthorizationResult.APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPROVAL2.toString(), ECLTransactionAuthorizationResult.APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPROVAL3.toString(), ECLTransactionAuthorizationResult.APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPROVAL4.toString(), ECLTransactionAuthorizationResult.APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_SUCCESS.toString(), ECLTransactionAuthorizationResult.APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_CANNOT_CONVERT.toString(), ECLTransactionAuthorizationResult.DECLINED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_T4.toString(), ECLTransactionAuthorizationResult.DECLINED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED.toString(), ECLTransactionAuthorizationResult.DECLINED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_ERROR.toString(), ECLTransactionAuthorizationResult.DECLINED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_PARTIAL_APPROVAL.toString(), ECLTransactionAuthorizationResult.PARTIALLY_APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_PARTIAL_APPROVAL2.toString(), ECLTransactionAuthorizationResult.PARTIALLY_APPROVED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_N7_DECLINE_CVV2.toString(), ECLTransactionAuthorizationResult.SECURITY_CODE_FAILURE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_PICK_UP_CARD.toString(), ECLTransactionAuthorizationResult.CARD_BLACKLISTED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_AMOUNT_ERROR.toString(), ECLTransactionAuthorizationResult.AMOUNT_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_AMT_OVER_SVC.toString(), ECLTransactionAuthorizationResult.AMOUNT_TOO_LARGE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPL_TYPE_ERROR.toString(), ECLTransactionAuthorizationResult.APPL_TYPE_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_APPL_TYPE_ERROR.toString(), ECLTransactionAuthorizationResult.APPL_TYPE_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_HELP.toString(), ECLTransactionAuthorizationResult.SYSTEM_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_EXPIRED_CARD.toString(), ECLTransactionAuthorizationResult.EXPIRED_CARD);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INCORRECT_PIN.toString(), ECLTransactionAuthorizationResult.INCORRECT_PIN);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DUP_CHECK_NBR.toString(), ECLTransactionAuthorizationResult.DUPLICATE_CHECK_NUMBER);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVALID_CARD.toString(), ECLTransactionAuthorizationResult.INVALID_CARD);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVALID_CAVV.toString(), ECLTransactionAuthorizationResult.INVALID_CAVV);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVALID_TERM_ID.toString(), ECLTransactionAuthorizationResult.UNKNOWN_TERMINAL);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_INVLD_RT_NBR.toString(), ECLTransactionAuthorizationResult.INVALID_ROUTING_NUMBER);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVLD_TERM_ID_1.toString(), ECLTransactionAuthorizationResult.UNKNOWN_MERCHANT);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVLD_TERM_ID_2.toString(), ECLTransactionAuthorizationResult.INVALID_SERVICE_ENTITLEMENT_NUMBER);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_INVLD_VOID_DATA.toString(), ECLTransactionAuthorizationResult.INVALID_DATA);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_MAX_MONTHLY_VOL.toString(), ECLTransactionAuthorizationResult.MAXIMUM_VOLUME_REACHED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_MICR_ERROR_MICR.toString(), ECLTransactionAuthorizationResult.MICR_READ_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_MUST_SETTLE_MMDD.toString(), ECLTransactionAuthorizationResult.OPEN_BATCH_TOO_OLD);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_NETWORK_ERROR.toString(), ECLTransactionAuthorizationResult.TEMPORARILY_UNAVAILABLE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_PLEASE_RETRY.toString(), ECLTransactionAuthorizationResult.TEMPORARILY_UNAVAILABLE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_RECORD_NOT_FOUND.toString(), ECLTransactionAuthorizationResult.SYSTEM_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_REQ_EXCEEDS_BAL.toString(), ECLTransactionAuthorizationResult.CARD_USAGE_EXCEEDED_LIMITS);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_REQ_EXCEEDS_BAL2.toString(), ECLTransactionAuthorizationResult.CARD_USAGE_EXCEEDED_LIMITS);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_SEQ_ERR_PLS.toString(), ECLTransactionAuthorizationResult.SEQUENCE_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_SERV_NOT_ALLOWED.toString(), ECLTransactionAuthorizationResult.INVALID_SERVICE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_TOO_MANY_CHECKS.toString(), ECLTransactionAuthorizationResult.EXCEEDED_NUMBER_OF_CHECKS);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_CALL_AUTH_CENTER.toString(), ECLTransactionAuthorizationResult.ISSUER_NEEDS_TO_BE_CONTACTED);
        // An exact match of this message is resolved here. getAuthorizationResult also checks it
        // as a prefix, so messages with extra trailing text reach the same result.
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_CALL_REF.toString(), ECLTransactionAuthorizationResult.DECLINED_CONTACT_SUPPORT_CENTER);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_BY_CARD.toString(), ECLTransactionAuthorizationResult.DECLINED_BY_CARD);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_EMV_POST_AUTH_ERROR.toString(), ECLTransactionAuthorizationResult.EMV_POST_AUTH_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_COMMUNICATION_ERROR.toString(), ECLTransactionAuthorizationResult.DECLINED_DUE_TO_COMMUNICATION_ERROR);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_DECLINED_DUPLICATE_RULE.toString(), ECLTransactionAuthorizationResult.DUPLICATE_TRANSACTION);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AUTHORIZATION_RESPONSE_EXCEEDS_AMOUNT_LIMIT.toString(), ECLTransactionAuthorizationResult.AMOUNT_TOO_LARGE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_ALREADY_ACTIVE.toString(), ECLTransactionAuthorizationResult.CARD_ALREADY_ACTIVE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_MAX_REACHED.toString(), ECLTransactionAuthorizationResult.MAXIMUM_AMOUNT_LOADED_ON_CARD);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_NON_RELOADABLE.toString(), ECLTransactionAuthorizationResult.CARD_NOT_RELOADABLE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_TRAN_NOT_ALLOWED.toString(), ECLTransactionAuthorizationResult.TRANSACTION_NOT_ALLOWED);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_INVLD_TRAN_TYPE.toString(), ECLTransactionAuthorizationResult.INVALID_TRANSACTION_TYPE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_CARD_NOT_ACTIVE.toString(), ECLTransactionAuthorizationResult.CARD_NOT_ACTIVE);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_DUPLICATE_TRAN.toString(), ECLTransactionAuthorizationResult.DUPLICATE_TRANSACTION);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_INVALID_BATCH_ID.toString(), ECLTransactionAuthorizationResult.INVALID_BATCH_ID);
        authorizationResultsByMessage.put(AuthorizationResponseCode.GIFTCARD_AUTHORIZATION_RESPONSE_INVALID_TENDER.toString(), ECLTransactionAuthorizationResult.INVALID_TENDER);
        authorizationResultsByMessage.put(AuthorizationResponseCode.CREDITCARD_AVS_MISMATCH.toString(), ECLTransactionAuthorizationResult.AVS_MISMATCH);
        authorizationResultsByMessage.put(AuthorizationResponseCode.SETTLE_AUTHORIZATION_RESPONSE_SCHEDULED.toString(), ECLTransactionAuthorizationResult.SCHEDULED_FOR_SETTLEMENT);
        authorizationResultsByMessage.put(AuthorizationResponseCode.SETTLE_AUTHORIZATION_RESPONSE_EMPTY_BATCH.toString(), ECLTransactionAuthorizationResult.EMPTY_BATCH);
    }

    /**
     * Keys are the string forms of the gateway transaction-type constants, and the lookup
     * upper-cases its input before matching. Return codes map to REFUND, while the sale-like
     * variants, including signature and debit, map to SALE.
     */
    private static void initTransactionTypes() {
        transactionTypesByCode.put(ConvergeTransactionType.PREAUTHORIZATION.toString(), ECLTransactionType.PRE_AUTH);
        transactionTypesByCode.put(ConvergeTransactionType.PREAUTH_EMV_CHIP.toString(), ECLTransactionType.PRE_AUTH);
        transactionTypesByCode.put(ConvergeTransactionType.PREAUTH_EMV_SWIPE.toString(), ECLTransactionType.PRE_AUTH);
        transactionTypesByCode.put(ConvergeTransactionType.PREAUTH_COMPLETE.toString(), ECLTransactionType.PRE_AUTH_COMPLETE);
        transactionTypesByCode.put(ConvergeTransactionType.PREAUTH_DELETE.toString(), ECLTransactionType.PRE_AUTH_DELETE);
        transactionTypesByCode.put(ConvergeTransactionType.RETURN.toString(), ECLTransactionType.REFUND);
        transactionTypesByCode.put(ConvergeTransactionType.SALE.toString(), ECLTransactionType.SALE);
        transactionTypesByCode.put(ConvergeTransactionType.EMV_CHIP_SALE.toString(), ECLTransactionType.SALE);
        transactionTypesByCode.put(ConvergeTransactionType.EMV_SWIPE_SALE.toString(), ECLTransactionType.SALE);
        transactionTypesByCode.put(ConvergeTransactionType.EMV_CHIP_RETURN.toString(), ECLTransactionType.REFUND);
        transactionTypesByCode.put(ConvergeTransactionType.DEBIT_SALE.toString(), ECLTransactionType.SALE);
        transactionTypesByCode.put(ConvergeTransactionType.SIGNATURE.toString(), ECLTransactionType.SALE);
        transactionTypesByCode.put(ConvergeTransactionType.UPDATE_TIP.toString(), ECLTransactionType.TIP_ADJUST);
        transactionTypesByCode.put(ConvergeTransactionType.FORCE.toString(), ECLTransactionType.FORCED_SALE);
        transactionTypesByCode.put(ConvergeTransactionType.VOID.toString(), ECLTransactionType.VOID);
        transactionTypesByCode.put(ConvergeTransactionType.MONEY_TRANSFER_OCT_DISBURSEMENT.toString(), ECLTransactionType.MONEY_TRANSFER_OCT);
        transactionTypesByCode.put(ConvergeTransactionType.INQUIRY.toString(), ECLTransactionType.BALANCE_INQUIRY);
    }

    /**
     * Keys are upper case to match the upper-casing done in getTransactionState. Unlisted statuses
     * become UNKNOWN there rather than failing.
     */
    private static void initTransactionStates() {
        transactionStatesByCode.put("STL", ECLTransactionState.COMMITTED);
        transactionStatesByCode.put("OPN", ECLTransactionState.UNCOMMITTED);
        transactionStatesByCode.put("PEN", ECLTransactionState.PARTIALLY_COMMITTED);
        transactionStatesByCode.put("HLD", ECLTransactionState.HOLD);
        transactionStatesByCode.put("VOD", ECLTransactionState.VOID);
        transactionStatesByCode.put("REV", ECLTransactionState.UNDER_REVIEW);
        transactionStatesByCode.put("PST", ECLTransactionState.FAILED_DUE_TO_POST_AUTH_RULE);
        transactionStatesByCode.put("FPR", ECLTransactionState.FAILED_DUE_TO_FRAUD_PREVENTION);
        transactionStatesByCode.put("PRE", ECLTransactionState.FAILED_DUE_TO_PRE_AUTH_RULE);
    }

    /**
     * Long names and their short codes are stored as separate keys that resolve to the same
     * scheme, for example "DC" and "DINERS CLUB". The lookup is case-sensitive, so keys must
     * appear in the exact case the gateway sends.
     */
    private static void initCardTenderSchemes() {
        cardTenderSchemesByName.put("JCB", ECLCardTenderScheme.JCB);
        cardTenderSchemesByName.put("MBNA", ECLCardTenderScheme.MBNA);
        cardTenderSchemesByName.put("VISA", ECLCardTenderScheme.VISA);
        cardTenderSchemesByName.put("DINERS CLUB", ECLCardTenderScheme.DINERS);
        cardTenderSchemesByName.put("DISCOVER", ECLCardTenderScheme.DISCOVER);
        cardTenderSchemesByName.put("AMERICAN EXPRESS", ECLCardTenderScheme.AMEX);
        cardTenderSchemesByName.put("FENTERIO GIFT CARD", ECLCardTenderScheme.GIFT_CARD);
        cardTenderSchemesByName.put("MASTERCARD", ECLCardTenderScheme.MASTERCARD);
        cardTenderSchemesByName.put("UNIONPAY", ECLCardTenderScheme.CHINA_UNION_PAY);
        cardTenderSchemesByName.put("PAYPAL", ECLCardTenderScheme.PAYPAL);
        cardTenderSchemesByName.put("DC", ECLCardTenderScheme.DINERS);
        cardTenderSchemesByName.put("DISC", ECLCardTenderScheme.DISCOVER);
        cardTenderSchemesByName.put("EGC", ECLCardTenderScheme.GIFT_CARD);
        cardTenderSchemesByName.put("AMEX", ECLCardTenderScheme.AMEX);
        cardTenderSchemesByName.put("MC", ECLCardTenderScheme.MASTERCARD);
        cardTenderSchemesByName.put("UP", ECLCardTenderScheme.CHINA_UNION_PAY);
        cardTenderSchemesByName.put("PP", ECLCardTenderScheme.PAYPAL);
    }

    /**
     * Copies only the HSA flag into a fresh result. The tri-state is collapsed to a boolean, so
     * "N", empty, missing and unrecognized values all become false.
     */
    static ECLBinLookupResult toBinLookupResult(ConvergeBinLookupResponse binLookupResponse) {
        ECLBinLookupResult binLookupResult = new ECLBinLookupResult();
        binLookupResult.setHsaCard(parseTriState(binLookupResponse.hsa) == ECLTriState.YES);

        return binLookupResult;
    }
}

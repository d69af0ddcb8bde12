/*
 * Turns transaction-related enum values into display labels. Each method switches on one enum,
 * picks a string key from the constants declared here, and returns whatever StringTables.getString
 * gives for that key and the caller's locale. The class keeps no state beyond these compile-time
 * keys, so its methods may be called in any order. Enum constants that a switch does not name fall
 * to its default branch, which selects an "Unmapped..." key in all methods except
 * getCardTypeLabel.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Locale;

/**
 * The class is final and holds only static members, so it is used through its class name; the
 * package-private constants let other classes in this package pass the same keys.
 */
final class LabelResolver {

    /**
     * Keys for getTransactionTypeLabel. The quoted key text, not the constant name, is what
     * reaches StringTables, so renaming a constant does not change the lookup, but editing its
     * string does.
     */
    static final String REFUND = "Refund";
    static final String VOID = "Void";
    static final String PRE_AUTH = "PreAuth";
    /**
     * The complete and delete variants use the short keys "PreAuthC" and "PreAuthD", which keep
     * them apart from the plain "PreAuth" key.
     */
    static final String PRE_AUTH_COMPLETE = "PreAuthC";
    static final String PRE_AUTH_DELETE = "PreAuthD";
    static final String SALE_FORCED = "SaleForced";
    static final String MONEY_TRANSFER_OCT = "MoneyTransferOCT";
    static final String TIP_ADJUST = "TipAdjust";
    static final String BALANCE_INQUIRY = "BalanceInquiry";
    static final String SCHEDULE_SETTLE = "ScheduleSettle";
    /**
     * UnknownTxn is chosen for the enum's own UNKNOWN constant and UnmappedTxn for any constant
     * the switch does not list, so the two cases yield separate labels.
     */
    static final String UNKNOWN_TXN = "UnknownTxn";
    static final String UNMAPPED_TXN = "UnmappedTxn";

    /**
     * Keys for getTenderTypeLabel, with the same split between an unknown value and an unmapped
     * one as the transaction keys.
     */
    static final String UNKNOWN_TENDER = "UnknownTender";
    static final String CARD = "Card";
    static final String CASH = "Cash";
    static final String ELECTRONIC_CHECK = "ElectronicCheck";
    static final String UNMAPPED_TENDER = "UnmappedTender";

    /**
     * Keys for the transaction mode, card type, card entry type and cardholder verification
     * labels, followed by the authorization result keys.
     */
    static final String ICC = "ICC";
    static final String ICC_FALLBACK = "ICCFallback";
    static final String UNMAPPED_TXN_MODE = "UnmappedTxnMode";
    static final String CREDIT = "Credit";
    static final String DEBIT = "Debit";
    /**
     * Card type has no unmapped key: getCardTypeLabel sends every value other than DEBIT and
     * CREDIT to this key.
     */
    static final String UNKNOWN_CARD_TYPE = "UnknownCardType";
    static final String UNKNOWN_CARD_ENTRY_TYPE = "UnknownCardEntryType";
    static final String SWIPE = "Swipe";
    /**
     * Looked up for the MANUALLY_ENTERED entry type, whose enum name differs from this key.
     */
    static final String MANUAL_ENTRY = "ManualEntry";
    static final String UNKNOWN_CARD_SCHEME = "UnknownCardScheme";
    static final String MSD_PROXIMITY = "MSDProximity";
    static final String EMV_CONTACT = "EMVContact";
    static final String EMV_PROXIMITY = "EMVProximity";
    static final String MOBILE = "Mobile";
    static final String TOKEN = "Token";
    static final String UNMAPPED_CARD_ENTRY_TYPE = "UnmappedCardEntryType";
    static final String UNKNOWN_CVM = "UnknownCVM";
    static final String PIN = "PIN";
    static final String SIGNATURE = "Signature";
    /**
     * Chosen in place of Signature when the caller says the signature was skipped; the flag
     * changes no other verification method.
     */
    static final String SIGNATURE_NOT_REQUIRED = "SignatureNotRequired";
    static final String FAILED = "Failed";
    static final String PIN_AND_SIGNATURE = "PINAndSignature";
    static final String NO_CVM_REQUIRED = "NoCVMRequired";
    static final String UNMAPPED_CVM = "UnmappedCVM";
    /**
     * Keys for getAuthorizationResultLabel. Some cases pass these constants, and others pass
     * string literals equal to them.
     */
    static final String UNKNOWN_TRANSACTION_RESULT = "UnknownTransactionResult";
    static final String APPROVED = "Approved";
    static final String PARTIALLY_APPROVED = "PartiallyApproved";
    static final String SWIPED_SUCCESSFULLY = "SwipedSuccessfully";
    static final String SECURITY_CODE_FAILURE = "SecurityCodeFailure";
    static final String DECLINED = "Declined";
    static final String VOICE_REFERRAL = "VoiceReferral";
    static final String REJECTED = "Rejected";
    static final String TEMPORARILY_UNAVAILABLE = "TemporarilyUnavailable";
    static final String EXPIRED_CARD = "ExpiredCard";
    static final String PRE_VALID_CARD = "PreValidCard";
    static final String FAILED_LUHN_CHECK = "FailedLuhnCheck";
    static final String ISSUE_NUMBER_MISSING = "IssueNumberMissing";
    static final String ISSUE_NUMBER_INVALID = "IssueNumberInvalid";
    static final String UNKNOWN_ACQUIRER = "UnknownAcquirer";
    static final String ACQUIRER_DISABLED = "AcquirerDisabled";
    static final String UNKNOWN_MERCHANT = "UnknownMerchant";
    static final String UNKNOWN_TERMINAL = "UnknownTerminal";
    static final String MERCHANT_DISABLED = "MerchantDisabled";
    static final String CARD_BLACKLISTED = "CardBlacklisted";
    static final String CARD_BLOCKED = "CardBlocked";
    static final String CARD_USAGE_EXCEEDED_LIMITS = "CardUsageExceededLimits";
    static final String CARD_USAGE_EXCEEDED_COUNT = "CardUsageExceededCount";
    static final String CARD_SCHEME_UNKNOWN = "CardSchemeUnknown";
    static final String AMOUNT_MISSING = "AmountMissing";
    static final String AMOUNT_ERROR = "AmountError";
    static final String AMOUNT_TOO_SMALL = "AmountTooSmall";
    static final String AMOUNT_TOO_LARGE = "AmountTooLarge";
    static final String CURRENCY_CODE_MISSING = "CurrencyCodeMissing";
    static final String UNKNOWN_CURRENCY_CODE = "UnknownCurrencyCode";
    static final String UNSUPPORTED_CURRENCY_CODE = "UnsupportedCurrencyCode";
    static final String APPL_TYPE_ERROR = "ApplTypeError";
    static final String SYSTEM_ERROR = "SystemError";
    static final String INCORRECT_PIN = "IncorrectPin";
    static final String INVALID_CARD = "InvalidCard";
    static final String INVALID_CAVV = "InvalidCAVV";
    static final String INVALID_ROUTING_NUMBER = "InvalidRoutingNumber";
    static final String INVALID_SERVICE_ENTITLEMENT_NUMBER = "InvalidServiceEntitlementNumber";
    /**
     * Used by getCardSchemeLabel for the VISA scheme, even though it sits among the authorization
     * result keys.
     */
    static final String VISA = "Visa";
    static final String MICR_READ_ERROR = "MicrReadError";
    static final String OPEN_BATCH_TOO_OLD = "OpenBatchTooOld";
    static final String SEQUENCE_ERROR = "SequenceError";
    static final String EXCEEDED_NUMBER_OF_CHECKS = "ExceededNumberOfChecks";
    static final String MAXIMUM_AMOUNT_LOADED_ON_CARD = "MaximumAmountLoadedOnCard";
    static final String CARD_NOT_RELOADABLE = "CardNotReloadable";
    static final String TRANSACTION_NOT_ALLOWED = "TransactionNotAllowed";
    static final String INVALID_TRANSACTION_TYPE = "InvalidTransactionType";
    static final String CARD_ALREADY_ACTIVE = "CardAlreadyActive";
    static final String CARD_NOT_ACTIVE = "CardNotActive";
    static final String DUPLICATE_TRANSACTION = "DuplicateTransaction";
    static final String INVALID_BATCH_ID = "InvalidBatchID";
    static final String INVALID_TENDER = "InvalidTender";
    static final String INVALID_DATA = "InvalidData";
    static final String DUPLICATE_CHECK_NUMBER = "DuplicateCheckNumber";
    static final String MAXIMUM_VOLUME_REACHED = "MaximumVolumeReached";
    static final String INVALID_SERVICE = "InvalidService";
    static final String ISSUER_NEEDS_TO_BE_CONTACTED = "IssuerNeedsToBeContacted";
    static final String ENGINEERS_TEST = "EngineersTest";
    static final String OFFLINE_NOT_ALLOWED = "OfflineNotAllowed";
    static final String DECLINED_CONTACT_SUPPORT_CENTER = "DeclinedContactSupportCenter";
    static final String DECLINED_BY_CARD = "DeclinedByCard";
    static final String EMV_POST_AUTH_ERROR = "EMVPostAuthError";
    static final String DECLINED_DUE_TO_COMMUNICATION_ERROR = "DeclinedDueToCommunicationError";
    static final String AVS_MISMATCH = "AVSMismatch";
    static final String UNMAPPED_TRANSACTION_RESULT = "UnmappedTransactionResult";

    /**
     * Card scheme keys for getCardSchemeLabel. Several differ from the enum constant names: DINERS
     * looks up "DinersClub", PAYPAL looks up "PayPal" and TORONTO_PARKING_AUTHORITY looks up
     * "TorontoParkingAuth".
     */
    static final String MASTERCARD = "Mastercard";
    static final String MAESTRO = "Maestro";
    static final String AMEX = "Amex";
    static final String JCB = "JCB";
    static final String DINERS_CLUB = "DinersClub";
    static final String DISCOVER = "Discover";
    static final String CARTE_BLEUE = "CarteBleue";
    static final String CARTE_BLANC = "CarteBlanc";
    static final String VOYAGER = "Voyager";
    static final String WEX = "Wex";
    static final String CHINA_UNION_PAY = "ChinaUnionPay";
    static final String STYLE = "Style";
    static final String LASER = "Laser";
    static final String PAY_PAL = "PayPal";
    static final String RPS = "RPS";
    static final String TORONTO_PARKING_AUTH = "TorontoParkingAuth";
    static final String CITY_OF_OTTOWA = "CityofOttowa";
    static final String DK12 = "DK12";
    static final String GIFT_CARD = "GiftCard";
    static final String MBNA = "MBNA";
    static final String UNMAPPED_CARD_SCHEME = "UnmappedCardScheme";

    /**
     * Sale and the two refund variants. Linked and standalone refunds use the short keys "RefundL"
     * and "RefundS", separate from the plain "Refund" key used for REFUND.
     */
    static final String SALE = "Sale";
    static final String REFUND_LINKED = "RefundL";
    static final String REFUND_STANDALONE = "RefundS";

    /**
     * Picks a key for the scheme and returns StringTables.getString for that key and locale. A
     * null scheme throws NullPointerException at the switch, and a scheme constant with no case
     * here gets the UnmappedCardScheme lookup.
     */
    public static String getCardSchemeLabel(final Locale locale, final ECLCardTenderScheme scheme) {
        switch (scheme) {
            // UNKNOWN has its own key, so a scheme that is reported as unknown reads differently
            // from a constant that has no case here.
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_CARD_SCHEME);
            case VISA:
                // The key comes from the VISA constant, which is declared among the result keys;
                // moving that constant does not change the lookup.
                return StringTables.getString(locale, VISA);
            case MASTERCARD:
                return StringTables.getString(locale, MASTERCARD);
            case MAESTRO:
                return StringTables.getString(locale, MAESTRO);
            case AMEX:
                return StringTables.getString(locale, AMEX);
            case JCB:
                return StringTables.getString(locale, JCB);
            case DINERS:
                return StringTables.getString(locale, DINERS_CLUB);
            case DISCOVER:
                return StringTables.getString(locale, DISCOVER);
            case CARTE_BLEUE:
                return StringTables.getString(locale, CARTE_BLEUE);
            case CARTE_BLANC:
                return StringTables.getString(locale, CARTE_BLANC);
            case VOYAGER:
                return StringTables.getString(locale, VOYAGER);
            case WEX:
                return StringTables.getString(locale, WEX);
            case CHINA_UNION_PAY:
                return StringTables.getString(locale, CHINA_UNION_PAY);
            case STYLE:
                return StringTables.getString(locale, STYLE);
            case LASER:
                return StringTables.getString(locale, LASER);
            case PAYPAL:
                return StringTables.getString(locale, PAY_PAL);
            case RPS:
                return StringTables.getString(locale, RPS);
            case TORONTO_PARKING_AUTHORITY:
                return StringTables.getString(locale, TORONTO_PARKING_AUTH);
            case CITY_OF_OTTOWA:
                return StringTables.getString(locale, CITY_OF_OTTOWA);
            case DK12:
                return StringTables.getString(locale, DK12);
            case GIFT_CARD:
                return StringTables.getString(locale, GIFT_CARD);
            case MBNA:
                return StringTables.getString(locale, MBNA);
            default:
                return StringTables.getString(locale, UNMAPPED_CARD_SCHEME);
        }
    }

    /**
     * Switches on the transaction type and looks up the chosen key for the locale. A null type
     * throws NullPointerException, and constants without a case fall to UnmappedTxn.
     */
    public static String getTransactionTypeLabel(final Locale locale, final ECLTransactionType transactionType) {
        switch (transactionType) {
            case SALE:
                return StringTables.getString(locale, SALE);
            // Linked and standalone refunds get their own keys, while plain REFUND keeps the
            // Refund key, so all three can show different labels.
            case LINKED_REFUND:
                return StringTables.getString(locale, REFUND_LINKED);
            case STANDALONE_REFUND:
                return StringTables.getString(locale, REFUND_STANDALONE);
            case REFUND:
                return StringTables.getString(locale, REFUND);
            case VOID:
                return StringTables.getString(locale, VOID);
            // PRE_AUTH_INCREMENT falls through to the PRE_AUTH case, so an increment shows the
            // same PreAuth label as the first pre-authorization; giving it its own label needs a
            // separate case.
            case PRE_AUTH:
            case PRE_AUTH_INCREMENT:
                return StringTables.getString(locale, PRE_AUTH);
            case PRE_AUTH_COMPLETE:
                return StringTables.getString(locale, PRE_AUTH_COMPLETE);
            case PRE_AUTH_DELETE:
                return StringTables.getString(locale, PRE_AUTH_DELETE);
            case FORCED_SALE:
                return StringTables.getString(locale, SALE_FORCED);
            case MONEY_TRANSFER_OCT:
                return StringTables.getString(locale, MONEY_TRANSFER_OCT);
            case TIP_ADJUST:
                return StringTables.getString(locale, TIP_ADJUST);
            case BALANCE_INQUIRY:
                return StringTables.getString(locale, BALANCE_INQUIRY);
            case SCHEDULE_SETTLE:
                return StringTables.getString(locale, SCHEDULE_SETTLE);
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_TXN);
            default:
                return StringTables.getString(locale, UNMAPPED_TXN);
        }
    }

    /**
     * UNKNOWN gives UnknownTender, constants with no case give UnmappedTender, and a null tender
     * type throws NullPointerException at the switch.
     */
    public static String getTenderTypeLabel(final Locale locale, final ECLTenderType tenderType) {
        switch (tenderType) {
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_TENDER);
            case CARD:
                return StringTables.getString(locale, CARD);
            case CASH:
                return StringTables.getString(locale, CASH);
            case ELECTRONICCHECK:
                return StringTables.getString(locale, ELECTRONIC_CHECK);
            default:
                return StringTables.getString(locale, UNMAPPED_TENDER);
        }
    }

    /**
     * Only ICC_MODE and ICC_FALLBACK_TO_SWIPE_MODE have cases, and every other mode looks up
     * UnmappedTxnMode. The fallback mode looks up the shorter key "ICCFallback".
     */
    public static String getTransactionModeLabel(final Locale locale, final ECLTransactionMode transactionMode) {
        switch (transactionMode) {
            case ICC_MODE:
                return StringTables.getString(locale, ICC);
            case ICC_FALLBACK_TO_SWIPE_MODE:
                return StringTables.getString(locale, ICC_FALLBACK);
            default:
                return StringTables.getString(locale, UNMAPPED_TXN_MODE);
        }
    }

    /**
     * Only DEBIT and CREDIT are named. Any other card type shares UnknownCardType, so an unknown
     * card and an unlisted enum constant give the same label.
     */
    public static String getCardTypeLabel(final Locale locale, final ECLCardType cardType) {
        switch (cardType) {
            case DEBIT:
                return StringTables.getString(locale, DEBIT);
            case CREDIT:
                return StringTables.getString(locale, CREDIT);
            default:
                return StringTables.getString(locale, UNKNOWN_CARD_TYPE);
        }
    }

    /**
     * Eight entry types have cases, UNKNOWN among them. Any other constant looks up
     * UnmappedCardEntryType, and null throws NullPointerException at the switch.
     */
    public static String getCardEntryTypeLabel(final Locale locale, final ECLCardEntryType cardEntryType) {
        switch (cardEntryType) {
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_CARD_ENTRY_TYPE);
            case SWIPE:
                return StringTables.getString(locale, SWIPE);
            case MANUALLY_ENTERED:
                return StringTables.getString(locale, MANUAL_ENTRY);
            case MSD_PROXIMITY:
                return StringTables.getString(locale, MSD_PROXIMITY);
            case EMV_CONTACT:
                return StringTables.getString(locale, EMV_CONTACT);
            case EMV_PROXIMITY:
                return StringTables.getString(locale, EMV_PROXIMITY);
            case MOBILE:
                return StringTables.getString(locale, MOBILE);
            case TOKEN:
                return StringTables.getString(locale, TOKEN);
            default:
                return StringTables.getString(locale, UNMAPPED_CARD_ENTRY_TYPE);
        }
    }

    /**
     * The signatureSkipped flag affects only the SIGNATURE case; every other verification method
     * picks its key whatever the flag holds.
     */
    public static String getCardholderVerificationLabel(final Locale locale,
                                                        final ECLCardholderVerificationMethod cardholderVerificationMethod,
                                                        final boolean signatureSkipped) {
        switch (cardholderVerificationMethod) {
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_CVM);
            case PIN:
                return StringTables.getString(locale, PIN);
            case SIGNATURE:
                // With SIGNATURE and signatureSkipped true the key is "SignatureNotRequired"; with
                // false it is "Signature".
                return StringTables.getString(locale, signatureSkipped ? SIGNATURE_NOT_REQUIRED : SIGNATURE);
            case FAILED:
                return StringTables.getString(locale, FAILED);
            // The flag is not consulted here, so PIN plus signature keeps its own label even when
            // the signature was skipped.
            case PIN_AND_SIGNATURE:
                return StringTables.getString(locale, PIN_AND_SIGNATURE);
            case NO_CVM_REQUIRED:
                return StringTables.getString(locale, NO_CVM_REQUIRED);
            default:
                return StringTables.getString(locale, UNMAPPED_CVM);
        }
    }

    /**
     * The longest mapping. Each named result picks the key of the same meaning, UNKNOWN picks
     * UnknownTransactionResult, and any result without a case picks UnmappedTransactionResult. A
     * null result throws NullPointerException at the switch.
     */
    public static String getAuthorizationResultLabel(final Locale locale,
                                                final ECLTransactionAuthorizationResult authorizationResult) {
        switch (authorizationResult) {
            case UNKNOWN:
                return StringTables.getString(locale, UNKNOWN_TRANSACTION_RESULT);
            case APPROVED:
                return StringTables.getString(locale, APPROVED);
            // Partial approval has its own key apart from APPROVED, so a label can show that only
            // part of the amount was approved.
            case PARTIALLY_APPROVED:
                return StringTables.getString(locale, PARTIALLY_APPROVED);
            case SWIPED_SUCCESSFULLY:
                return StringTables.getString(locale, SWIPED_SUCCESSFULLY);
            case SECURITY_CODE_FAILURE:
                return StringTables.getString(locale, SECURITY_CODE_FAILURE);
            case DECLINED:
                return StringTables.getString(locale, DECLINED);
            case VOICE_REFERRAL:
                return StringTables.getString(locale, VOICE_REFERRAL);
            case REJECTED:
                return StringTables.getString(locale, REJECTED);
            case TEMPORARILY_UNAVAILABLE:
                return StringTables.getString(locale, TEMPORARILY_UNAVAILABLE);
            case EXPIRED_CARD:
                return StringTables.getString(locale, EXPIRED_CARD);
            case PRE_VALID_CARD:
                return StringTables.getString(locale, PRE_VALID_CARD);
            case FAILED_LUHN_CHECK:
                return StringTables.getString(locale, FAILED_LUHN_CHECK);
            // These cases pass literal keys that equal the matching constants declared above, so
            // editing one of those constants does not reach these lines.
            case ISSUE_NUMBER_MISSING:
                return StringTables.getString(locale, "IssueNumberMissing");
            case ISSUE_NUMBER_INVALID:
                return StringTables.getString(locale, "IssueNumberInvalid");
            case UNKNOWN_ACQUIRER:
                return StringTables.getString(locale, "UnknownAcquirer");
            case ACQUIRER_DISABLED:
                return StringTables.getString(locale, "AcquirerDisabled");
            case UNKNOWN_MERCHANT:
                return StringTables.getString(locale, "UnknownMerchant");
            case UNKNOWN_TERMINAL:
                return StringTables.getString(locale, "UnknownTerminal");
            case MERCHANT_DISABLED:
                return StringTables.getString(locale, "MerchantDisabled");
            case CARD_BLACKLISTED:
                return StringTables.getString(locale, "CardBlacklisted");
            case CARD_BLOCKED:
                return StringTables.getString(locale, "CardBlocked");
            case CARD_USAGE_EXCEEDED_LIMITS:
                return StringTables.getString(locale, "CardUsageExceededLimits");
            case CARD_USAGE_EXCEEDED_COUNT:
                return StringTables.getString(locale, "CardUsageExceededCount");
            case CARD_SCHEME_UNKNOWN:
                return StringTables.getString(locale, "CardSchemeUnknown");
            case AMOUNT_MISSING:
                return StringTables.getString(locale, "AmountMissing");
            case AMOUNT_ERROR:
                return StringTables.getString(locale, "AmountError");
            case AMOUNT_TOO_SMALL:
                return StringTables.getString(locale, "AmountTooSmall");
            case AMOUNT_TOO_LARGE:
                return StringTables.getString(locale, "AmountTooLarge");
            case CURRENCY_CODE_MISSING:
                return StringTables.getString(locale, "CurrencyCodeMissing");
            case UNKNOWN_CURRENCY_CODE:
                return StringTables.getString(locale, "UnknownCurrencyCode");
            case UNSUPPORTED_CURRENCY_CODE:
                return StringTables.getString(locale, "UnsupportedCurrencyCode");
            case APPL_TYPE_ERROR:
                return StringTables.getString(locale, "ApplTypeError");
            case SYSTEM_ERROR:
                return StringTables.getString(locale, "SystemError");
            case INCORRECT_PIN:
                return StringTables.getString(locale, "IncorrectPin");
            case INVALID_CARD:
                return StringTables.getString(locale, "InvalidCard");
            case INVALID_CAVV:
                return StringTables.getString(locale, "InvalidCAVV");
            case INVALID_ROUTING_NUMBER:
                return StringTables.getString(locale, "InvalidRoutingNumber");
            case INVALID_SERVICE_ENTITLEMENT_NUMBER:
                return StringTables.getString(locale, "InvalidServiceEntitlementNumber");
            // From here the cases use the constants again; either form sends StringTables the same
            // key text.
            case MICR_READ_ERROR:
                return StringTables.getString(locale, MICR_READ_ERROR);
            case OPEN_BATCH_TOO_OLD:
                return StringTables.getString(locale, OPEN_BATCH_TOO_OLD);
            case SEQUENCE_ERROR:
                return StringTables.getString(locale, SEQUENCE_ERROR);
            case EXCEEDED_NUMBER_OF_CHECKS:
                return StringTables.getString(locale, EXCEEDED_NUMBER_OF_CHECKS);
            case MAXIMUM_AMOUNT_LOADED_ON_CARD:
                return StringTables.getString(locale, MAXIMUM_AMOUNT_LOADED_ON_CARD);
            case CARD_NOT_RELOADABLE:
                return StringTables.getString(locale, CARD_NOT_RELOADABLE);
            case TRANSACTION_NOT_ALLOWED:
                return StringTables.getString(locale, TRANSACTION_NOT_ALLOWED);
            case INVALID_TRANSACTION_TYPE:
                return StringTables.getString(locale, INVALID_TRANSACTION_TYPE);
            case CARD_ALREADY_ACTIVE:
                return StringTables.getString(locale, CARD_ALREADY_ACTIVE);
            case CARD_NOT_ACTIVE:
                return StringTables.getString(locale, CARD_NOT_ACTIVE);
            case DUPLICATE_TRANSACTION:
                return StringTables.getString(locale, DUPLICATE_TRANSACTION);
            case INVALID_BATCH_ID:
                return StringTables.getString(locale, INVALID_BATCH_ID);
            case INVALID_TENDER:
                return StringTables.getString(locale, INVALID_TENDER);
            case INVALID_DATA:
                return StringTables.getString(locale, INVALID_DATA);
            case DUPLICATE_CHECK_NUMBER:
                return StringTables.getString(locale, DUPLICATE_CHECK_NUMBER);
            case MAXIMUM_VOLUME_REACHED:
                return StringTables.getString(locale, MAXIMUM_VOLUME_REACHED);
            case INVALID_SERVICE:
                return StringTables.getString(locale, INVALID_SERVICE);
            case ISSUER_NEEDS_TO_BE_CONTACTED:
                return StringTables.getString(locale, ISSUER_NEEDS_TO_BE_CONTACTED);
            case ENGINEERS_TEST:
                return StringTables.getString(locale, ENGINEERS_TEST);
            // Each remaining case maps one result to the constant of the same name, so adding a
            // result means adding both a key constant and a case.
            case OFFLINE_NOT_ALLOWED:
                return StringTables.getString(locale, OFFLINE_NOT_ALLOWED);
            case DECLINED_CONTACT_SUPPORT_CENTER:
                return StringTables.getString(locale, DECLINED_CONTACT_SUPPORT_CENTER);
            case DECLINED_BY_CARD:
                return StringTables.getString(locale, DECLINED_BY_CARD);
            case EMV_POST_AUTH_ERROR:
                return StringTables.getString(locale, EMV_POST_AUTH_ERROR);
            case DECLINED_DUE_TO_COMMUNICATION_ERROR:
                return StringTables.getString(locale, DECLINED_DUE_TO_COMMUNICATION_ERROR);
            case AVS_MISMATCH:
                return StringTables.getString(locale, AVS_MISMATCH);
            // A result with no case above lands on this key instead of raising an error.
            default:
                return StringTables.getString(locale, UNMAPPED_TRANSACTION_RESULT);
        }
    }

}

package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPosEntryModeE4;
import com.fenterio.commerce.datatype.ECLPosEntryModeUtil;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTriState;

import java.util.Collection;

/**
 * Builds a Converge request from magnetic stripe card data. Token flags, the card present flag,
 * entry mode and debit PIN fields are all derived from the tender.
 */
public class ConvergeMagStripeCardTransactionRequest extends ConvergeTransactionRequest {
    // ==============================================================================================================
    // CONSTANTS
    // ==============================================================================================================

    /**
     * Default account type.
     */
    private static final String ACCOUNT_TYPE_DEFAULT = "0";

    /**
     * Savings account type.
     */
    private static final String ACCOUNT_TYPE_SAVINGS = "1";

    // ==============================================================================================================
    // PROPERTIES
    // ==============================================================================================================

    // Encrypted stripe data and other card data

    /**
     * The Key Serial Number (KSN) of the encrypted card data.
     */
    public String ssl_ksn;

    /**
     * The encrypted track 1 data.
     */
    public String ssl_encrypted_track1_data;

    /**
     * The card expiration date.
     */
    public String ssl_exp_date;

    /**
     * The encrypted track 2 data.
     */
    public String ssl_encrypted_track2_data;

    /**
     * The encrypted track data in single string format.
     */
    public String ssl_enc_track_data;

    /**
     * The format of the encrypted track data.
     */
    public String ssl_enc_track_data_format;

    /**
     * The KSN of the debit PIN block.
     */
    public String ssl_dukpt;

    /**
     * Debit pin data from card_reader_pin.pin.
     */
    public String ssl_pin_block;

    /**
     * Static constant "T". Send with ssl_pin_block.
     */
    public String ssl_key_pointer;

    /**
     * Account Type.
     * 
     * 0: Default account type
     * 
     * 1: Savings account
     */
    public String ssl_account_type;

    /**
     * Flag to request a token: Y or N, taken from the tender.
     */
    public String ssl_get_token;

    /**
     * Flag to add the card to a payment profile: Y or N, taken from the tender.
     */
    public String ssl_add_token;

    /**
     * Was this card, when keyed, present?
     * 
     * null: Undetermined.
     * 
     * Y: The card was present.
     * 
     * N: The card was not present.
     */
    public String ssl_card_present;

    // ==============================================================================================================
    // CONSTRUCTION
    // ==============================================================================================================

    /**
     * Create a ConvergeMagStripeCardTransactionRequest without card data.
     * <p>
     * The resulting request does not define card data - the card data will need to be set up in 'properties' after
     * the call to this method.
     * 
     * @param terminalConfiguration Terminal configuration
     * @param accountCredentials Credentials
     * @param apiType Transaction type
     * @param subTotal Monetary subtotal from the transaction
     * @param extraChargeInfo ExtraChargeInfo from the transaction
     * @param transactionLanguage ECLLanguageInformation from the transaction.
     * @param cardReaderAttributes Card reader attributes.
     */
    protected ConvergeMagStripeCardTransactionRequest(
            ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials accountCredentials,
            TransactionType apiType,
            ECLMoney subTotal,

            ECLExtraChargeInfo extraChargeInfo,

            ECLLanguageInformation transactionLanguage,

            ECLCardReaderAttributes cardReaderAttributes) {
        // Only the subtotal and extra charge info are sent. Discount, taxes and gratuity are null
        // and the request is never tax inclusive. No card data is applied.
        super(terminalConfiguration, accountCredentials, apiType, subTotal, null, null, null, extraChargeInfo, false,
                transactionLanguage, cardReaderAttributes);
    }

    /**
     * Create a ConvergeMagStripeCardTransactionRequest for use with all the values in the 'tender' passed-in, not just
     * card data.
     * 
     * @param terminalConfiguration Terminal configuration
     * @param accountCredentials Credentials
     * @param apiType Transaction type
     * @param subTotal Monetary subtotal from the transaction
     * @param discount Discount amount (or null) of the transaction
     * @param taxes Collection of ECLTax (or null) for the transaction
     * @param gratuity Gratuity amount (or null) of the transaction
     * @param extraChargeInfo ExtraChargeInfo from the transaction
     * @param taxInclusive If the transaction is tax-inclusive
     * @param tender A tender object with full card and other tender data, from which the card data will be obtained.
     * @param transactionLanguage ECLLanguageInformation from the transaction.
     * @param cardReaderAttributes Card reader attributes.
     */
    protected ConvergeMagStripeCardTransactionRequest(
            ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials accountCredentials,
            TransactionType apiType,
            ECLMoney subTotal,
            ECLMoney discount,
            Collection<ECLTax> taxes,
            ECLMoney gratuity,
            ECLExtraChargeInfo extraChargeInfo,
            boolean taxInclusive,
            CardTender tender,

            ECLLanguageInformation transactionLanguage,

            ECLCardReaderAttributes cardReaderAttributes) {
        // The card data is applied only after the parent has finished, because applyCardData may
        // overwrite fields it set, such as the names and entry type.
        super(terminalConfiguration, accountCredentials, apiType, subTotal, discount, taxes, gratuity, extraChargeInfo,
                taxInclusive, tender, transactionLanguage, cardReaderAttributes);

        applyCardData(apiType, tender.getMagStripeCardData(), tender);
    }

    /**
     * Copy card data from the tender into the transaction.
     * 
     * @param terminalConfiguration Terminal configuration
     * @param accountCredentials Credentials
     * @param apiType Transaction type
     * @param tender A tender object with full card and other tender data, from which the card data will be obtained.
     * @param transactionLanguage ECLLanguageInformation from the transaction.
     */
    protected ConvergeMagStripeCardTransactionRequest(
            ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials accountCredentials,
            TransactionType apiType,
            CardTender tender,
            ECLLanguageInformation transactionLanguage) {
        // Uses the terminal's currency code and sends no amounts, so only card data, flags and
        // language end up in this request.
        super(terminalConfiguration, accountCredentials, apiType, terminalConfiguration.getCurrencyCode(),
                transactionLanguage);

        applyCardData(apiType, tender.getMagStripeCardData(), tender);
    }

    /**
     * Copy constructor.
     * 
     * @param convergeMagStripeCardTransactionRequest Request to copy
     */
    public ConvergeMagStripeCardTransactionRequest(
            ConvergeMagStripeCardTransactionRequest convergeMagStripeCardTransactionRequest) {
        // The field by field copy below must be extended whenever a field is added to this class,
        // or the copy will silently drop it.
        super(convergeMagStripeCardTransactionRequest);
        this.ssl_ksn = convergeMagStripeCardTransactionRequest.ssl_ksn;
        this.ssl_encrypted_track1_data = convergeMagStripeCardTransactionRequest.ssl_encrypted_track1_data;
        this.ssl_exp_date = convergeMagStripeCardTransactionRequest.ssl_exp_date;
        this.ssl_encrypted_track2_data = convergeMagStripeCardTransactionRequest.ssl_encrypted_track2_data;
        this.ssl_enc_track_data = convergeMagStripeCardTransactionRequest.ssl_enc_track_data;
        this.ssl_enc_track_data_format = convergeMagStripeCardTransactionRequest.ssl_enc_track_data_format;
        this.ssl_dukpt = convergeMagStripeCardTransactionRequest.ssl_dukpt;
        this.ssl_pin_block = convergeMagStripeCardTransactionRequest.ssl_pin_block;
        this.ssl_key_pointer = convergeMagStripeCardTransactionRequest.ssl_key_pointer;
        this.ssl_account_type = convergeMagStripeCardTransactionRequest.ssl_account_type;
        this.ssl_get_token = convergeMagStripeCardTransactionRequest.ssl_get_token;
        this.ssl_add_token = convergeMagStripeCardTransactionRequest.ssl_add_token;
        this.ssl_card_present = convergeMagStripeCardTransactionRequest.ssl_card_present;
    }

    private void applyCardData(
            TransactionType transactionType,
            ECLMagStripeCardData cardData,
            CardTender cardTender) {

        // The token flags and the card present flag are set before the null check on cardData. A
        // tender without stripe data still gets these flags.
        boolean isRefundTransaction = false;

        // Token flags are set only for credit and EMV swipe sales and pre-auths. For every other
        // type, ssl_get_token and ssl_add_token stay null.
        if (transactionType == TransactionType.SALE_CREDITCARD || transactionType == TransactionType.SALE_EMV_SWIPE
                || transactionType == TransactionType.PREAUTH_CREDITCARD
                || transactionType == TransactionType.PREAUTH_EMV_SWIPE) {
            setTokenFlags(cardTender);
        }

        ECLTriState cardPres = ECLTriState.UNKNOWN;
        // Card present is worked out only for manual entry. Otherwise cardPres stays UNKNOWN and
        // ssl_card_present stays null.
        if (cardTender.isManualCardEntry()) {
            cardPres = resolveCardPresent(cardTender);
            setCardPresentFlag(cardPres);
        }

        if (cardData == null)
            return;

        // ssl_exp_date
        if (cardData.getExpirationDate() != null) {
            this.ssl_exp_date = CommerceUtils.swapYearMonth(cardData.getExpirationDate());
        }

        // ssl_encrypted_track1_data
        // Track 1 data
        this.ssl_encrypted_track1_data = cardData.getEncryptedTrack1Data();

        // ssl_encrypted_track2_data
        // Track 2 data
        this.ssl_encrypted_track2_data = cardData.getEncryptedTrack2Data();

        // ssl_ksn
        // KSN to validate the track data
        this.ssl_ksn = cardData.getKsn();

        // first and last name (if they are set and have values)
        String billToFirstName = cardData.getFirstName();
        // Empty or null names never overwrite a name already set on the request.
        if ((billToFirstName != null) && !billToFirstName.isEmpty()) {
            setFirstName(billToFirstName);
        }

        String billToLastName = cardData.getLastName();
        if ((billToLastName != null) && !billToLastName.isEmpty()) {
            setLastName(billToLastName);
        }

        // transaction meta data
        // ssl_enc_track_data
        this.ssl_enc_track_data = cardData.getEncryptedCombineTrack1Data();

        // ssl_enc_track_data_format
        // Format of encrypted data
        this.ssl_enc_track_data_format = CommerceUtils.getTrackDataFormatName(cardData.getTrackDataFormat());

        // set card entry type
        this.setCardEntryType(cardData.getSource());

        // Calculate pos entry mode from the card and the card present flag
        ssl_pos_mode = cardData.getPosEntryCapability().getCode();
        // The entry mode depends on the card present value, so it must be resolved before this
        // point.
        ECLPosEntryModeE4 posEntryModeE4 = ECLPosEntryModeUtil.convertCardPosEntryModeToE4(cardData.getPosEntryMode(),
                cardPres);

        // Cleared first, so an unknown E4 value leaves no entry mode instead of a stale one.
        ssl_entry_mode = null;
        if (ECLPosEntryModeE4.isKnownValue(posEntryModeE4)) {
            ssl_entry_mode = posEntryModeE4.getCode();
        }

        // if EMV_CHIP_MSR_FALLBACK for Refund transactions set to normal Swiped PosEntryModeE4
        isRefundTransaction = this.isRefundTransaction(transactionType);
        // Only refunds convert an MSR fallback entry to a plain swipe. Sales and other types keep
        // the fallback code.
        if (isRefundTransaction && ECLPosEntryModeE4.EMV_CHIP_MSR_FALLBACK.getCode().equals(ssl_entry_mode)) {
            ssl_entry_mode = ECLPosEntryModeE4.SWIPED.getCode();
        }

        // Called after the fields above are set, so anything it writes takes precedence over them.
        updateFromCardData(cardData);

        // Debit card section
        if (cardData.getCardType() == ECLCardType.DEBIT) {
            ECLCardReaderPin cardReaderPin = cardData.getCardReaderPin();

            // The PIN fields are set only together, and only when a PIN is present. A debit card
            // without a PIN sends none of the three.
            if (cardReaderPin != null && cardReaderPin.getPin() != null) {

                this.ssl_dukpt = cardReaderPin.getKsn();
                this.ssl_pin_block = cardReaderPin.getPin();
                this.ssl_key_pointer = "T";
            }

            // Set the account type. Default is 0.
            if (cardData.getAccountType() != null) {
                // Only SAVINGS gives "1". Every other account type, and a null account type, gives
                // "0".
                switch (cardData.getAccountType()) {
                    case SAVINGS: {
                        this.ssl_account_type = ConvergeMagStripeCardTransactionRequest.ACCOUNT_TYPE_SAVINGS;
                    }
                        break;

                    default: {
                        this.ssl_account_type = ConvergeMagStripeCardTransactionRequest.ACCOUNT_TYPE_DEFAULT;
                    }
                        break;
                }
            } else {
                this.ssl_account_type = ConvergeMagStripeCardTransactionRequest.ACCOUNT_TYPE_DEFAULT;
            }
        }
    }

    private boolean isRefundTransaction(TransactionType transactionType) {
        // Only these three refund types count as a refund. A new refund type must be added here to
        // get the fallback to swipe conversion.
        return (transactionType == TransactionType.STANDALONE_REFUND_CREDITCARD)
                || (transactionType == TransactionType.LINKED_REFUND_CREDITCARD)
                || (transactionType == TransactionType.LINKED_REFUND_DEBITCARD);
    }

    /**
     * Resolve whether card is present from the card tender if the card entry is manual.
     * 
     * If there is no tender or the entry is not manual, ECLTriState.UNKNOWN is returned.
     * 
     * @param cardTender A card tender object from which card present will be resolved if that tender is manually keyed.
     * @return ECLTriState.YES, ECLTriState.NO or ECLTriState.UNKNOWN.
     */
    private ECLTriState resolveCardPresent(CardTender cardTender) {

        // UNKNOWN is returned for a null tender or non-manual entry, and it is also the default
        // when neither check applies.
        ECLTriState cardPresentFalg = ECLTriState.UNKNOWN;

        if (cardTender != null) {
            if (cardTender.isManualCardEntry()) {
                cardPresentFalg = cardTender.getCardPresent();
            }
        }
        return cardPresentFalg;
    }

    /**
     * Set the ssl_card_present flag: "Y" for YES, "N" for NO, null otherwise.
     * 
     * @param cardPresent Whether the card was present.
     */
    private void setCardPresentFlag(ECLTriState cardPresent) {

        // Maps YES to "Y", NO to "N", and UNKNOWN to null. A null argument makes the switch throw.
        switch (cardPresent) {
            case YES:
                this.ssl_card_present = "Y";
                break;
            case NO:
                this.ssl_card_present = "N";
                break;
            default:
                this.ssl_card_present = null;
                break;
        }
    }

    /**
     * Set the get_token and add_token flags from the tender.
     * 
     * @param cardTender The tender holding the token preferences.
     */
    private void setTokenFlags(CardTender cardTender) {
        // Determine if the token is requested or not
        if (cardTender.isGenerateToken()) {
            // Both flags are always written as "Y" or "N", never null, once this method runs.
            this.ssl_get_token = "Y";
        } else {
            this.ssl_get_token = "N";
        }

        if (cardTender.isAddToken()) {
            this.ssl_add_token = "Y";
        } else {
            this.ssl_add_token = "N";
        }

    }
}

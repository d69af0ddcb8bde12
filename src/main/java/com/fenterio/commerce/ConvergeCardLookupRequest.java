package com.fenterio.commerce;

/**
 * ConvergeCardLookupRequest is a concrete subclass of ConvergeTransactionRequest used for card lookup transactions
 * such as BIN and service fee lookups.
 */
public class ConvergeCardLookupRequest extends ConvergeTransactionRequest {

    /**
     * The Key Serial Number (KSN) of the encrypted track data.
     */
    public String ssl_ksn;

    /**
     * The encrypted track data.
     */
    public String ssl_enc_track_data;

    /**
     * The encryption format of the track data.
     */
    public String ssl_enc_track_data_format;

    /**
     * The payment profile token taken from the lookup data.
     */
    public String ssl_token;

    /**
     * Card number taken from the lookup data.
     */
    public ECCSensitiveData ssl_card_number;

    public ConvergeCardLookupRequest(ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials credentials,
            TransactionType apiType,
            ECLCardLookupData cardLookupData,
            CurrencyTransaction transaction) {

        // Only amounts, tax settings and language come from the transaction. The extra charge info
        // and card reader attributes are passed as null.
        super(terminalConfiguration, credentials, apiType, transaction.getSubtotal(), transaction.getDiscount(),
                transaction.getTaxes(), transaction.getGratuity(), null, transaction.getIsTaxInclusive(),
                transaction.getLanguageInformation(), null);

        this.ssl_ksn = cardLookupData.getKsn();
        this.ssl_enc_track_data = cardLookupData.getEncryptedTrackData();

        // Stays null when the lookup data has no track data format, because only a non-null format
        // is turned into a name.
        this.ssl_enc_track_data_format =
                (cardLookupData.getTrackDataFormat() != null) ? CommerceUtils.getTrackDataFormatName(cardLookupData.getTrackDataFormat()) : null;

        this.ssl_token = cardLookupData.getToken();
        this.ssl_card_number = cardLookupData.getCardData();
    }


    @Override
    protected ConvergeResponse createResponse() {

        // Only BIN_LOOKUP and SERVICEFEE_LOOKUP have a response type. Any other transaction type
        // returns null, so callers must not use this request with other types.
        switch (this.transactionType) {
            case BIN_LOOKUP:
                return new ConvergeBinLookupResponse();

            case SERVICEFEE_LOOKUP:
                return new ConvergeServiceFeeLookupResponse();
        }

        return null;
    }

}

/*
 * Builds a Converge transaction request from a card tender's EMV card data. It copies the TLV
 * data, track format, MAC, PIN block and issuer application data into request fields. The
 * constructor then maps the account type, entry source, POS entry mode, POS capability and EMV
 * entry type to codes, and turns the tender's token choices into Y/N flags. Responses are created
 * through the shared Converge factory as EMV responses.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvEntryType;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLPosEntryModeE4;
import com.fenterio.commerce.datatype.ECLPosEntryModeUtil;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTriState;

import java.util.Collection;

class EmvCardTransactionRequest extends ConvergeTransactionRequest {
    protected String ssl_enc_track_data_format;
    protected String ssl_mac_value;
    protected String ssl_pin_block;
    protected String ssl_tlv_enc;
    protected String ssl_get_token = null;
    protected String ssl_add_token = null;
    protected String ssl_processing_code = null;
    protected String ssl_sys_trace_audit_no = null;
    /**
     * Stays null unless the card data names a savings or checking account.
     */
    protected String ssl_account_type = null;
    protected String issuerApplicationData = null;

    /**
     * The tender must be non-null and must carry EMV card data, since both are used before
     * setTokenFlags checks the tender for null.
     */
    protected EmvCardTransactionRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials, TransactionType transactionType, ECLMoney subTotal, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity, ECLExtraChargeInfo extraChargeInfo, boolean isTaxInclusive, CardTender tender, ECLLanguageInformation transactionLanguage, ECLCardReaderAttributes cardReaderAttributes) {
        super(terminalConfiguration, credentials, transactionType, subTotal, discount, taxes, gratuity, extraChargeInfo, isTaxInclusive, tender, transactionLanguage, cardReaderAttributes);
        ECLEmvCardData cardData = tender.getEmvCardData();
        this.ssl_tlv_enc = cardData.getTlvDataAsString();
        this.ssl_enc_track_data_format = CommerceUtils.getTrackDataFormatName(cardData.getTrackDataFormat());
        this.issuerApplicationData = cardData.getIssuerApplicationData();
        this.ssl_mac_value = cardData.getMacValue();
        this.ssl_pin_block = cardData.getPinBlock();
        ECLAccountType accountType = cardData.getAccountType();
        // UNSET, UNKNOWN, null and any other account type leave ssl_account_type null. SAVINGS
        // becomes "1" and CHECKING becomes "0".
        if (accountType != null && accountType != ECLAccountType.UNSET && accountType != ECLAccountType.UNKNOWN) {
            switch (accountType) {
                case SAVINGS:
                    this.ssl_account_type = "1";
                    break;
                case CHECKING:
                    this.ssl_account_type = "0";
                    break;
            }
        }
        setCardEntryType(cardData.getSource());
        // The card's POS entry mode is converted to the E4 form with ECLTriState.YES. An
        // unrecognised result leaves ssl_entry_mode null instead of sending its code.
        ECLPosEntryModeE4 posEntryModeE4 = ECLPosEntryModeUtil.convertCardPosEntryModeToE4(cardData.getPosEntryMode(), ECLTriState.YES);
        this.ssl_entry_mode = ECLPosEntryModeE4.isKnownValue(posEntryModeE4) ? posEntryModeE4.getCode() : null;
        // Unlike the entry mode and EMV entry type, this code is used without a known-value check,
        // so getPosEntryCapability must return a non-null value.
        this.ssl_pos_mode = cardData.getPosEntryCapability().getCode();
        ECLEmvEntryType theEmvEntryType = cardData.getEmvEntryType();
        // Follows the same known-value rule as the entry mode: an unrecognised EMV entry type
        // becomes null.
        this.ssl_emv_entry_type = ECLEmvEntryType.isKnownValue(theEmvEntryType) ? theEmvEntryType.getCode() : null;
        updateFromCardData(cardData);
        setTokenFlags(tender);
    }

    @Override // com.fenterio.commerce.ConvergeBaseRequest
    protected ConvergeResponse createResponse() {
        return ECLConvergeExtension.Instance.getConvergeFactory().createConvergeEmvResponse();
    }

    /**
     * A null tender leaves both token flags null. Otherwise each flag is set to "Y" or "N".
     */
    private void setTokenFlags(CardTender tender) {
        if (tender != null) {
            if (tender.isGenerateToken()) {
                this.ssl_get_token = "Y";
            } else {
                this.ssl_get_token = "N";
            }
            if (tender.isAddToken()) {
                this.ssl_add_token = "Y";
            } else {
                this.ssl_add_token = "N";
            }
        }
    }

    @Override
    public String getIssuerApplicationData() {
        return this.issuerApplicationData;
    }
}

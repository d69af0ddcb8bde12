package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLCatLevelIndicator;
import com.fenterio.commerce.datatype.ECLCatLevelIndicatorE4;
import com.fenterio.commerce.datatype.ECLCatLevelIndicatorUtil;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMPosAcceptanceDeviceMode;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLTax;
import com.fenterio.commerce.datatype.ECLTaxType;
import com.fenterio.commerce.datatype.ECLTerminalDeviceConfiguration;
import com.fenterio.commerce.datatype.ECLTerminalDeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Base class for transaction requests sent to the Converge gateway.
 */
public class ConvergeTransactionRequest extends ConvergeBaseRequest {

	/**
	 * Set once per class load from the os.name system property and read by applyTerminalDetails to
	 * decide whether an unknown terminal type falls back to MPOS.
	 */
	private static boolean isWindows = false;
	
    static{
        // Any failure here, such as a missing os.name property causing a NullPointerException, is
        // swallowed and leaves isWindows false, so the MPOS fallback applies.
        try {
            String operatingSystem = System.getProperty("os.name");
            if (operatingSystem.toLowerCase().contains("windows")) {
            	isWindows = true;
            }
        } catch(Exception ex) { }
    }

    
    // Deferred authorization indicator; defaults to "0"
    public String ssl_deferred_auth_indicator = "0";
    
    // Card entry type
    private ECLCardEntryType cardEntryType = ECLCardEntryType.UNSET;

    // Sales tax amount
    public Long ssl_salestax;

    // IVU state tax amount
    public Long ssl_ivu_state_tax;

    // IVU municipality tax amount
    public Long ssl_ivu_municipality_tax;

    // Total transaction amount
    public Long ssl_amount;

    // Gratuity amount
    protected Long ssl_tip_amount;

    // Cardholder name
    public String ssl_first_name;

    public String ssl_last_name;

    // Cardholder address
    public String ssl_avs_address;

    // Cardholder city
    public String ssl_city;

    // Cardholder state
    public String ssl_state;

    // Cardholder postal code
    public String ssl_avs_zip;

    // Cardholder address country
    public String ssl_country;

    // Cardholder email address
    public String ssl_email;

    // Description
    public String ssl_description;

    // Invoice number
    public String ssl_invoice_number;

    // Partial authorization indicator: "0" disabled, "1" enabled
    public String ssl_partial_auth_indicator;

    // BIN override indicator; set to "1" when taxes are applied
    public String ssl_bin_override;

    // POS Mode
    public String ssl_pos_mode;

    // Card Entry Mode
    public String ssl_entry_mode;

    // EMV Entry Type
    public String ssl_emv_entry_type;

    // PIN Entry Capability
    public String ssl_pin_entry_capability;

    // Transaction Language
    public String ssl_transaction_language;

    public String ssl_terminal_type;

    public String ssl_cat_indicator;

    // mPOS acceptance device mode.
    public String ssl_mpos_acceptance_device;

    // Lane number
    public String ssl_lane_number;

    public List<ConvergeAttributedRequestField> ssl_device_audit_data;

    // OAR data
    public String ssl_oar_data;

    // PS2000 data
    public String ssl_ps2000_data;

    /**
     * Credit surcharge amount, taken from the extra charge info when its type is
     * a credit surcharge.
     */
    public Long ssl_credit_surcharge_amount;

    /**
     * Opts out of credit surcharging for this transaction.
     */
    @RequestParameter(name = "bypass_credit_surcharge")
    public String ssl_bypass_credit_surcharge;

    // CVM signature override result, taken from the card tender's signature option
    public String ssl_cvm_signature_override_result;

    public Long ssl_service_fee_calculated_amount;

    public String ssl_service_fee_agree;

    // Vision Amount
    public Long ssl_vision_amount;

    // Health Care Amount
    public Long ssl_clinic_other_amount;

    // Health Care Amount
    public Long ssl_dental_amount;

    // Health Care Amount
    public Long ssl_prescription_amount;

    // Health Care Amount
    public Long ssl_otc_amount;

    // Health Care Amount
    public Long ssl_transit_amount;
    
    /**
     * Copies field by field. The audit data list is assigned by reference, so both requests share
     * the same list object.
     */
    public ConvergeTransactionRequest(ConvergeTransactionRequest r) {
        super(r);
        this.ssl_salestax = r.ssl_salestax;
        this.ssl_ivu_state_tax = r.ssl_ivu_state_tax;
        this.ssl_ivu_municipality_tax = r.ssl_ivu_municipality_tax;
        this.ssl_amount = r.ssl_amount;
        this.ssl_tip_amount = r.ssl_tip_amount;
        this.ssl_first_name = r.ssl_first_name;
        this.ssl_last_name = r.ssl_last_name;
        this.ssl_avs_address = r.ssl_avs_address;
        this.ssl_city = r.ssl_city;
        this.ssl_state = r.ssl_state;
        this.ssl_avs_zip = r.ssl_avs_zip;
        this.ssl_country = r.ssl_country;
        this.ssl_email = r.ssl_email;
        this.ssl_description = r.ssl_description;
        this.ssl_invoice_number = r.ssl_invoice_number;
        this.ssl_partial_auth_indicator = r.ssl_partial_auth_indicator;
        this.ssl_bin_override = r.ssl_bin_override;
        this.ssl_pos_mode = r.ssl_pos_mode;
        this.ssl_entry_mode = r.ssl_entry_mode;
        this.ssl_emv_entry_type = r.ssl_emv_entry_type;
        this.ssl_pin_entry_capability = r.ssl_pin_entry_capability;
        this.ssl_transaction_language = r.ssl_transaction_language;
        this.ssl_terminal_type = r.ssl_terminal_type;
        this.ssl_cat_indicator = r.ssl_cat_indicator;
        this.ssl_mpos_acceptance_device = r.ssl_mpos_acceptance_device;
        this.ssl_lane_number = r.ssl_lane_number;
        this.ssl_device_audit_data = r.ssl_device_audit_data;
        this.ssl_oar_data = r.ssl_oar_data;
        this.ssl_ps2000_data = r.ssl_ps2000_data;
        this.ssl_credit_surcharge_amount = r.ssl_credit_surcharge_amount;
        this.ssl_bypass_credit_surcharge = r.ssl_bypass_credit_surcharge;
        this.ssl_cvm_signature_override_result = r.ssl_cvm_signature_override_result;
        this.ssl_deferred_auth_indicator = r.ssl_deferred_auth_indicator;
        this.ssl_service_fee_calculated_amount = r.ssl_service_fee_calculated_amount;
        this.ssl_service_fee_agree = r.ssl_service_fee_agree;
        this.ssl_vision_amount = r.ssl_vision_amount;
        this.ssl_clinic_other_amount = r.ssl_clinic_other_amount;
        this.ssl_dental_amount = r.ssl_dental_amount;
        this.ssl_prescription_amount = r.ssl_prescription_amount;
        this.ssl_otc_amount = r.ssl_otc_amount;
        this.ssl_transit_amount = r.ssl_transit_amount;
        this.cardEntryType = r.cardEntryType;
    }

    /**
     * Uses ECLCurrencyCode.UNSET and skips applyTerminalDetails, so no terminal type or cat
     * indicator is set.
     */
    public ConvergeTransactionRequest(ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials merchantCredentials, TransactionType transactionType) {
        super(terminalConfiguration, merchantCredentials, transactionType, ECLCurrencyCode.UNSET);
    }
    
    /**
     * Overwrites whatever the base constructor put in ssl_amount and ssl_show_form. Unlike the
     * amount-based constructors, this one adds no device audit data.
     */
    public ConvergeTransactionRequest(ECLTerminalConfiguration terminalConfiguration,
            MerchantCredentials merchantCredentials, TransactionType transactionType, ECLCurrencyCode currencyCode,
            ECLLanguageInformation transactionLanguage) {
        super(terminalConfiguration, merchantCredentials, transactionType, currencyCode);
        this.ssl_amount = null;
        this.ssl_show_form = null;
        if (transactionLanguage != null){
            this.ssl_transaction_language = transactionLanguage.getLanguageCode().getValue();
        }
        applyTerminalDetails();
    }

    /**
     * Base constructor for transaction operations.
     * 
     * @param terminalConfiguration
     *            the terminal configuration; required
     * @param merchantCredentials
     *            the merchant credentials to use in making this request; required
     * @param transactionType
     *            the transaction type being requested; required
     * @param amount
     *            the current transaction amount; required
     * @param discount
     *            the discount amount (if applicable) that should be included;
     *            optional
     * @param taxes
     *            any tax amounts that should be included; optional
     * @param gratuity
     *            the amount (if applicable) of the gratuity (tip); optional
     * @param charge
     *            extra charge information (credit surcharge or service fee);
     *            optional
     * @param isTaxIncluded
     *            boolean flag indicating whether tax has been included already in
     *            the amounts passed in
     * @param transactionLanguage
     *            the transaction language; optional
     * @param cardReaderAttributes
     *            card reader attributes used for the device audit data; optional
     */
    public ConvergeTransactionRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials merchantCredentials, 
    		TransactionType transactionType, ECLMoney amount, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity,
    		ECLExtraChargeInfo charge, boolean isTaxIncluded, ECLLanguageInformation transactionLanguage, ECLCardReaderAttributes cardReaderAttributes) {
        // amount is required. Its currency becomes the request currency, and a null amount throws
        // here.
        super(terminalConfiguration, merchantCredentials, transactionType, amount.getCurrencyCode());
        // ssl_amount holds the computed final total, not the raw amount passed in.
        ECLMoney transactionAmount = CommerceUtils.computeFinalAmount(transactionType, amount, discount, taxes, gratuity, isTaxIncluded);
        this.ssl_amount = transactionAmount.getAmount();

        // Only one extra charge field is set. A credit surcharge fills
        // ssl_credit_surcharge_amount, and either service fee type fills the calculated fee and
        // marks it agreed with "1". Other types add nothing. The charge must carry a non-null
        // amount.
        if (charge != null) {
        	switch(charge.getType()) {
        	case CREDIT_SURCHARGE:
        		this.ssl_credit_surcharge_amount = charge.getAmount().getAmount();
        		break;
        	case SERVICE_FEE_P:
        	case SERVICE_FEE_A:
    			this.ssl_service_fee_calculated_amount = charge.getAmount().getAmount();
    			this.ssl_service_fee_agree = "1";
    			break;
        	default:
        		break;	
        	}
        }
        
        applyTaxes(taxes);
        if (gratuity != null) {
            this.ssl_tip_amount = gratuity.getAmount();
        }
        // Set to false here, whereas the language-only constructor sets it to null.
        this.ssl_show_form = false;

        if (transactionLanguage != null){
            this.ssl_transaction_language = transactionLanguage.getLanguageCode().getValue();
        }
        applyTerminalDetails();
        // Runs last. A null cardReaderAttributes leaves ssl_device_audit_data unset.
        addDeviceAuditFields(cardReaderAttributes);
    }

    /**
     * Base constructor for transaction operations with a tender.
     * 
     * @param terminalConfiguration
     *            the terminal configuration; required
     * @param merchantCredentials
     *            the merchant credentials to use in making this request; required
     * @param transactionType
     *            the transaction type being requested; required
     * @param amount
     *            the current transaction amount; required
     * @param discount
     *            the discount amount (if applicable) that should be included;
     *            optional
     * @param taxes
     *            any tax amounts that should be included; optional
     * @param gratuity
     *            the amount (if applicable) of the gratuity (tip); optional
     * @param extraCharge
     *            extra charge information (credit surcharge or service fee);
     *            optional
     * @param isTaxIncluded
     *            boolean flag indicating whether tax has been included already in
     *            the amounts passed in
     * @param tender
     *            the tender supplying cardholder AVS data; optional
     * @param transactionLanguage
     *            the transaction language; optional
     * @param cardReaderAttributes
     *            card reader attributes used for the device audit data; optional
     */
    public ConvergeTransactionRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials merchantCredentials, 
    		TransactionType transactionType, ECLMoney amount, ECLMoney discount, Collection<ECLTax> taxes, ECLMoney gratuity,
    		ECLExtraChargeInfo extraCharge, boolean isTaxIncluded, Tender tender, ECLLanguageInformation transactionLanguage, ECLCardReaderAttributes cardReaderAttributes) {
    	// Every field set in the tender block below runs after the full delegated constructor, so
    	// these AVS values overwrite anything it assigned.
    	this(terminalConfiguration, merchantCredentials, transactionType, amount, discount, taxes, gratuity, extraCharge, isTaxIncluded, transactionLanguage, cardReaderAttributes);
    	
        if (tender != null) {
        	setFirstName(tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_FIRST_NAME));
        	setLastName(tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_LAST_NAME));
        	ssl_avs_address = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_ADDRESS);
        	ssl_city = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_CITY);
        	ssl_state = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_STATE);
        	// A zip that is already non-empty is kept. The tender's zip fills it only when it is
        	// null or empty.
        	if(ssl_avs_zip == null || ssl_avs_zip.isEmpty()) {
        		ssl_avs_zip = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_ZIP);
        	}
        	ssl_country = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_COUNTRY);
        	ssl_email = tender.getAVSFieldValue(ECLAVSField.CARDHOLDER_EMAIL);
        	// Partial authorization is enabled only for a card tender that allows partial
        	// approval, and never when a service fee is charged. Every other case with a tender
        	// sends "0" explicitly.
        	if (isPartialAuthAllowed(tender) && isNotServiceFee(extraCharge)) {
        		ssl_partial_auth_indicator = "1";
        	} else  {
            	ssl_partial_auth_indicator = "0";
        	}
        	// Only card tenders supply a signature option. Other tenders leave
        	// ssl_cvm_signature_override_result unset.
        	if (tender instanceof CardTender){
        	    CardTender cardTender = (CardTender) tender;
        	    ssl_cvm_signature_override_result = CommerceUtils.getSignatureOptionName(cardTender.getSignatureOption());
        	}
        }
    }

    private boolean isNotServiceFee(ECLExtraChargeInfo extraCharge) {
		// A null extra charge counts as not a service fee, so it does not block partial
		// authorization.
		return extraCharge == null || (extraCharge.getType()!=ECLExtraChargeType.SERVICE_FEE_P && extraCharge.getType()!=ECLExtraChargeType.SERVICE_FEE_A);
	}

	/**
	 * Tenders that are not CardTender never allow partial approval.
	 */
	private boolean isPartialAuthAllowed(Tender tender) {
        if (tender instanceof CardTender) {
            CardTender cardTender = (CardTender) tender;
            return cardTender.isPartialApprovalAllowed();
        }

        return false;
    }

    public String getIssuerApplicationData() {
        // No issuer application data by default.
        return null;
    }

    /**
     * Passes a limit of 20 characters for the first name.
     */
    protected void setFirstName(String firstName){
        this.ssl_first_name = ensureMaxLength(firstName, 20);
    }

    /**
     * Passes a limit of 30 characters for the last name.
     */
    protected void setLastName(String lastName){
        this.ssl_last_name = ensureMaxLength(lastName, 30);
    }

    // ------------------------------------------------------------------------
    //
    // Properties Implementation Methods
    //
    // ------------------------------------------------------------------------

    protected ECLCardEntryType getCardEntryType() {
        return this.cardEntryType;
    }

    /**
     * A null type is ignored and the previous entry type is kept, so the field is never null.
     */
    protected void setCardEntryType(ECLCardEntryType type) {
        if (type != null) {
            this.cardEntryType = type;
        }
    }

    /**
     * A null or empty collection returns early and leaves ssl_bin_override unset. Any non-empty
     * collection sets it to "1", even when every entry is skipped or has an unhandled type. If two
     * taxes share a type, the later one wins.
     */
    private void applyTaxes(Collection<ECLTax> taxes) {
        if (taxes == null || taxes.isEmpty()) {
            return;
        }
        for (ECLTax tax: taxes) {
            // Taxes without money are skipped instead of failing. A null element in the collection
            // still throws.
            if (tax.getMoney() == null) {
                continue;
            }
            long value = tax.getMoney().getAmount();
            ECLTaxType type = tax.getType();
            if (type == ECLTaxType.SALE_GENERAL) {
                this.ssl_salestax = value;
            } else if (type == ECLTaxType.IVU_STATE) {
                this.ssl_ivu_state_tax = value;
            } else if (type == ECLTaxType.IVU_MUNICIPALITY) {
                this.ssl_ivu_municipality_tax = value;
            }
        }
        this.ssl_bin_override = "1";
    }

    /**
     * Device types for which the cat indicator is sent. UNRECOGNIZED is listed, but
     * applyTerminalDetails checks isKnownValue first.
     */
    private static List<ECLTerminalDeviceType> catIndicatorDeviceTypes = Arrays.asList(
            ECLTerminalDeviceType.LIMITED_AMOUNT_TERMINAL,
            ECLTerminalDeviceType.MPOS,
            ECLTerminalDeviceType.UNATTENDED_TERMINAL_ATM,
            ECLTerminalDeviceType.UNATTENDED_TERMINAL_CAT,
            ECLTerminalDeviceType.UNRECOGNIZED
    );

    /**
     * A known device type is sent as-is. An unknown or unset type is sent as MPOS everywhere
     * except Windows, where ssl_terminal_type keeps whatever value it already had. Requires
     * terminalConfiguration and its device configuration to be non-null.
     */
    private void applyTerminalDetails() {
        ECLTerminalDeviceConfiguration deviceConfig = this.terminalConfiguration.getTerminalDeviceConfiguration();
        ECLTerminalDeviceType terminalType = deviceConfig.getDeviceType();

        if (ECLTerminalDeviceType.isKnownValue(terminalType)) {
            this.ssl_terminal_type = terminalType.getCode();

            // The cat_indicator is only sent for the device types that expect this field.
            if (catIndicatorDeviceTypes.contains(terminalType)) {
                ECLCatLevelIndicator catLevel = deviceConfig.getCatLevelIndicator();
                // Only known cat level values are sent
                if (ECLCatLevelIndicator.isKnownValue(catLevel)) {
                    // Map the cat level indicator to its E4 form
                    ECLCatLevelIndicatorE4 materialCatLevel = ECLCatLevelIndicatorUtil.convertCatLevelIndicatorToE4(catLevel);
                    this.ssl_cat_indicator = materialCatLevel.getCode();
                }
            }
        } else if (!isWindows) {
        	// Default to MPOS when no known terminal type is set (except on Windows)
            this.ssl_terminal_type = ECLTerminalDeviceType.MPOS.getCode();
        }
    }

    /**
     * Overwrites both fields on every call. An unknown PIN capability or a missing mPOS mode
     * clears the field to null instead of keeping the earlier value.
     */
    protected void updateFromCardData(ECLCardData cardData){
        ECLCardReaderPinEntryCapability pinEntryCapability = cardData.getPinEntryCapability();
        this.ssl_pin_entry_capability = ECLCardReaderPinEntryCapability.isKnownValue(pinEntryCapability)
                ? pinEntryCapability.getCode() : null;

        ECLMPosAcceptanceDeviceMode mPosAcceptanceDeviceMode = cardData.getMPosAcceptanceDevice();
        this.ssl_mpos_acceptance_device = (mPosAcceptanceDeviceMode != null)
                ? mPosAcceptanceDeviceMode.getCode() : null;
    }
    
    /**
     * Fields whose values are null or empty are dropped, so the list holds only the attributes the
     * reader reports.
     */
    private void addDeviceAuditFields(ECLCardReaderAttributes r) {
    	if(r==null) {
    		return;
    	}
		ArrayList<ConvergeAttributedRequestField> f = new ArrayList<>();
    	
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.FENTERIO_CONFIG_VERSON, r.getFenterioConfigVersion());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_SERIAL_NUMBER, r.getSerialNumber());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_NAME, r.getName());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_MODEL, r.getModel());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_MANUFACTURER, r.getManufacturer());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_MANUFACTURE_DATE, r.getManufactureDate());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_PAYMENT_APP_NAME, r.getPaymentAppName());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_PAYMENT_APP_VERSION, r.getPaymentAppVersion());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_OS_VERSION, r.getOsVersion());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_SDK_VERSION, r.getSdkVersion());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_SECURITY_MODULE_VERSION, r.getSecurityModuleVersion());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_READS_MSR, r.getCountMsrSwipes());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_READS_BAD_TRACK_1, r.getCountBadTrack1Reads());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_READS_BAD_TRACK_2, r.getCountBadTrack2Reads());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_READS_BAD_TRACK_3, r.getCountBadTrack3Reads());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_SIGNATURES, r.getCountSignatures());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_COUNT_REBOOT, r.getCountReboots());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_EMV_SUPPORTED, r.isEmvCardReader());
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_EMV_ENABLED, r.isEmvCardReader());
    	
    	ArrayList<ConvergeAttributedRequestField> em = new ArrayList<>();
    	// Each supported entry mode becomes a nested item named by its enum constant.
    	// getEntryModes must not return null.
    	for(ECLCardEntryType entryType : r.getEntryModes()) {
    		addDeviceAuditField(em, ConvergeDeviceAuditFieldName.DEVICE_ENTRY_MODE, entryType.name());
    	}
    	// Added as a nested list. When there are no entry modes, the empty list is skipped
    	// entirely.
    	addDeviceAuditField(f, ConvergeDeviceAuditFieldName.DEVICE_ENTRY_MODES_SUPPORTED, em);
    	
    	ssl_device_audit_data = f;
    }
    
    /**
     * Every audit item uses the element name ssl_device_audit_data_item, with the enum constant
     * name stored in its "name" attribute.
     */
    private void addDeviceAuditField(ArrayList<ConvergeAttributedRequestField> f, ConvergeDeviceAuditFieldName n, Object v) {
    	addAttributedField(f, "ssl_device_audit_data_item", "name", n.name(), v);
    }
        
    /**
     * Null values, empty strings, empty collections and empty maps produce no field. Every other
     * value, including zero counts and false, is added.
     */
    private void addAttributedField(ArrayList<ConvergeAttributedRequestField> f, String name, String attribKey, String attribValue, Object value) {
    	if(value==null) {
    		return;
    	}
    	boolean skip = false;
    	if(value instanceof String && ((String)value).isEmpty()) {
    		skip = true;
    	} else if(value instanceof Collection && ((Collection<?>)value).isEmpty()) {
    		skip = true;
    	}
    	if(value instanceof Map && ((Map<?,?>)value).isEmpty()) {
    		skip = true;
    	}
    	if(!skip) {
        	f.add(new ConvergeAttributedRequestField(name, attribKey, attribValue, value));
    	}
    }
}

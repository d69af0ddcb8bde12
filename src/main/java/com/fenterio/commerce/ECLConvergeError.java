/*
 * Describes an error reported by the Converge side, pairing one code from a fixed catalogue with
 * an optional message. Each Codes constant carries the numeric code it is known by outside the
 * enum, and fromNumericCode turns such a number back into a constant, falling back to Unknown. The
 * error object reports that number as its display code, while the description uses the constant's
 * name and ordinal and the debug description uses only the name. Code in this package builds
 * instances through the two constructors, and the one without a message leaves getErrorMessage
 * returning null.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

public class ECLConvergeError extends ECCError {
	/**
	 * Numbers are grouped by range but are not contiguous, so gaps such as 4004 or 4008 have no
	 * constant and map to Unknown.
	 */
	public enum Codes {
		Unknown(0),	// fallback for unmatched numeric codes
		
		// gateway errors
		GatewayNotResponding(3000), 	
		GatewayError(3001),
		AdapterError(3002),
		
		// authentication/authorization errors
		MidNotSupplied(4000),
		CredentialsInvalid(4001),
		HttpNotAllowed(4002),
		HttpReferrerInvalid(4003),
		EmailInvalid(4005),
		Cvv2Missing(4006),
		Cvv2NoData(4007),
		MissingField(4009),
		InvalidType(4010),
		ReceiptUrlMissing(4011),
		MidOrUserIdInvalid(4012),
		PinMissing(4013),
		NotPermitted(4014),
		PinInvalid(4015),
	   	Denied(4016),
		TimeOut(4017),
		SettlementInProgress(4018),
		UserIdMissing(4019),
		SystemUnavailable(4022),
		SettlementNotAllowed(4023),
		InvalidCredentials(4025),
		
		// Transaction Information Errors
		PanInvalid(5000),
		ExpiryInvalid(5001),
		AmountInvalid(5002),
		ApprovalCodeUnexpected(5003),
		ApprovalCodeInvalid(5004),
		FieldTooLarge(5005),
		RefundExcessive(5006),
		TaxInvalid(5007),
		AccountTypeInvalid(5008),
		SurchargeInvalid(5009),
		InvalidEGCTransactionType(5010),
		InvalidEGCTenderType(5011),
		InvalidTrackData(5012),
		InvalidTrack2Data(5013),
		MissingPinData(5014),
		InvalidVoucherNumber(5015),
		InvalidMICRData(5016),
		MICRDataAndImageMismatch(5017),
		MissingMACValue(5018),
		MinimumLengthError(5019),
		InvalidField(5020),
		InvalidCVV2Value(5021),
		InvalidCVV2IndicatorValue(5022),
		InvalidCardPresentIndicator(5023),
		CashBackAmountInvalid(5024),
		InvalidKeyPointer(5025),
		InvalidImageData(5026),
		
		
		// Recurring Transaction Errors
		InvalidBillingCycle(5030),
		InvalidPaymentDate(5031),
		InvalidInstallmentNumber(5032),
		InvalidRecurringID(5033),
		InvalidInstallmentID(5034),
		RecurringLimitExceeded(5035),
		InstallmentPaymentsCompleted(5036),
		InvalidEndOfMonthValue(5037),
		InvalidHalfOfMonthValue(5038),
		HalfOfMonthAndNextPaymentDateCombinationMismatch(5039),
		InvalidTransactionID(5040),
		ExceededThe10MinutesWindow(5041),
		SwipeDataIsNotAllowedForThisMarketSegment(5042),
		EndOfMonthAndNextPaymentDateCombinationMismatch(5043),
		InvalidTip(5050),
		MissingResponseFileName(5055),			// batches
		InvalidResponseFileName(5056),			// batches
		MissingBatchFile(5057),					// batches
		InvalidBatchFileName(5058),				// batches
		InvalidBatchFileFormat(5059),			// batches
		InvalidBatchFileExtension(5060),		// batches
		ImportBatchInProgress(5061),			// batches
		FileExceedsMaxNumberOfTransactions(5062),	// batches
		FileAlreadyImported(5063),				// batches
		InvalidFieldsInTheBatchFile(5064),		// batches
		InvalidResponseFileLength(5065),		// batches
		BatchImportLimitExceeded(5066),			// batches
		InvalidTransactionTypePresentInBatchFile(5067),	// batches
		ErrorProcessingBatch(5068),				// batches
		InvalidBatchImportRequest(5069),		// batches
		SignatureAlreadyInSystem(5070),
		SignatureFormatInvalid(5071),
		SignatureTypeInvalid(5072),
		SignatureImageExceedsSizeLimitation(5073),
		SignatureIsNotAllowedForThisMarketSegment(5074),
		TheMasterPassWalletIsUnavailable(5078),
		MasterPassIsNotSetupForThisTerminal(5079),
		ValuesForSsl_3dsecure_valueAndSsl_xidAreRequired(5080),
		ValueForSsl_xidIsRequired(5081),
		InvalidDBAName(5083),
		InvalidToken(5085),
		InvalidCardInformation(5086),
		TransactionCurrencyIsNotAllowedForThisTerminal(5087),
		TransactionCurrencyIsNotAllowedForThisCardType(5088),
		InvalidTransactionCurrency(5089),
		InvalidBINOverrideValue(5090),
		InvalidAmount(5091),
		InvalidCountryCode(5092),
		TransactionTimeExceeded(5093),
		InvalidTravelInformation(5094),
		InvalidSearchCriteria(5095),
		TransactionCurrencyMismatch(5096),
		MissingTravelInformation(5097),
		UnsupportedTransactionCurrency(5098),
		InvalidSearchDate(5099),
		AccountClosed(5100),
		MICRImageDataIsNotAllowedForThisTerminal(5101),
		KeyedCheckIsNotAllowedForThisTerminal(5102),
		InvalidBankAccountTypeValue(5103),
		InvalidAgreementIndicatorValue(5104),
		InvalidBankAccountNumber(5105),
		InvalidBankRoutingNumber(5106),
		InvalidCheckNumber(5107),
		MissingCheckHolderInformation(5108),
		InvalidMobileIndicator(5121),           // 0x1401
		InvalidMerchantIPAddress(5122),         // 0x1402
		EmailIsNotSetupForThisTerminal(5123),   // 0x1403
		InvalidPOSEntryModeCardDataCombination(5125),
		EmvNotAllowedForThisCardType(5130),
		SwipedWithoutFallback(5131),
		SignatureNotAllowedForCard(5132),
		InvalidCardType(5133),
		InvalidSearchTransaction(5135),
		InvalidSearchAmount(5136),
		InvalidSearchCardType(5137),
		InvalidSearchCardBrand(5138),
		OctNotEligible(5200),

		// acquirer errors
		ManualTransactionDeclined(6001),
		DeclinedInvalidCard(6002),
		DeclinedPickUpCard(6003),
		DeclinedAmountError(6004),
		DeclinedApplTypeError(6005),
		Declined(6006),
		DeclinedHelp(6007),
		DeclinedReqExceedsBal(6008),
		DeclinedExpiredCard(6009),
		DeclinedIncorrectPIN(6010),
		DeclinedInvalidTermID(6011),
		DeclinedInvalidTermID1(6012),
		DeclinedInvalidTermID2(6013),
		DeclinedInvalidVoidData(6014),
		DeclinedMustSettleMMDD(6015),
		DeclinedNotOnFile(6016),
		DeclinedRecordNotFound(6017),
		DeclinedServNotAllowed(6018),
		DeclinedSeqErrPlsCall(6019),
		DeclinedCallAuthCenter(6020),
		DeclinedCallRef(6021),
		DeclinedCVV2(6022),
		DeclinedPleaseRetryXXXX(6023),
		CardAlreadyActive(6024),
		RequestExceedsBalance(6025),
		CannotLoadTheAmountSpecified(6026),
		CardNotActivated(6027),		
		CardCannotBeReloaded(6028),
		DeclinedInvalidRegKey(6029),
		DeclinedInvalidPacket(6030),
		DeclinedInvalidLRC(6031),
		DeclinedInvalidResponse(6032),
		DeclinedInvalidLRCInResponse(6033),
		DeclinedInvalidRecordNumberInResponse(6034),
		SystemIsTemporarilyUnavailable(6038),	// 0x1796 
		InvalidRequest(6042),
		
		// Token
		InvalidTokenRequest(7005),
        // Service Fee
        ServiceFeeTransactionDeclined(7022),    // 0x1B6e
        
        // Healthcare Card
        InvalidHealthcareAmountCalculation(7025),	//0x1B71
        /**
         * The semicolon ends the constant list, so new codes go above it; a number used twice
         * would only ever resolve to the earlier constant, because lookup returns the first match.
         */
        InvalidTotalAmountForHealthcare(7026);	    //0x1B72
				
		/**
		 * External numeric code for the constant, unrelated to ordinal(), which follows
		 * declaration position instead.
		 */
		private int numericCode;
		
		Codes(int code) {
			this.numericCode = code;
		}
		
		/**
		 * Scans every constant in declaration order and returns the first whose numeric code
		 * equals the argument; for example, 4005 yields EmailInvalid and 4004 yields Unknown.
		 * Because it is package-private, only code in this package can convert raw numbers.
		 */
		static Codes fromNumericCode(int code) {
			Codes[] codes = Codes.values();
			for (Codes eachCode : codes) {
				if (eachCode.numericCode == code) { 
					return eachCode;
				}
			}
			
			return Unknown;
		}
		
	}

	/**
	 * Code and message are set only by the constructors and have no setters, so an instance keeps
	 * them for its whole life.
	 */
	private ECLConvergeError.Codes code;
	private String errorMessage;
	
	/* package */ ECLConvergeError (ECLConvergeError.Codes code) {
		super();
		
		this.code = code;
		// The message stays null here, so getErrorMessage returns null for errors built without
		// one.
		this.errorMessage = null;
	}
	
	/* package */ ECLConvergeError (ECLConvergeError.Codes code, String msg) {
		super();
		
		this.code = code;
		this.errorMessage = msg;
	}

	public ECLConvergeError.Codes getCode() { 
		return this.code;
	}

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    @Override
	public String getDisplayCode() {
		// Reports the external number, not the name or ordinal; for example, TimeOut gives "4017".
		return String.valueOf(code.numericCode);
	}

	@Override
	public String getDescription(String descriptionPrefix) {
		// Uses the ordinal, not the numeric code: with prefix "X", GatewayError gives "X
		// ECLConvergeError Name GatewayError, ordinal 2", and inserting or reordering constants
		// changes the ordinal printed.
		return String.format("%s ECLConvergeError Name %s, ordinal %d", descriptionPrefix, this.getCode().name(), this.getCode().ordinal());
	}
	
	@Override
	public String getDebugDescription() {
	    // The constructors do not reject a null code, so this branch returns fixed text instead of
	    // calling name() on null.
	    if (code == null) {
	        return "converge error: null";
	    }
	    else {
	        return code.name();
        }
    }
}

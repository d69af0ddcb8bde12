/*
 * Holds the state of a card payment tender as a transaction passes its checkpoints: card data from
 * a reader, EMV application choice, payment-type and account-type selection, signature capture and
 * verification, voice referral, AVS, reader session keys and tokens. Each checkpoint pairs a
 * requirement query, such as isTransactionPaymentTypeSelectionRequired, with setters that record a
 * choice, a cancellation or an error. The query turns false once one of these is recorded.
 * Tokenized mode, switched on by putting TOKEN in the allowed entry types, overrides several of
 * these answers. The filter methods intersect the allowed card and entry types with what a
 * transaction supports, and validate adds a signature-size check to the base tender checks.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLSessionKeyType;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTriState;

import nornelin.graphics.Bitmap;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

class CardTender extends Tender implements ECLCardTenderInterface {
	private static final int MAX_SECURITY_CODE_LENGTH = 4;
	private static final String INVALID_EXPIRY_MESSAGE = "Invalid token expiration date, should be in format of MMYY.\n"
			+ "\tThe contents must be 4-digit long string.\n"
			+ "\tMM must be between 1 and 12 inclusive.\n";
	/**
	 * Written only after setTokenExpirationDate has accepted the value as four digits with a month
	 * of 1 to 12; stays null until then.
	 */
	private String tokenExpirationDate;
	private ECLPaymentType selectedPaymentType;
	/**
	 * Set by cancelTransactionPaymentTypeSelection so the selection counts as complete with
	 * nothing chosen; reset whenever the allowed set is replaced or cleared.
	 */
	private boolean paymentTypeSelectionCancelled;
	private ECLAccountType selectedAccountType;
	private boolean accountTypeSelectionCancelled;
	/**
	 * Null until set; requiresSpecifyingCardPresence treats null the same as UNKNOWN, and a
	 * manually entered card needs exactly YES to require a signature under ENABLED_MSR_ONLY.
	 */
	private ECLTriState cardPresent;
	/**
	 * Null or empty means requiresAvs never asks for address data.
	 */
	private EnumSet<ECLAVSField> requiredAvsFields;
	private String originalAuthorizationResponseData;
	private String ps2000Data;
	private ECLBinLookupResult binLookupResult;
	private boolean binLookupHandled;
	private boolean bypassDuplicationCheck;
	/**
	 * Gates cancelSignature; it is false by default, so cancelSignature does nothing until
	 * setCanCancelSignature(true) is called.
	 */
	protected boolean signatureCancellable;
	protected boolean signatureCancelled;

	enum SignatureVerificationState {
		NotPerformed, Verified, NotVerified
	}

	/**
	 * One of the three conditions isDigitalSignatureRequired combines; on its own it does not make
	 * a signature required.
	 */
	private boolean signatureNeeded;

	private String authorizationCode;
	private String voiceReferralPhoneNumber;
	/**
	 * Raised only when a referral was actually required, and lowered again by
	 * setVoiceReferralError so the referral is requested once more.
	 */
	private boolean voiceReferralHandled;
	private boolean voiceReferralApproved;

	private boolean partialApprovalAllowed;
	private ECLSignatureData digitalSignature;
	/**
	 * Non-null after setSignatureError and cleared when setDigitalSignature stores a new
	 * signature.
	 */
	private ECCError lastSignatureError;
	private ECCError lastVoiceReferralError;
	private boolean generateToken;
	private boolean addToken;

	/**
	 * Which of these two is non-null drives isCardDataRequired, hasCardData and requiresAvs; the
	 * mag-stripe data alone also feeds manual-entry, credit/debit and signature-by-option
	 * decisions.
	 */
	private ECLMagStripeCardData magStripeCardData;
	private ECLEmvCardData emvCardData;

	private ECLEmvApplication selectedEmvApplication;
	private boolean emvApplicationSelectionCancelled;
	private ECLCardReaderTransactionInterface cardReaderTransaction;
	private String tokenizedCardNumber;

	/**
	 * Lower bound that validate compares the signature bitmap against; it must be non-null
	 * whenever a signature carrying a bitmap is validated.
	 */
	private ECLDimension minimumDigitalSignatureSize;
	private ECLVoiceReferralRequirement voiceReferralRequirement;
	private ECLSignatureVerificationRequirement signatureVerificationRequirement;
	/**
	 * NotPerformed means verification is still outstanding; either handled state makes
	 * getRequiresSignatureVerification report NOT_REQUIRED.
	 */
	private SignatureVerificationState signatureVerificationState;

	/**
	 * A non-empty list means an EMV application choice is pending until one is selected or the
	 * selection is cancelled.
	 */
	private List<ECLEmvApplication> emvApplications;
	/**
	 * Null by default, which requiresCardReaderConfigurationSessionKeys reads as no session keys
	 * to load.
	 */
	private EnumSet<ECLSessionKeyType> sessionKeyTypes;

	private EnumSet<ECLCardType> allowedCardTypes;
	/**
	 * Containing TOKEN makes this a tokenized-card tender; containing MANUALLY_ENTERED makes
	 * isManualCardEntry true while no mag-stripe data exists.
	 */
	private EnumSet<ECLCardEntryType> allowedCardEntryTypes;
	/**
	 * This set and the three like it, also created in the constructor, keep the same object for
	 * the tender's life because their setters copy into them; sets returned by the getters
	 * therefore reflect later changes.
	 */
	private EnumSet<ECLPaymentType> allowedPaymentTypes;
	private EnumSet<ECLAccountType> allowedAccountTypes;
	private ECLSignatureOption signatureOption;
	private EnumSet<ECLCardEntryType> supportedCardEntryModes;

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Methods
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	CardTender(ECLDimension minSize) {
		this.minimumDigitalSignatureSize = minSize;
		this.voiceReferralRequirement = ECLVoiceReferralRequirement.NOT_REQUIRED;
		this.signatureVerificationRequirement = ECLSignatureVerificationRequirement.NOT_REQUIRED;
		this.signatureVerificationState = SignatureVerificationState.NotPerformed;
		this.emvApplications = new ArrayList<ECLEmvApplication>();
		this.sessionKeyTypes = null;

		// By default both card types are allowed, and swipe, proximity, EMV and mobile entry are
		// allowed, but manual and token entry are not. The payment and account sets start empty,
		// so neither selection is required.
		this.allowedCardTypes = EnumSet.of(ECLCardType.CREDIT, ECLCardType.DEBIT);
		this.allowedCardEntryTypes = EnumSet.of(ECLCardEntryType.SWIPE, ECLCardEntryType.MSD_PROXIMITY, ECLCardEntryType.EMV_CONTACT, ECLCardEntryType.EMV_PROXIMITY, ECLCardEntryType.MOBILE);
		this.allowedPaymentTypes = EnumSet.noneOf(ECLPaymentType.class);
		this.allowedAccountTypes = EnumSet.noneOf(ECLAccountType.class);
		// With DISABLED, isSignatureRequiredByOption returns false, so no signature is required
		// until another option is set.
		this.signatureOption = ECLSignatureOption.DISABLED;
		this.supportedCardEntryModes = EnumSet.noneOf(ECLCardEntryType.class);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void requiresVoiceReferral() {
		setVoiceReferralRequirement(ECLVoiceReferralRequirement.REQUIRED);
	}

	@Override
	public boolean isDigitalSignatureRequired() {
		// True only while a signature is flagged as needed, none is stored yet and the signature
		// option calls for one. A cancelled signature counts as stored, because cancelSignature
		// saves an empty one.
		return (signatureNeeded && digitalSignature == null && isSignatureRequiredByOption());
	}

	@Override
	public ECLSignatureVerificationRequirement getRequiresSignatureVerification() {
		// Once verification has been recorded either way it is no longer reported, even though the
		// stored requirement itself is left unchanged.
		if (this.signatureVerificationState != SignatureVerificationState.NotPerformed) {
			return ECLSignatureVerificationRequirement.NOT_REQUIRED;
		}

		return this.signatureVerificationRequirement;
	}

	@Override
	public ECLVoiceReferralRequirement getRequiresVoiceReferral() {
		// After the referral is handled, NOT_REQUIRED is reported; setVoiceReferralError clears
		// the flag so the stored requirement shows again.
		if (this.voiceReferralHandled) {
			return ECLVoiceReferralRequirement.NOT_REQUIRED;
		}

		return this.voiceReferralRequirement;
	}

	@Override
	public boolean isPartialApprovalAllowed() {
		return this.partialApprovalAllowed;
	}

	@Override
	public void setPartialApprovalAllowed(boolean partialApprovalAllowed) {
		this.partialApprovalAllowed = partialApprovalAllowed;
	}

	@Override
	public ECLSignatureData getDigitalSignature() {
		return this.digitalSignature;
	}

	@Override
	public void setDigitalSignature(ECLSignatureData signatureParam) {
		this.digitalSignature = signatureParam;
		// A newly stored signature supersedes any earlier capture error.
		this.lastSignatureError = null;
	}

	@Override
	public void setSignatureVerificationHandledAndVerified() {
		this.signatureVerificationState = SignatureVerificationState.Verified;
	}

	@Override
	public void setSignatureVerificationHandledAndUnverified() {
		this.signatureVerificationState = SignatureVerificationState.NotVerified;
	}

	@Override
	public void setVoiceReferralHandledAndApproved(String authorizationCode) {
		// The handled flag is raised only when a referral was required. Approving an unrequired
		// referral still stores the approval and the code, but marks nothing handled.
		if (voiceReferralRequirement != ECLVoiceReferralRequirement.NOT_REQUIRED) {
			this.voiceReferralHandled = true;
		}
		this.voiceReferralApproved = true;
		this.lastVoiceReferralError = null;
		this.authorizationCode = authorizationCode;
	}

	@Override
	public void setVoiceReferralHandledAndDenied() {
		if (voiceReferralRequirement != ECLVoiceReferralRequirement.NOT_REQUIRED) {
			this.voiceReferralHandled = true;
		}
		this.lastVoiceReferralError = null;
		this.voiceReferralApproved = false;
		// Denial drops any authorization code kept from an earlier approval.
		this.authorizationCode = null;
	}

	@Override
	public ECLValidationErrors validate(ECLTransactionType transactionType) {
		// Starts from the base tender's errors and adds a signature-size error when the bitmap is
		// narrower or shorter than the minimum. For example, with a 200 by 100 minimum, a 300 by
		// 80 bitmap fails on height alone. A signature without a bitmap is not size-checked.
		ECLValidationErrors problems = super.validate(transactionType);

		if (this.digitalSignature != null) {
			Bitmap image = this.digitalSignature.getBitmap();
			if (image != null && ((image.getWidth() < this.minimumDigitalSignatureSize.getWidth()) || (image.getHeight() < this.minimumDigitalSignatureSize.getHeight()))) {
				problems.addErrorCode(ECLCommerceError.Codes.ECLTransactionValidationSignatureSmall);
			}
		}
		return problems;
	}

	public boolean isSignatureNeeded() {
		return this.signatureNeeded;
	}

	public void setSignatureNeeded(boolean value) {
		this.signatureNeeded = value;
	}

	public ECLSignatureVerificationRequirement getSignatureVerificationRequirement() {
		return this.signatureVerificationRequirement;
	}

	public void setSignatureVerificationRequirement(ECLSignatureVerificationRequirement value) {
		this.signatureVerificationRequirement = value;
	}

	public String getAuthorizationCode() {
		return this.authorizationCode;
	}

	@Override
	public String getVoiceReferralPhoneNumber() {
		return this.voiceReferralPhoneNumber;
	}

	public void setVoiceReferralPhoneNumber(String value) {
		this.voiceReferralPhoneNumber = value;
	}

	public ECLVoiceReferralRequirement getVoiceReferralRequirement() {
		return this.voiceReferralRequirement;
	}

	public void setVoiceReferralRequirement(ECLVoiceReferralRequirement value) {
		this.voiceReferralRequirement = value;
	}

	public boolean isVoiceReferralApproved() {
		return this.voiceReferralApproved;
	}

	public boolean isSignatureVerified() {
		// Both NotVerified and NotPerformed give false here.
		return this.signatureVerificationState == SignatureVerificationState.Verified;
	}

	@Override
	public ECLDimension getMinimumDigitalSignatureSize() {
		return this.minimumDigitalSignatureSize;
	}

	@Override
	public ECCError getLastSignatureError() {
		return this.lastSignatureError;
	}

	void setSignatureError(ECCError error) {
		// Dropping the signature and resetting verification makes isDigitalSignatureRequired and
		// getRequiresSignatureVerification able to ask for both again.
		this.lastSignatureError = error;
		this.digitalSignature = null;
		this.signatureVerificationState = SignatureVerificationState.NotPerformed;
	}

	boolean isSignatureHandled() {
		return this.signatureVerificationState != SignatureVerificationState.NotPerformed;
	}

	boolean isVoiceReferralHandled() {
		return this.voiceReferralHandled;
	}

	@Override
	public ECCError getLastVoiceReferralError() {
		return this.lastVoiceReferralError;
	}

	void setVoiceReferralError(ECCError error) {
		this.lastVoiceReferralError = error;
		// Reopening the referral makes getRequiresVoiceReferral return the stored requirement
		// again.
		this.voiceReferralHandled = false;
	}

	public boolean isEmvEntrySupported() {
		return this.supportedCardEntryModes.contains(ECLCardEntryType.EMV_CONTACT) || this.supportedCardEntryModes.contains(ECLCardEntryType.EMV_PROXIMITY);
	}

	public void setSupportedCardEntryModes(EnumSet<ECLCardEntryType> supportedCardEntryModesFromCardReader) {
		// Copies into the existing set instead of storing the argument. A null argument leaves no
		// supported modes, so isEmvEntrySupported becomes false.
		this.supportedCardEntryModes.clear();
		if (supportedCardEntryModesFromCardReader != null) {
			this.supportedCardEntryModes.addAll(supportedCardEntryModesFromCardReader);
		}
	}

	@Override
	public boolean isGenerateToken() {
		// A tokenized card never generates or adds a token, whatever was set; isAddToken below
		// follows the same rule.
		if (isTokenizedCard()) {
			return false;
		}

		return this.generateToken;
	}

	@Override
	public void setGenerateToken(boolean generateToken) {
		this.generateToken = generateToken;
	}

	@Override
	public boolean isAddToken() {
		if (isTokenizedCard()) {
			return false;
		}

		return this.addToken;
	}

	@Override
	public void setAddToken(boolean addToken) {
		this.addToken = addToken;
	}

	@Override
	public boolean isTokenizedCard() {
		return this.allowedCardEntryTypes.contains(ECLCardEntryType.TOKEN);
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Overridden properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public ECLTenderType getType() {
		return ECLTenderType.CARD;
	}

	@Override
	public boolean isCardDataRequired() {
		boolean tokenizedCard = isTokenizedCard();
		if (tokenizedCard) {
			// A tokenized card needs only a non-empty token number. Otherwise card data stays
			// required until either mag-stripe or EMV data is stored.
			return (this.tokenizedCardNumber == null || this.tokenizedCardNumber.length() == 0);
		} else {
			return (!hasMagStripeData() && !hasEmvData());
		}
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Card Data Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	public ECLMagStripeCardData getMagStripeCardData() {
		return this.magStripeCardData;
	}

	public void setMagStripeCardData(ECLMagStripeCardData value) {
		this.magStripeCardData = value;
	}

	public ECLEmvCardData getEmvCardData() {
		return this.emvCardData;
	}

	public void setEmvCardData(ECLEmvCardData emvCardData) {
		this.emvCardData = emvCardData;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Card Reader Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public List<ECLEmvApplication> getEmvApplications() {
		return this.emvApplications;
	}

	public void setEmvApplications(List<ECLEmvApplication> emvApplications) {
		// Keeps the caller's list object itself and restarts selection; clearEmvApplications later
		// empties that same list object.
		this.emvApplications = emvApplications;
		this.selectedEmvApplication = null;
		this.emvApplicationSelectionCancelled = false;
	}

	@Override
	public ECLEmvApplication getSelectedEmvApplication() {
		return this.selectedEmvApplication;
	}

	@Override
	public void setSelectedEmvApplication(ECLEmvApplication emvApplication) {
		this.selectedEmvApplication = emvApplication;
	}

	@Override
	public boolean isEmvApplicationSelectionRequired() {
		if (isTokenizedCard()) {
			return false;
		} else {
			// A tokenized card never asks for an EMV application; with an empty list no selection
			// is required either.
			return this.emvApplications.size() > 0 && this.selectedEmvApplication == null && !this.emvApplicationSelectionCancelled;
		}
	}

	@Override
	public ECLEmvApplicationSelectionRequirement getEmvApplicationSelectionRequirement() {
		return new ECLEmvApplicationSelectionRequirement(this.emvApplications);
	}

	public boolean isEmvApplicationSelectionComplete() {
		// False for an empty list, so a tender offered no applications reports the selection as
		// neither required nor complete.
		return this.emvApplications.size() > 0 && (this.selectedEmvApplication != null || this.emvApplicationSelectionCancelled);
	}

	@Override
	public void cancelEmvApplicationSelection() {
		// Marks the selection complete with no application chosen.
		this.emvApplicationSelectionCancelled = true;
		this.selectedEmvApplication = null;
	}

	public void clearEmvApplications() {
		this.emvApplications.clear();
		this.emvApplicationSelectionCancelled = false;
		this.selectedEmvApplication = null;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Payment Type Selection Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public EnumSet<ECLPaymentType> getTransactionPaymentTypesAllowed() {
		return this.allowedPaymentTypes;
	}

	protected void setTransactionPaymentTypesAllowed(EnumSet<ECLPaymentType> paymentTypes) {
		// Copies into the existing set and restarts selection, so a previous choice or
		// cancellation does not carry over to the new set; null leaves the set empty.
		this.allowedPaymentTypes.clear();
		if (paymentTypes != null) {
			this.allowedPaymentTypes.addAll(paymentTypes);
		}
		this.selectedPaymentType = null;
		this.paymentTypeSelectionCancelled = false;
	}

	@Override
	public ECLPaymentType getTransactionPaymentTypeSelected() {
		return this.selectedPaymentType;
	}

	@Override
	public void setTransactionPaymentTypeSelected(ECLPaymentType paymentType) {
		this.selectedPaymentType = paymentType;
	}

	@Override
	public boolean isTransactionPaymentTypeSelectionRequired() {
		// Required only while there are allowed types, nothing is selected and the selection was
		// not cancelled; an empty allowed set never requires a choice.
		return !this.allowedPaymentTypes.isEmpty() && this.selectedPaymentType == null && !this.paymentTypeSelectionCancelled;
	}

	@Override
	public ECLPaymentTypeSelectionRequirement getPaymentTypeSelectionRequirement() {
		return new ECLPaymentTypeSelectionRequirement(this.allowedPaymentTypes);
	}

	public boolean isTransactionPaymentTypeSelectionComplete() {
		// Complete means there were allowed types and either one was chosen or the selection was
		// cancelled.
		return !this.allowedPaymentTypes.isEmpty() && (this.selectedPaymentType != null || this.paymentTypeSelectionCancelled);
	}

	@Override
	public void cancelTransactionPaymentTypeSelection() {
		paymentTypeSelectionCancelled = true;
		selectedPaymentType = null;
	}

	public void clearPaymentTypeSelection() {
		// Emptying the allowed set makes the payment type selection neither required nor complete.
		allowedPaymentTypes.clear();
		this.paymentTypeSelectionCancelled = false;
		this.selectedPaymentType = null;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Account Type Selection Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public EnumSet<ECLAccountType> getTransactionAccountTypesAllowed() {
		return this.allowedAccountTypes;
	}

	protected void setTransactionAccountTypesAllowed(EnumSet<ECLAccountType> accountTypes) {
		// Account types follow the same pattern as payment types: copy into the existing set, then
		// reset the choice and the cancel flag.
		this.allowedAccountTypes.clear();
		if (accountTypes != null) {
			this.allowedAccountTypes.addAll(accountTypes);
		}
		this.selectedAccountType = null;
		this.accountTypeSelectionCancelled = false;
	}

	@Override
	public ECLAccountType getTransactionAccountTypeSelected() {
		return this.selectedAccountType;
	}

	@Override
	public void setTransactionAccountTypeSelected(ECLAccountType accountType) {
		this.selectedAccountType = accountType;
	}

	@Override
	public boolean isTransactionAccountTypeSelectionRequired() {
		// Required only while there are allowed account types, nothing is selected and the
		// selection was not cancelled.
		return !this.allowedAccountTypes.isEmpty() && this.selectedAccountType == null && !this.accountTypeSelectionCancelled;
	}

	@Override
	public ECLAccountTypeSelectionRequirement getAccountTypeSelectionRequirement() {
		return new ECLAccountTypeSelectionRequirement(this.allowedAccountTypes);
	}

	public boolean isTransactionAccountTypeSelectionComplete() {
		return !this.allowedAccountTypes.isEmpty() && (this.selectedAccountType != null || this.accountTypeSelectionCancelled);
	}

	@Override
	public void cancelTransactionAccountTypeSelection() {
		accountTypeSelectionCancelled = true;
		selectedAccountType = null;
	}

	public void clearAccountTypeSelection() {
		allowedAccountTypes.clear();
		accountTypeSelectionCancelled = false;
		selectedAccountType = null;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Card Reader Transaction Reference
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	public ECLCardReaderTransactionInterface getCardReaderTransaction() {
		return this.cardReaderTransaction;
	}

	public void setCardReaderTransaction(ECLCardReaderTransactionInterface cardReaderTransactionArg) {
		this.cardReaderTransaction = cardReaderTransactionArg;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Internal card methods
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean hasMagStripeData() {
		return this.magStripeCardData != null;
	}

	@Override
	public boolean hasEmvData() {
		return this.emvCardData != null;
	}

	boolean isCardReaderDisabled() {
		return false;
	}

	EnumSet<ECLCardType> filterCardTypes(EnumSet<ECLCardType> supportedCardTypesForTransaction) {
		// Manual entry limits the result to credit alone, without consulting either set. Otherwise
		// the result is the allowed types the transaction also supports; for example, allowed
		// {CREDIT, DEBIT} with supported {CREDIT} gives {CREDIT}. Working on a clone leaves the
		// field unchanged.
		if (isManualCardEntry()) {
			return EnumSet.of(ECLCardType.CREDIT);
		}

		EnumSet<ECLCardType> finalList = this.allowedCardTypes.clone();
		for (ECLCardType cardType : this.allowedCardTypes) {
			if (!supportedCardTypesForTransaction.contains(cardType)) {
				finalList.remove(cardType);
			}
		}
		return finalList;
	}

	EnumSet<ECLCardEntryType> filterCardEntryTypes(EnumSet<ECLCardEntryType> supportedCardEntryTypesForTransaction) {
		// Intersects on a clone as filterCardTypes does. For example, allowed {SWIPE, TOKEN,
		// MANUALLY_ENTERED} with supported {SWIPE, TOKEN} gives {SWIPE, TOKEN}, which the check
		// below narrows to {TOKEN}.
		EnumSet<ECLCardEntryType> finalList = this.allowedCardEntryTypes.clone();
		for (ECLCardEntryType cardEntryType : this.allowedCardEntryTypes) {
			if (!supportedCardEntryTypesForTransaction.contains(cardEntryType)) {
				finalList.remove(cardEntryType);
			}
		}
		// Manual entry, and after it token entry, exclude every other entry type.
		if (finalList.contains(ECLCardEntryType.MANUALLY_ENTERED)) {
			return EnumSet.of(ECLCardEntryType.MANUALLY_ENTERED);
		}
		if (finalList.contains(ECLCardEntryType.TOKEN)) {
			return EnumSet.of(ECLCardEntryType.TOKEN);
		}
		return finalList;
	}

	@Override
	public boolean isManualCardEntry() {
		// Before mag-stripe data exists the answer comes from the allowed entry types. Once that
		// data is present only its recorded source counts; EMV data is not consulted.
		if (this.magStripeCardData == null) {
			return this.allowedCardEntryTypes.contains(ECLCardEntryType.MANUALLY_ENTERED);
		} else {
			return this.magStripeCardData.getSource() == ECLCardEntryType.MANUALLY_ENTERED;
		}
	}

	@Override
	public boolean isCreditCard() {
		// A tokenized card is always treated as credit and never as debit, as isDebitCard mirrors.
		boolean tokenizedCard = isTokenizedCard();
		if (tokenizedCard) {
			return true;
		} else {
			if (this.magStripeCardData == null) {
				// Without mag-stripe data, a card counts as credit only when credit is the sole
				// allowed type, so the default {CREDIT, DEBIT} reports neither credit nor debit.
				return this.allowedCardTypes.equals(EnumSet.of(ECLCardType.CREDIT));
			} else {
				return this.magStripeCardData.getCardType() == ECLCardType.CREDIT;
			}
		}
	}

	@Override
	public boolean isDebitCard() {
		boolean tokenizedCard = isTokenizedCard();
		if (tokenizedCard) {
			return false;
		} else {
			if (this.magStripeCardData == null) {
				return this.allowedCardTypes.equals(EnumSet.of(ECLCardType.DEBIT));
			} else {
				return this.magStripeCardData.getCardType() == ECLCardType.DEBIT;
			}
		}
	}

	@Override
	public void setAllowedCardEntryTypes(EnumSet<ECLCardEntryType> cardEntryTypes) {
		// Stores the caller's set by reference; its contents decide tokenized and manual mode.
		this.allowedCardEntryTypes = cardEntryTypes;
	}

	@Override
	public void setAllowedCardTypes(EnumSet<ECLCardType> cardTypes) {
		this.allowedCardTypes = cardTypes;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Tokens
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	public String getTokenizedCardNumber() {
		return this.tokenizedCardNumber;
	}

	@Override
	public void setTokenizedCardNumber(String tokenizedCardNumber) {
		this.tokenizedCardNumber = tokenizedCardNumber;

	}

	String getTokenExpirationDate() {
		return this.tokenExpirationDate;
	}

	@Override
	public void setTokenExpirationDate(String tokenExpirationDate) throws ECLCommerceException {
		// Rejects, in order: null or blank input, any length other than four, text
		// Integer.parseInt cannot read, and a month outside 1 to 12. The field is written only
		// when every check passes, so a rejected call keeps the earlier value.
		if (tokenExpirationDate == null || tokenExpirationDate.trim().isEmpty()) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionInvalidExpiry, INVALID_EXPIRY_MESSAGE);
		}

		if (tokenExpirationDate.length() != 4) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionInvalidExpiry, INVALID_EXPIRY_MESSAGE);

		}

		int tokenExpirationDateDigital;
		try {
			tokenExpirationDateDigital = Integer.parseInt(tokenExpirationDate);
		} catch (Exception e) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionInvalidExpiry, INVALID_EXPIRY_MESSAGE);
		}

		// Dividing the four-digit number by 100 keeps its first two digits. A string starting with
		// 07 gives month 7, while one starting with 13 gives 13 and fails the range check.
		int monthOfTokenExpirationDate = tokenExpirationDateDigital / 100;

		if (monthOfTokenExpirationDate < 1 || monthOfTokenExpirationDate > 12) {
			throw new ECLCommerceException(ECLCommerceError.Codes.ECLTransactionInvalidExpiry, INVALID_EXPIRY_MESSAGE);
		}

		this.tokenExpirationDate = tokenExpirationDate;
	}

	@Override
	public ECLTriState getCardPresent() {
		return this.cardPresent;
	}

	@Override
	public void setCardPresent(ECLTriState cardPresent) {
		this.cardPresent = cardPresent;
	}

	@Override
	public boolean requiresSpecifyingCardPresence() {
		boolean cardNotPresentRequired = false;

		// Only manual entry asks for card presence, and only until it is set to a value other than
		// UNKNOWN.
		if (this.isManualCardEntry()) {
			if (this.cardPresent == null || this.cardPresent == ECLTriState.UNKNOWN) {
				cardNotPresentRequired = true;
			}
		}

		return cardNotPresentRequired;
	}

	@Override
	public boolean requiresCardReaderConfigurationSessionKeys() {
		boolean requiresLoadingSessionKeys = false;

		// Null and empty are both read as nothing to load.
		if ((this.sessionKeyTypes != null) && !this.sessionKeyTypes.isEmpty()) {
			requiresLoadingSessionKeys = true;
		}

		return requiresLoadingSessionKeys;
	}

	@Override
	public ECLCardReaderConfigurationSessionKeysRequirement getCardReaderConfigurationSessionKeysRequirement() {
		// Passes the field as it stands, which may be null when no key types were set.
		return new ECLCardReaderConfigurationSessionKeysRequirement(this.sessionKeyTypes);
	}

	protected void setSessionKeyTypes(EnumSet<ECLSessionKeyType> sessionKeyTypes) {
		this.sessionKeyTypes = sessionKeyTypes;
	}

	public EnumSet<ECLSessionKeyType> getSessionKeyTypes() {
		return this.sessionKeyTypes;
	}

	public boolean isSignatureCancelled() {
		return this.signatureCancelled;
	}

	public void setCanCancelSignature(boolean can) {
		this.signatureCancellable = can;
	}

	@Override
	public boolean canCancelSignature() {
		return this.signatureCancellable;
	}

	@Override
	public void cancelSignature() {
		// Storing an empty signature makes digitalSignature non-null, which ends
		// isDigitalSignatureRequired. When cancellation is not allowed, the call changes nothing.
		if (this.signatureCancellable) {
			this.digitalSignature = ECLSignatureData.createEmpty();
			this.signatureCancelled = true;
		}
	}

	boolean isMagStripeProximity() {
		return hasMagStripeData() && this.magStripeCardData.getSource() == ECLCardEntryType.MSD_PROXIMITY;
	}

	boolean hasCardData() {
		return hasMagStripeData() || hasEmvData();
	}

	@Override
	public boolean requiresAvs() {

		// AVS is asked for only once card data exists and some fields are required. It returns
		// true at the first required field that hasAvsData reports as missing.
		if (!hasCardData() || (this.requiredAvsFields == null || this.requiredAvsFields.isEmpty())) {
			return false;
		}
		for (ECLAVSField field : this.requiredAvsFields) {
			if (!hasAvsData(field)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setRequiredAvsFields(EnumSet<ECLAVSField> requiredAvsFields) {
		this.requiredAvsFields = requiredAvsFields;
	}

	// ------------------------------------------------------------------------------------------------------------------------------------
	//
	// Signature Properties
	//
	// ------------------------------------------------------------------------------------------------------------------------------------
	public ECLSignatureOption getSignatureOption() {
		// A null option, for example after setSignatureOption(null), is read as DISABLED.
		return (this.signatureOption != null) ? this.signatureOption : ECLSignatureOption.DISABLED;
	}

	@Override
	public void setSignatureOption(ECLSignatureOption signatureOption) {
		this.signatureOption = signatureOption;
	}

	public boolean isSignatureRequiredByOption() {
		// OPTIONAL counts as requiring a signature, just like ENABLED_ALL. ENABLED_MSR_ONLY
		// requires one only for swiped cards and for manually entered cards marked present, so EMV
		// and proximity reads need none. Any other option value gives false.
		switch (getSignatureOption()) {
			case DISABLED:
				return false;
			case OPTIONAL:
			case ENABLED_ALL:
				return true;
			case ENABLED_MSR_ONLY:
				return isSwiped() || isManuallyEnteredWithCardPresent();
			default:
				return false;
		}
	}

	private boolean isSwiped() {
		return hasMagStripeData() && this.magStripeCardData.getSource() == ECLCardEntryType.SWIPE;
	}

	private boolean isManuallyEnteredWithCardPresent() {
		// The card must be marked present as exactly YES; null or UNKNOWN does not qualify.
		return hasMagStripeData() && this.magStripeCardData.getSource() == ECLCardEntryType.MANUALLY_ENTERED && this.cardPresent == ECLTriState.YES;
	}

	// -------------------------------------------
	//
	// Original authorization data
	//
	// -------------------------------------------

	public String getOriginalAuthorizationResponseData() {
		return originalAuthorizationResponseData;
	}

	@Override
	public void setOriginalAuthorizationResponseData(String originalAuthorizationResponseData) {
		this.originalAuthorizationResponseData = originalAuthorizationResponseData;
	}

	public String getPs2000Data() {
		return ps2000Data;
	}
	
	@Override
	public void setPs2000Data(String ps2000Data) {
		this.ps2000Data = ps2000Data;
	}
	// -------------------------------------------
	//
	// Bin Lookup Related
	//
	// -------------------------------------------

	public ECLBinLookupResult getBinLookupResult() {
		return binLookupResult;
	}
	
	public void setBinLookupResult(ECLBinLookupResult binLookupResult) {
		this.binLookupResult = binLookupResult;
	}
	
	
	public boolean isBinLookupHandled() {
		return binLookupHandled;
	}
	
	public void setBinLookupHandled(boolean didHandleBinLookupResult) {
		this.binLookupHandled = didHandleBinLookupResult;
	}
	
	@Override
	public boolean isBypassDuplicationTransactionCheckOnCardReader() {
		return bypassDuplicationCheck;
	}
	
	@Override
	public void setBypassDuplicationTransactionCheckOnCardReader(boolean bypassDuplicationTransactionCheckOnCardReader) {
		this.bypassDuplicationCheck = bypassDuplicationTransactionCheckOnCardReader;
	}

}

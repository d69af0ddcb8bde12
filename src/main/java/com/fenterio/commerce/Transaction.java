/*
 * Abstract base for transactions that holds a fixed type, a swappable completion-handler state,
 * and per-transaction data: invoice and lane numbers, language, and the extra-charge decision. The
 * constructor puts the transaction into its initial state. The use*State methods then replace the
 * handler by class through changeState, and canCancel asks whichever handler is current.
 * setExtraChargeDecision records the caller's choice and, on acceptance, builds the extra-charge
 * info from the lookup outcome.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLCountryCode;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeInfo;
import com.fenterio.commerce.datatype.ECLLanguageCode;
import com.fenterio.commerce.datatype.ECLLanguageInformation;

public abstract class Transaction implements ECLTransactionInterface, ECLTransactionRequirementsInterface {
	/**
	 * Fixed at construction; getType and the processor's service-fee and force-sale checks read
	 * it.
	 */
	private final ECLTransactionType type;

	/**
	 * canCancel dereferences this, so a handler must be in place before that call.
	 */
	private TransactionCompletionHandler state;

    private String invoiceNumber;	
    private String transactionLaneNumber;

    /**
     * Starts as UNSET language and country. TransactionProcessor.processTransaction replaces it
     * with the account's language when the account is still reachable.
     */
    private ECLLanguageInformation languageInformation = new ECLLanguageInformation(ECLLanguageCode.UNSET,
				ECLCountryCode.UNSET);
    
    private boolean didHandleExtraCharge = false;

	public Transaction(ECLTransactionType type) {
		this.type = type;
		// Sets a TransactionExecutor handler immediately, so canCancel works on a new transaction.
		useInitialState();
	}
	
	@Override
	public ECLTransactionType getType() {
	    return type;
	}
	
	@Override
	public boolean isCreatedByExtension() { return true; };
	
	@Override
	public boolean requireCardReaderByDefault() {
		return true;
	}
	
	/**
	 * Builds a new handler through the class's no-argument constructor only when there is no
	 * handler or the current one is of another class. Asking for the current class keeps the
	 * existing instance and whatever it holds. If creating the handler throws, the exception is
	 * caught and the previous handler stays.
	 */
	void changeState(Class<?> classType) {
		if (this.state == null || !this.state.getClass().equals(classType)) {
			try {
				this.state = (TransactionCompletionHandler) classType.newInstance();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each use*State method asks changeState for one fixed handler class.
	 */
	void useInitialState() {
		changeState(TransactionExecutor.class);
	}

	void useCardState() {
		changeState(IdleTransactionState.class);
	}

	void useManualState() {
		changeState(ActiveTransactionState.class);
	}

	void useFinalState() {
		changeState(CompletedTransactionHandler.class);
	}

	@Override
	public boolean canCancel() {
		return state.canCancel();
	}

	@Override
	public ECLValidationErrors validate() {
		return new ECLValidationErrors();
	}

    @Override
    public ECLCurrencyCode getCurrencyCode() {
        return null;
    }	
	
    public void updateCardReaderTransactionDetails(ECLCardReaderTransactionDetails cardReaderTransactionDetails, ECLAccountInterface account) {

    }
	
	TransactionCompletionHandler getState() { return state; } 
	
	/**
	 * Unlike changeState, assigns the given instance directly with no class comparison, and null
	 * is accepted.
	 */
	void setState(TransactionCompletionHandler value) { 
		state = value;
	}	

	void onStateChange() { }

	@Override
	public ECLLanguageInformation getLanguageInformation() {
		return languageInformation;
	}

	void setLanguageInformation(ECLLanguageInformation languageInformation) {
		this.languageInformation = languageInformation;
	}
	
	/* (non-Javadoc)
	 * @see com.fenterio.commerce.ECLTransactionInterface#getInvoiceNumber()
	 */
	@Override
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	
	@Override
	public void setAttribute(String name, String value) { }

	@Override
	public void setAttribute(String name, ECCSensitiveData value) { }	

	/* (non-Javadoc)
	 * @see com.fenterio.commerce.ECLTransactionInterface#setInvoiceNumber(java.lang.String)
	 */
	@Override
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	
	private ECLExtraChargeInfo extraChargeInfo;
    /**
     * Set by the caller through setWaitForExtraChargeDecision; nothing in this class changes it on
     * its own.
     */
    private boolean waitForExtraChargeDecision;
    private boolean extraChargeDecisionMade;
    private ECLExtraChargeDecision extraChargeDecision;    
    private String bypassCreditSurcharge;

	@Override
	public ECLExtraChargeInfo getExtraChargeInfo() {
		return extraChargeInfo;
	}

	public void setExtraChargeInfo(ECLExtraChargeInfo extraChargeInfo) {
		this.extraChargeInfo = extraChargeInfo;
	}

	@Override
	public ECLExtraChargeDecision getExtraChargeDecision() {
		return extraChargeDecision;
	}

	@Override
	public boolean isExtraChargeDecisionMade() {
		return this.extraChargeDecisionMade;
	}

	@Override
	public void setExtraChargeDecision(ECLExtraChargeDecision decision, ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
		// Marked as made whatever the decision is, so isExtraChargeDecisionMade turns true even
		// for a decline.
		this.extraChargeDecisionMade = true;
		this.extraChargeDecision = decision;
		// The lookup outcome is read only on ACCEPT; any other decision leaves an earlier
		// extraChargeInfo unchanged.
		if (decision == ECLExtraChargeDecision.ACCEPT) {
			this.extraChargeInfo = new ECLExtraChargeInfo(extraChargeLookupOutcome.getExtraChargeType(),
					extraChargeLookupOutcome.getExtraChargeAmountValue());
		}
	}

	@Override
	public boolean isWaitForExtraChargeDecision() {
		return waitForExtraChargeDecision;
	}

	@Override
	public void setWaitForExtraChargeDecision(boolean waitForDecision) {
		this.waitForExtraChargeDecision = waitForDecision;
	}

	public String getBypassCreditSurcharge() {
		return bypassCreditSurcharge;
	}

	public void setBypassCreditSurcharge(String bypassCreditSurcharge){		
		this.bypassCreditSurcharge = bypassCreditSurcharge;
	}

	public boolean didHandleExtraCharge() {
		return didHandleExtraCharge;
	}

	public void setDidHandleExtraCharge(boolean didHandleExtraCharge) {
		this.didHandleExtraCharge = didHandleExtraCharge;
	}
	
	/**
	 * Defaults to true until setAllowForceCancel changes it.
	 */
	private boolean allowForceCancel = true;
	
  	public boolean allowForceCancel() {
  		return this.allowForceCancel;
  	}
	
  	public void setAllowForceCancel(boolean allowForceCancel) {
  		this.allowForceCancel = allowForceCancel;
  	}
	
	@Override
	public String getTransactionLaneNumber() {
		return transactionLaneNumber;
	}	

	@Override
	public void setTransactionLaneNumber(String transactionLaneNumber) {
		// Trims surrounding whitespace and keeps null as null. For example, " 00000012 " is stored
		// as "00000012", which then passes the processor's eight-digit lane check.
		this.transactionLaneNumber = transactionLaneNumber!=null?transactionLaneNumber.trim():transactionLaneNumber;
	}
	
	@Override
	public ECLCommerceError checkReceiptSupport() {
		return null;
	}
}

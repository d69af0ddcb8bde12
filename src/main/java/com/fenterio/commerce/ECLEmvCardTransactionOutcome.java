/*
 * Holds the ICC-mode result of a card transaction on top of the general card outcome, and tracks
 * it through reversal and completion. Instances come from the nested builders, from a parent
 * outcome plus a builder, or as a copy; each path fills the same ICC fields, while the card type
 * is derived from the raw iccCardType string. After authorization, callers either reverse the
 * outcome, which lowers its result and clears the approved amounts, or finish it. The completion
 * check reports done only once updateFinished, reverseFinished or clearServiceFee has run.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;

import java.util.Date;

public class ECLEmvCardTransactionOutcome extends ECLCardTransactionOutcome {
    /**
     * Set only by reverseFinished, updateFinished and clearServiceFee; neither the builders nor
     * the copy constructor carry it, so every new instance starts unfinished.
     */
    private boolean finished;
    private String iccCardType;
    private String iccAid;
    private String iccTvr;
    private String iccTsi;
    private String iccFinalTsi;
    private String iccAc;
    private String iccAtc;
    private String iccCsn;
    private ECLCardholderVerificationMethod iccCvmr;
    private ECLIssuerScript iccIssuerScript;
    private String iccIssuerScriptResults;
    private String iccIssuerAuthorization;
    private String iccAppName;
    private ECCSensitiveData macValue;
    private String macAmount;
    private String systemTraceAuditNumber;
    private String retrievalReferenceNumber;
    private String debitProcessingCode;
    private String debitResponseCode;
    private ECCError reversalError;
    private ECCError updateTransactionError;
    /**
     * Set by reverse() or by the builder's isReversed; nothing in this class clears it.
     */
    private boolean reversed;
    private String issuerApplicationData;
    private String iccArc;

    /**
     * Starts from an existing outcome and then layers the builder's ICC fields over it; cardType
     * is derived from the builder's iccCardType only when it is still null after the parent
     * constructor runs.
     */
    protected ECLEmvCardTransactionOutcome(ECLCardTransactionOutcome parentOutcome, Builder builder) {
        super(parentOutcome);
        applyBuilder(builder);
    }

    /**
     * Common fields come from the parent builder constructor; if that leaves cardType null,
     * applyBuilder derives it, so iccCardType "Debit" with no cardType gives DEBIT.
     */
    protected ECLEmvCardTransactionOutcome(Builder builder) {
        super(builder);
        applyBuilder(builder);
    }
    
    /**
     * Copies every ICC field by reference, so objects such as the issuer script and MAC value are
     * shared with the source, not duplicated. Unlike the builder paths, cardType is recomputed
     * from iccCardType unconditionally, overwriting what the parent copy set: a source with
     * cardType CREDIT but a null iccCardType yields UNKNOWN. finished is not copied.
     */
    protected ECLEmvCardTransactionOutcome(ECLEmvCardTransactionOutcome copy) {
    	super(copy);
    	
        this.cardType = toCardType(copy.iccCardType);
        this.iccCardType = copy.iccCardType;
        this.iccAid = copy.iccAid;
        this.iccTvr = copy.iccTvr;
        this.iccTsi = copy.iccTsi;
        this.iccFinalTsi = copy.iccFinalTsi;
        this.iccAc = copy.iccAc;
        this.iccAtc = copy.iccAtc;
        this.iccCsn = copy.iccCsn;
        this.iccCvmr = copy.iccCvmr;
        this.iccIssuerScript = copy.iccIssuerScript;
        this.iccIssuerScriptResults = copy.iccIssuerScriptResults; 
        this.iccIssuerAuthorization = copy.iccIssuerAuthorization; 
        this.iccAppName = copy.iccAppName;
        this.macValue = copy.macValue;
        this.macAmount = copy.macAmount;
        this.systemTraceAuditNumber = copy.systemTraceAuditNumber;
        this.retrievalReferenceNumber = copy.retrievalReferenceNumber;
        this.debitProcessingCode = copy.debitProcessingCode;
        this.debitResponseCode = copy.debitResponseCode;
        this.reversalError = copy.reversalError;
        this.updateTransactionError = copy.updateTransactionError;
        this.reversed = copy.reversed;
        this.issuerApplicationData = copy.issuerApplicationData; 
        this.iccArc = copy.iccArc;
    }

	/**
	 * Shared by both builder-based constructors and must run after the super call, since the null
	 * check on cardType reads what the parent constructor left there.
	 */
	private void applyBuilder(Builder builder) {
        if (cardType == null)
            cardType = toCardType(builder.iccCardType);
        this.iccCardType = builder.iccCardType;
        this.iccAid = builder.iccAid;
        this.iccTvr = builder.iccTvr;
        this.iccTsi = builder.iccTsi;
        this.iccFinalTsi = builder.iccFinalTsi;
        this.iccAc = builder.iccAc;
        this.iccAtc = builder.iccAtc;
        this.iccCsn = builder.iccCsn;
        this.iccCvmr = builder.iccCvmr;
        this.iccIssuerScript = builder.iccIssuerScript;
        this.iccIssuerScriptResults = builder.iccIssuerScriptResults; 
        this.iccIssuerAuthorization = builder.iccIssuerAuthorization; 
        this.iccAppName = builder.iccAppName;
        this.macValue = builder.macValue;
        this.macAmount = builder.macAmount;
        this.systemTraceAuditNumber = builder.systemTraceAuditNumber;
        this.retrievalReferenceNumber = builder.retrievalReferenceNumber;
        this.debitProcessingCode = builder.debitProcessingCode;
        this.debitResponseCode = builder.debitResponseCode;
        this.reversalError = builder.reversalError;
        this.updateTransactionError = builder.updateTransactionError;
        this.reversed = builder.reversed;
        this.issuerApplicationData = builder.issuerApplicationData; 
        this.iccArc = builder.iccArc;
    }

    /**
     * The builder sets cardType UNKNOWN explicitly, so applyBuilder keeps it rather than deriving
     * it from iccCardType, which is null on this path.
     */
    public ECLEmvCardTransactionOutcome(ECLTransactionAuthorizationResult authorizationResult, Date date, String tsi) {
        this(new Builder()
                .authorizationResult(authorizationResult)
                .state(ECLTransactionState.UNCOMMITTED)
                .iccTsi(tsi)
                .responseCode(ECLResponseCode.UNKNOWN)
                .date(date)
                .keyUpdateNeeded(false)
                .isFallback(false)
                .cardEntryType(ECLCardEntryType.UNKNOWN)
                .cardType(ECLCardType.UNKNOWN)
                .debitAccountType(ECLAccountType.UNKNOWN));
    }

    /**
     * Case-insensitive match: "CREDIT" or "CreditCard" give CREDIT, "debit" or "DEBITCARD" give
     * DEBIT; null or any other text, such as "PREPAID", falls through to UNKNOWN, so this never
     * returns null.
     */
    private static ECLCardType toCardType(String iccCardType) {
    	if (iccCardType != null) {
			if (iccCardType.equalsIgnoreCase("CREDITCARD") || iccCardType.equalsIgnoreCase("CREDIT")) {
				return ECLCardType.CREDIT;
			}
			else if (iccCardType.equalsIgnoreCase("DEBITCARD") || iccCardType.equalsIgnoreCase("DEBIT")) {
				return ECLCardType.DEBIT;
			}
    	}
        return ECLCardType.UNKNOWN;
    }

    /**
     * Completion here means a finishing call has run, not that the result is approved.
     */
    @Override public boolean isCompleteDuringCheckOfTransactionCompletion() {
        return this.isFinished();
    }

    /**
     * Hands this outcome to the reader's EMV-specific callback, so the reader receives the
     * subclass type without a cast.
     */
    @Override public void receivedOutcomeForTransaction(ECLCardReaderTransactionInterface transactionInterface, ECLCardReaderInterface cardReader) {
        cardReader.receivedEmvOutcomeForTransaction(transactionInterface, this);
    }

    /**
     * Reversal without an explicit result lands on DECLINED.
     */
    public void reverse() {
        reverse(ECLTransactionAuthorizationResult.DECLINED);
    }

    /**
     * updateResult runs first, while the old result is still in place, so an approved outcome
     * drops back to UNCOMMITTED; then authCode, amountAuthorized and balanceDue become null and
     * the cvmr becomes UNKNOWN. This does not mark the outcome finished; reverseFinished does
     * that.
     */
    public void reverse(ECLTransactionAuthorizationResult newAuthorizationResult) {
        updateResult(newAuthorizationResult);
        this.authCode = null;
        this.iccCvmr = ECLCardholderVerificationMethod.UNKNOWN;
        this.amountAuthorized = null;
        this.balanceDue = null;
        reversed = true;
    }
    
    public boolean isReversed() {
        return reversed;
    }

    public String getIccIssuerScriptResults() {
        return iccIssuerScriptResults;
    }

	public void setIccIssuerScriptResults(String iccIssuerScriptResults) {
		this.iccIssuerScriptResults = iccIssuerScriptResults;
	}

	public String getIccFinalTsi() {
		return iccFinalTsi;
	}

	public void setIccFinalTsi(String iccFinalTsi) {
		this.iccFinalTsi = iccFinalTsi;
	}

	public String getIccCardType() {
		return this.iccCardType;
	}

	public String getIccAid() {
		return this.iccAid;
	}

	public String getIccTvr() {
		return this.iccTvr;
	}

	public String getIccTsi() {
		return this.iccTsi;
	}

	public String getIccIssuerAuthorization() {
		return this.iccIssuerAuthorization;
	}

	public String getIccAc() {
		return this.iccAc;
	}
	
	public String getIccArc() {
		return iccArc;
	}

	public String getIccAtc() {
		return this.iccAtc;
	}
	
	public String getIccCsn() {
		return this.iccCsn;
	}
	
	public ECLIssuerScript getIccIssuerScript() {
		return this.iccIssuerScript;
	}
	
	public ECCSensitiveData getMacValue() {
		return this.macValue;
	}
	
	public String getMacAmount() {
		return this.macAmount;
	}

	public String getSystemTraceAuditNumber() {
		return this.systemTraceAuditNumber;
	}
	
	public String getRetrievalReferenceNumber() {
		return this.retrievalReferenceNumber;
	}

	public String getDebitProcessingCode() {
		return this.debitProcessingCode;
	}
	
	public String getDebitResponseCode() {
		return this.debitResponseCode;
	}
	
	public ECCError getReversalError() {
		return this.reversalError;
	}

	public void setReversalError(ECCError reversalError) {
		this.reversalError = reversalError;
	}

	public String getIccAppName() {
		return iccAppName;
	}

	public ECCError getUpdateTransactionError() {
		return this.updateTransactionError;
	}

	public void setUpdateTransactionError(ECCError updateTransactionError) {
		this.updateTransactionError = updateTransactionError;
	}
	
	/**
	 * Both approval tests run before super.updateResult, so the second one sees the result held
	 * until now. An unapproved result replacing an unapproved one, or an approved result replacing
	 * an approved one, leaves the state alone.
	 */
	@Override protected void updateResult(ECLTransactionAuthorizationResult result) {
		// an approved outcome that turns unapproved goes back to uncommitted
		if (!ECLTransactionAuthorizationResult.isApproved(result)
				&& ECLTransactionAuthorizationResult.isApproved(getAuthorizationResult())) {
			setState(ECLTransactionState.UNCOMMITTED);
		}
		
		super.updateResult(result);
	}
	
	/**
	 * Only approved outcomes ask for the follow-up update.
	 */
	@Override public boolean isUpdateRequired() {
		return isApproved();
	}
	
    /**
     * Marks completion after a reversal without touching the TSI or the script results, unlike
     * updateFinished.
     */
    public void reverseFinished() {
    	this.finished = true;
    }
    
    /**
     * Promotes a non-empty final TSI: with iccTsi "A" and iccFinalTsi "B" the TSI becomes "B",
     * while a null or empty final TSI keeps "A". Script results are then cleared and the outcome
     * is marked finished.
     */
    public void updateFinished() {
    	if (this.iccFinalTsi != null && !this.iccFinalTsi.isEmpty()) {
    		iccTsi = iccFinalTsi;
    	}
    	
    	iccIssuerScriptResults = null;
        this.finished = true;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Only marks the outcome finished; no fee field is touched here.
     */
    void clearServiceFee()
    {
        this.finished = true;
    }

    /**
     * Needs a non-null authorization result, since name() is called on it; a null iccTsi prints as
     * "null".
     */
    public String simpleDescription() {
        return String.format("result: %s, issuer response: %s, tsi: %s", getAuthorizationResult().name(), getIssuerResponse(), iccTsi);
    }
    
    /**
     * Every instance reports ICC_MODE, regardless of its card entry type.
     */
    @Override public ECLTransactionMode getIccMode() {
    	return ECLTransactionMode.ICC_MODE;
    }
    
    public ECLCardholderVerificationMethod getIccCvmr() {
    	return iccCvmr;
    }
    
    public String getIssuerApplicationData() {
		return issuerApplicationData;
	}
    
    /* ************************************************* */
    /* nested builder classes */

    public static final class Builder extends GenericBuilder<Builder> {

        /**
         * Builds without a parent outcome, so all fields come from this builder.
         */
        @Override public ECLEmvCardTransactionOutcome build() {
            return new ECLEmvCardTransactionOutcome(this);
        }

        /**
         * Builds on an existing outcome; the parent's cardType wins over the builder's iccCardType
         * when it is already set.
         */
        public ECLEmvCardTransactionOutcome buildBasedOn(ECLCardTransactionOutcome parentOutcome) {
            return new ECLEmvCardTransactionOutcome(parentOutcome, this);
        }

        /**
         * Closes the self-type loop, so chained setters return Builder.
         */
        @Override public Builder self() {
            return this;
        }

    }

    /**
     * Self-typed so that setters from this class and from the parent builder both return T,
     * letting one chain mix common and ICC setters. The fields mirror the outcome's, minus
     * finished, and applyBuilder copies them across; any left unset stay null or false.
     */
    public static abstract class GenericBuilder<T extends GenericBuilder<T>> extends ECLCardTransactionOutcome.GenericBuilder<T> {
        protected String iccCardType;
        protected String iccAid;
        protected String iccTvr;
        protected String iccTsi;
        protected String iccFinalTsi;
        protected String iccAc;
        protected String iccArc;
        protected String iccAtc;
        protected String iccCsn;
        protected ECLCardholderVerificationMethod iccCvmr;
        protected ECLIssuerScript iccIssuerScript;
        protected String iccIssuerScriptResults;
        protected String iccIssuerAuthorization;
        protected String iccAppName;
        protected ECCSensitiveData macValue;
        protected String macAmount;
        protected String systemTraceAuditNumber;
        protected String retrievalReferenceNumber;
        protected String debitProcessingCode;
        protected String debitResponseCode;
        protected ECCError reversalError;
        protected ECCError updateTransactionError;
        protected boolean reversed;
        protected String issuerApplicationData;


        public T iccCardType(String iccCardType) {
            this.iccCardType = iccCardType;
            return self();
        }

        public T iccAid(String iccAid) {
            this.iccAid = iccAid;
            return self();
        }

        public T iccTvr(String iccTvr) {
            this.iccTvr = iccTvr;
            return self();
        }

        public T iccTsi(String iccTsi) {
            this.iccTsi = iccTsi;
            return self();
        }

        public T iccFinalTsi(String iccFinalTsi) {
            this.iccFinalTsi = iccFinalTsi;
            return self();
        }

        public T iccAc(String iccAc) {
            this.iccAc = iccAc;
            return self();
        }

        public T iccArc(String iccArc) {
            this.iccArc = iccArc;
            return self();
        }

        public T iccAtc(String iccAtc) {
            this.iccAtc = iccAtc;
            return self();
        }

        public T iccCsn(String iccCsn) {
            this.iccCsn = iccCsn;
            return self();
        }

        public T iccCvmr(ECLCardholderVerificationMethod iccCvmr) {
            this.iccCvmr = iccCvmr;
            return self();
        }

        public T iccIssuerScript(ECLIssuerScript iccIssuerScript) {
            this.iccIssuerScript = iccIssuerScript;
            return self();
        }

        public T iccIssuerScriptResults(String iccIssuerScriptResults) {
            this.iccIssuerScriptResults = iccIssuerScriptResults;
            return self();
        }

        public T iccIssuerAuthorization(String iccIssuerAuthorization) {
            this.iccIssuerAuthorization = iccIssuerAuthorization;
            return self();
        }

        public T iccAppName(String iccAppName) {
            this.iccAppName = iccAppName;
            return self();
        }

        public T macValue(ECCSensitiveData macValue) {
            this.macValue = macValue;
            return self();
        }

        public T macAmount(String macAmount) {
            this.macAmount = macAmount;
            return self();
        }

        public T systemTraceAuditNumber(String systemTraceAuditNumber) {
            this.systemTraceAuditNumber = systemTraceAuditNumber;
            return self();
        }

        public T retrievalReferenceNumber(String retrievalReferenceNumber) {
            this.retrievalReferenceNumber = retrievalReferenceNumber;
            return self();
        }

        public T debitProcessingCode(String debitProcessingCode) {
            this.debitProcessingCode = debitProcessingCode;
            return self();
        }

        public T debitResponseCode(String debitResponseCode) {
            this.debitResponseCode = debitResponseCode;
            return self();
        }

        public T reversalError(ECCError reversalError) {
            this.reversalError = reversalError;
            return self();
        }

        public T updateTransactionError(ECCError updateTransactionError) {
            this.updateTransactionError = updateTransactionError;
            return self();
        }

        /**
         * Named like the outcome's getter but stores into reversed, which the outcome copies as
         * is.
         */
        public T isReversed(boolean isReversed) {
            this.reversed = isReversed;
            return self();
        }

        public T issuerApplicationData(String issuerApplicationData) {
            this.issuerApplicationData = issuerApplicationData;
            return self();
        }
        
        /**
         * Redeclared abstract to narrow the return type to the EMV outcome.
         */
        @Override
        public abstract ECLEmvCardTransactionOutcome build();

    }

}

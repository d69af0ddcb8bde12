/*
 * Every public entry point is synchronized, so processing, continuing and cancelling never overlap
 * on one processor. Each wraps the caller's listener in a forwarder over a dispatcher that
 * delivers messages through the queue. processTransaction and continueProcessingTransaction first
 * run lane-number checks, and processTransaction also runs service-fee checks. A failure is
 * reported through the wrapped listener and stops the call; otherwise the call goes to the current
 * strategy together with this processor. validateTransaction merges the tender's, the
 * transaction's and the optional account validator's errors. The account is held only through a
 * weak reference, so each read checks it for null.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLServiceFeePreference;
import com.fenterio.commerce.datatype.ECLTransactionAuthorizationResult;
import com.fenterio.commerce.datatype.ECLTransactionLevel3Info;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for transaction processors. Processing, continuing and cancelling a transaction
 * are handed to a replaceable processing strategy.
 */
abstract class TransactionProcessor implements ECLTransactionProcessorInterface {
    final private static Logger logger = LoggerFactory.getLogger(TransactionProcessor.class);

    final private static CommerceLogger commerceLogger = CommerceLogger.getLogger(logger);
    
    /**
     * addTransactionProxies passes this to the dispatcher, so listener messages are delivered
     * through it.
     */
    protected ECLDispatcher queue;

    /**
     * May be null. In that case validateTransaction merges only the tender and transaction issues.
     */
    private TransactionValidator validator;

    /**
     * Starts as TransactionStateDelegate. useDefaultStrategy and useAlternateStrategy replace it,
     * and calls made after a swap go to the new object.
     */
    private ProcessingStrategy strategy;

    protected Devices<ECLCardReaderInterface> cardReaders;   

    /**
     * get() can return null once the account is no longer strongly held, which is why each use
     * checks it.
     */
    protected WeakReference<ECLAccountInterface> accountWeakReference;    

    protected TransactionProcessor(ECLDispatcher theQueue,
                                   TransactionValidator theValidator,
                                   Devices<ECLCardReaderInterface> theCardReaders,
                                   WeakReference<ECLAccountInterface> account) {
        cardReaders = theCardReaders;
        queue = theQueue;
        validator = theValidator;
        strategy = new TransactionStateDelegate();
        accountWeakReference = account;
    }

    protected ECLDispatcher queue() {
        return queue;
    }

    protected CardReaderToTransactionListener createCardReaderToTransactionListener(Transaction theTransaction, Tender theTender, ECLTransactionProcessingListener theListener) {
        // Hands the shared card readers, this processor and the account reference to the new
        // listener along with the caller's transaction, tender and listener.
        return new CardReaderToTransactionListener(cardReaders, theListener, theTransaction, theTender, this, accountWeakReference);
    }


    @Override
    public ECLBalanceInquiryTransactionInterface createBalanceInquiryTransaction() {
        // The create methods that throw at this level give UnsupportedOperationException unless a
        // subclass overrides them.
        throw new UnsupportedOperationException();
    }

    @Override
    public ECLCurrencyTransactionInterface createLevel3SaleTransactionWithSubtotal(ECLMoney subtotal, ECLTransactionLevel3Info level3TransactionInfo) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    
    @Override
    public ECLSettleTransactionInterface createSettleTransaction() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    
    @Override
    public ECLCurrencyTransactionInterface createLevel3PreAuthTransactionWithSubtotal(ECLMoney subtotal, ECLTransactionLevel3Info level3TransactionInfo) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    
	@Override
	public ECLOctFundingTransactionInterface createOctFundingTransaction()
			throws ECLCommerceException {
		// Unlike the neighbouring create methods, this returns null instead of throwing, so
		// callers must check the result for null.
		return null;
	}    

	@Override
	public ECLCurrencyTransactionInterface createPreAuthIncrementTransactionWithSubtotal(ECLMoney subtotal, String originalPreAuthTransactionID) throws UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}


    @Override
    public synchronized ECCError cancelTransaction(ECLTransactionInterface theTransaction,
                                      ECLTenderInterface theTender,
                                      ECLTransactionProcessingListener listener) {        
		commerceLogger.trace("Cancel transaction: {}",theTransaction);
		
	    // Null arguments produce an error return and no listener callback. The casts below require
	    // the concrete Transaction and Tender types.
	    if (theTender == null || theTransaction == null) {
			return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionUnavailable);
		}    	
	
	    Transaction localTransaction = (Transaction) theTransaction;
	    ECLTransactionProcessingListener localListener = addTransactionProxies(listener);
	    // The strategy's result, possibly null, is what the caller receives.
	    return strategy.cancelTransaction(this, localTransaction, (Tender) theTender, localListener);
	}

    abstract ECCError doCancelTransaction(Transaction theTransaction,
            Tender theTender,
            ECLTransactionProcessingListener listener);

    public abstract boolean isCancelTransactionAllowed();    

    
    /**
     * The transaction's own lane number wins; the account's is used only when the transaction has
     * none. The value must be exactly eight ASCII digits, so "1234567" or "1234567a" fails. When
     * both are null, no error is reported and the lane stays null.
     */
    private ECLCommerceError checkLaneNumber(ECLTransactionInterface theTransaction, ECLTenderInterface theTender) {
    	if ((theTender==null) || (theTransaction==null)) {
			return new ECLCommerceError(ECLCommerceError.Codes.ECLIllegalArgument);
		}
    	
    	ECLAccountInterface account = accountWeakReference.get();
    	
		String transactionLaneNumber = theTransaction.getTransactionLaneNumber();
		
		if (transactionLaneNumber == null && account != null) {
			transactionLaneNumber = account.getTransactionLaneNumber();
		}
		
		if (transactionLaneNumber != null) {
			if (!transactionLaneNumber.matches("^[0-9]{8}$")) {
				return new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidLaneNumber);
			}
			// Writes the chosen value back, so a lane taken from the account becomes the
			// transaction's own.
			theTransaction.setTransactionLaneNumber(transactionLaneNumber);
		}
		
    	return null;
    }


    /**
     * FORCED_SALE counts directly. A SALE counts only when a CardTender requires a voice referral,
     * for example a SALE whose card tender reports REQUIRED. Every other type, or a non-card
     * tender, does not count.
     */
    private boolean isForceSale(ECLTransactionInterface theTransaction, ECLTenderInterface theTender) {
      if (theTransaction.getType() == ECLTransactionType.FORCED_SALE)
        return true;

      if (theTransaction.getType() != ECLTransactionType.SALE)
        return false;

      if (theTender instanceof CardTender) {
        CardTender theCardTender = (CardTender)theTender;
        return (theCardTender.getVoiceReferralRequirement() == ECLVoiceReferralRequirement.REQUIRED);
      }

      return false;

    }
    
    boolean isServiceFeeEnabled() {    	
		// Returns false when the account is gone, has no terminal configuration, or has no
		// service-fee preference.
		ECLAccountInterface account = accountWeakReference.get();

		if ((account != null)) {
			ECLTerminalConfiguration config = account.getTerminalConfiguration();
			if(config != null){
				ECLServiceFeePreference serviceFeePreference = config.getServiceFeePreference();
				if (serviceFeePreference != null) {
					return serviceFeePreference.isAllowServiceFee();
				}
			}
		}
		
		return false;
    }
    
    public void updateEmvTransaction(Transaction theTransaction,
            Tender theTender,
            ECLEmvCardTransactionOutcome transactionOutcome,
            ECLTransactionProcessingListener listener) {
        // The outcome reaches the listener unchanged, as a completion.
        listener.transactionDidComplete(theTransaction, theTender, transactionOutcome);
    }
    
    @Override
    public synchronized void processTransaction(ECLTransactionInterface theTransaction,
                                                ECLTenderInterface theTender,
                                                ECLTransactionProcessingListener listener) {
        commerceLogger.trace("Process transaction: {}",theTransaction);
        
        //set account language as default language for transaction
	  	Transaction localTransaction = (Transaction) theTransaction;
	    // A null transaction skips this step and is then caught by checkLaneNumber, which reports
	    // ECLIllegalArgument through transactionDidFail.
	    ECLAccountInterface account = accountWeakReference.get();    
	  	if(account!=null && localTransaction!=null){
	  	    localTransaction.setLanguageInformation(account.getLanguageInformation(false));
	  	    commerceLogger.trace("Process transaction: setting account language as default language for transaction {}-{}",
	          localTransaction.getLanguageInformation().getLanguageCode(), 
	          localTransaction.getLanguageInformation().getCountryCode());
	  	}
	

        // The proxies are built before any check, so failure reports are also delivered through
        // the queue.
        ECLTransactionProcessingListener localListener = addTransactionProxies(listener);       
        
        
        // Lane Number check
        ECLCommerceError error = checkLaneNumber(theTransaction, theTender);
        // A lane error ends processing here, and the strategy never sees the transaction.
        if (error != null) {
        	localListener.transactionDidFail(theTransaction, theTender, Collections.singletonList((ECCError) error));
        	return;
        }      
        
        // These rejections apply only when the account's preference allows a service fee. A
        // pre-auth type is rejected before the force-sale test runs.
        if (isServiceFeeEnabled()) {
          if (ECLTransactionType.isPreAuthBased(theTransaction.getType())) {
             // pre auth transactions not supported for service fee enabled terminals
             localListener.transactionDidFail(theTransaction, theTender, Collections.singletonList((ECCError) new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionPreAuthNotSupportedForServiceFeeEnabledTerminal)));
             return;
          }

          if (isForceSale(theTransaction, theTender)) {
             // force sales not supported for service fee enabled terminals
             localListener.transactionDidFail(theTransaction, theTender, Collections.singletonList((ECCError)new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionForceSaleNotSupportedForServiceFeeEnabledTerminal)));
             return;
          }

        }
    
        // Reached only after every check has passed.
        strategy.startTransaction(this, localTransaction,
                (Tender) theTender, localListener);
    }
    
    protected void reverseEmvTransaction(ECLTransactionInterface theTransaction,
            ECLTenderInterface theTender,
            ECLEmvCardTransactionOutcome originalOutcome,
            ECLTransactionProcessingListener listener) {
    	// Changes the caller's outcome object in place to declined with a reversal-failed error,
    	// then reports it as a completion rather than a failure.
    	originalOutcome.updateResult(ECLTransactionAuthorizationResult.DECLINED);
    	originalOutcome.setReversalError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionReversalFailed));
		listener.transactionDidComplete(theTransaction, theTender, originalOutcome);
	}      
    
    protected ECLTransactionProcessingListener addTransactionProxies(ECLTransactionProcessingListener listener) {
        // Wrap listener in a Listener Dispatcher that delivers its messages through the queue
        TransactionProcessingListenerDispatcher dispatchingListener =
        		new TransactionProcessingListenerDispatcher(listener, queue);
        
    	// Wrap the dispatching listener in a forwarding proxy
    	TransactionProcessingListenerForwarder forwardingListener = new TransactionProcessingListenerForwarder(dispatchingListener);
    	
        // Each call builds a fresh pair, so each entry point hands its own wrapped listener to the
        // strategy.
        return forwardingListener;
    }
    
    @Override
    public synchronized void continueProcessingTransaction(ECLTransactionInterface theTransaction,
                                                           ECLTenderInterface theTender,
                                                           ECLTransactionProcessingListener listener) {
        commerceLogger.trace("Continue processing transaction: {}",theTransaction);
        // Unlike processTransaction, this neither resets the language nor applies the service-fee
        // rules; only the lane check runs.
        ECLTransactionProcessingListener localListener = addTransactionProxies(listener);        
        
        Transaction localTransaction = (Transaction) theTransaction;
        
        ECLCommerceError error = checkLaneNumber(theTransaction, theTender);
        if (error != null) {
        	localListener.transactionDidFail(theTransaction, theTender, Collections.singletonList((ECCError)error));
        	return;
        }

        strategy.continueTransaction(this, localTransaction, (Tender) theTender, localListener);
    }
    
    abstract void prvProcessTransaction(Transaction theTransaction,
                                        Tender theTender,
                                        ECLTransactionProcessingListener listener);    
    
    abstract void handleExtraChargeLookup(Transaction theTransaction,
                                          Tender theTender,
                                          ECLExtraChargeLookupData extraChargeLookupData,
                                          ECLTransactionProcessingListener listener);
    
    abstract void prvContinueTransaction(Transaction theTransaction,
            Tender theTender,
            ECLTransactionProcessingListener listener);
    
    void useDefaultStrategy() {
      strategy = new TransactionStateDelegate();
    }
    
    void useAlternateStrategy() {
    	strategy = new DelegatingTransactionProcessor();
    }

    TransactionValidator getValidator() {
        return validator;
    }

    @Override
    public ECLValidationErrors validateTransaction(ECLTransactionInterface theTransaction, ECLTenderInterface theTender) {
        ECLValidationErrors transactionIssues;
        ECLValidationErrors tenderIssues;

        // A null transaction puts ECLIllegalArgument in the transaction issues and leaves the
        // tender unvalidated. A null tender with a transaction puts it in the tender issues.
        if (theTransaction != null) {
            // Validate Tender
            if (theTender != null) {
                tenderIssues = theTender.validate(theTransaction.getType());
            } else {
                tenderIssues = new ECLValidationErrors();
                tenderIssues.addErrorCode(ECLCommerceError.Codes.ECLIllegalArgument);
            }

            // Validate Transaction
            transactionIssues  = theTransaction.validate();
        } else {
            tenderIssues = new ECLValidationErrors();
            transactionIssues = new ECLValidationErrors();
            transactionIssues.addErrorCode(ECLCommerceError.Codes.ECLIllegalArgument);
        }


        if (null != getValidator()) {
            ECLValidationErrors accoutingSpecificIssues = null;
            // The account validator runs only when both arguments are non-null; otherwise only the
            // first two sets are merged.
            if (null != theTransaction && null != theTender) {
                accoutingSpecificIssues = getValidator().validate(theTransaction, theTender);
            }

            if (null != accoutingSpecificIssues) {
                // The merge order is tender, transaction, then account-specific issues.
                return ECLValidationErrors.merge(Arrays.asList(tenderIssues, transactionIssues, accoutingSpecificIssues));
            }
        }

        return ECLValidationErrors.merge(Arrays.asList(tenderIssues, transactionIssues));
    }


    /**
     * Sends the collected errors to the listener as one failure.
     */
    void notifyValidationFailed(Transaction theTransaction, ECLTenderInterface theTender, ECLValidationErrors validationErrors, ECLTransactionProcessingListener listener) {
        // Provide validation failure errors to the client.
        listener.transactionDidFail(theTransaction, theTender, validationErrors.getErrors());
    }

	@Override
	public ECCError calculateExtraCharge(ECLMoney baseAmount,
			ECLExtraChargeCalculationNotification extraChargeCalculationNotification) {			
		// Reports the operation as unsupported without calling the notification.
		return new ECLCommerceError(ECLCommerceError.Codes.ECLOperationNotSupported);
	}
}

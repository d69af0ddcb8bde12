/*
 * Wraps a transaction processing listener so that each callback except transactionProgress is
 * logged and then handed to an ECLDispatcher as a runnable that makes the same call on the wrapped
 * listener. The lambdas capture the callback's arguments, so the wrapped listener receives exactly
 * what was passed in. The one exception is transactionDidFail, whose error list first goes through
 * convertErrorsForToken. When and on which thread each runnable runs is up to the dispatcher. This
 * class only posts it, and for transactionDidComplete it also logs whether postRunnable reported
 * success.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLConnectionType;
import com.fenterio.commerce.datatype.ECLTransactionPaymentAndAccountType;
import com.fenterio.commerce.datatype.logging.CommerceLogger;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.slf4j.LoggerFactory;

/** A transaction processing listener that logs each call and posts it to the wrapped listener
	through an ECLDispatcher.
**/
class TransactionProcessingListenerDispatcher extends ECLTransactionProcessingListener {

	/**
	 * Static, so one logger is shared by every instance of the class; messages go through a
	 * CommerceLogger built around the SLF4J logger for this class.
	 */
	protected static final CommerceLogger commerceLogger = CommerceLogger.getLogger(LoggerFactory.getLogger(TransactionProcessingListenerDispatcher.class));

	/**
	 * Target of every posted runnable. The lambdas capture this object and read this field when
	 * they run, not when they are posted.
	 */
	private ECLTransactionProcessingListener listener;
	/**
	 * Receives exactly one runnable per callback through postRunnable.
	 */
	private ECLDispatcher dispatcher;

	/**
	 * Both arguments are stored as given and used on every later callback; nothing here checks
	 * them.
	 */
	TransactionProcessingListenerDispatcher(ECLTransactionProcessingListener _listener, ECLDispatcher _dispatcher) {
		listener = _listener;
		dispatcher = _dispatcher;
	}

	@Override
	public void extraChargeLookupComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final ECLExtraChargeLookupOutcome extraChargeLookupOutcome) {
		// Only the allow-extra-charge flag is logged; the outcome object itself is posted on
		// untouched.
		commerceLogger.info("extraChargeLookupComplete: result: extraChargeAllowed:{}", extraChargeLookupOutcome.isAllowExtraCharge());

		dispatcher.postRunnable(() -> listener.extraChargeLookupComplete(transaction, tender, extraChargeLookupOutcome));
	}

	@Override
	public void needsPaymentAccountTypeSelection(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final EnumSet<ECLTransactionPaymentAndAccountType> paymentAndAccountTypes, final ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		commerceLogger.info( "TransactionProcessingListenerDispatcher::needsPaymentAccountTypeSelection");
		dispatcher.postRunnable(() -> listener.needsPaymentAccountTypeSelection(transaction, tender, paymentAndAccountTypes, transactionProcessingCallbackListener));
	}

	@Override
	public void uponSearchingDevices(final EnumSet<ECLConnectionType> connectionTypes) {
		commerceLogger.info("uponSearchingDevices: connection types({}) ", connectionTypes);
		dispatcher.postRunnable(() -> listener.uponSearchingDevices(connectionTypes));
	}

	@Override
	public void transactionDidComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLTransactionOutcome outcome) {
		// Transaction, tender and outcome may each be null here; the log writes the text null in
		// place of the type name or authorization result name.
		commerceLogger.info( "transactionDidComplete: transaction({}) tender({}) result({})",  transaction==null?"null":transaction.getType().name(), tender==null?"null":tender.getType().name(), outcome!=null?outcome.getAuthorizationResult().name():"null");

		// postRunnable returns whether the runnable was accepted. Only this callback looks at that
		// result, and it is only logged, never retried.
		final boolean posted = dispatcher.postRunnable(() -> listener.transactionDidComplete(transaction, tender, outcome));

		commerceLogger.info(posted ? "TransactionProcessingListenerDispatcher posted transactionDidComplete runnable to listener" : "TransactionProcessingListenerDispatcher failed to post transactionDidComplete runnable to listener");
	}

	@Override
	public void transactionDidCancel(final ECLTransactionInterface transaction, final ECLTenderInterface tender) {
		commerceLogger.info( "transactionDidCancel: transaction({}) tender({})",  transaction==null?"null":transaction.getType().name(), tender!=null?tender.getType().name():"null");

		dispatcher.postRunnable(() -> listener.transactionDidCancel(transaction, tender));
	}

	@Override
	public void transactionDidFail(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final List<ECCError> errors) {
		// Converted before logging, so the log lines show the same errors the wrapped listener
		// will receive.
		final List<ECCError> convertedErrors = convertErrorsForToken(tender, errors);

		commerceLogger.info( "transactionDidFail: transaction({}) tender({}) errors:",  transaction==null?"null":transaction.getType().name(), tender!=null?tender.getType().name():"null");
		// One log line per error after the header line; an empty list logs only the header.
		for( ECCError e : convertedErrors )
			commerceLogger.info( "{}", e.getDebugDescription() );

		dispatcher.postRunnable(() -> listener.transactionDidFail(transaction, tender, convertedErrors));
	}

	@Override
	public void shouldProvideInformation(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
		final ECLTransactionRequirementsInterface transactionRequires, final ECLTenderRequirementsInterface tenderRequires) {
		commerceLogger.info( "shouldProvideInformation: transaction({}) tender({}) requires:",  transaction==null?"null":transaction.getType().name(), tender!=null?tender.getType().name():"null");
		// Each requirement flag that is true adds its own log line, and false flags log nothing.
		// Both requirement objects are read here on the calling thread, before the call is posted.
		if( tenderRequires.isCardDataRequired() )
			commerceLogger.info( "tender requires card data" );
		if( tenderRequires.isDigitalSignatureRequired() )
			commerceLogger.info( "tender requires signature" );
		if( tenderRequires.isEmvApplicationSelectionRequired() )
			commerceLogger.info( "tender requires EMV application selection" );
		if( tenderRequires.isTransactionPaymentTypeSelectionRequired() )
			commerceLogger.info( "tender requires payment type selection" );
		if( tenderRequires.isTransactionAccountTypeSelectionRequired() )
			commerceLogger.info( "tender requires account type selection" );
		if( tenderRequires.requiresCardReaderConfigurationSessionKeys() )
			commerceLogger.info( "tender requires Card Reader configuration of session keys" );
		if( tenderRequires.requiresSpecifyingCardPresence() )
			commerceLogger.info( "tender requires card presence specification" );
		if( transactionRequires.isTaxRequired() )
			commerceLogger.info( "transaction requires tax" );
		if( transactionRequires.isGratuityRequired() )
			commerceLogger.info( "transaction requires gratuity" );
		if( transactionRequires.isDiscountRequired() )
			commerceLogger.info( "transaction requires discount" );

		dispatcher.postRunnable(() -> listener.shouldProvideInformation(transaction, tender, transactionRequires, tenderRequires));
	}

	@Override
	public void shouldSetCardReaderToUse(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final List<String> cardReadersReadyForUse) {
		commerceLogger.info( "shouldSetCardReaderToUse: transaction({}) tender({})",  transaction==null?"null":transaction.getType().name(), tender!=null?tender.getType().name():"null");

		// The list of ready card readers is handed on as is; only the transaction and tender types
		// are logged.
		dispatcher.postRunnable(() -> listener.shouldSetCardReaderToUse(transaction, tender, cardReadersReadyForUse));
	}

	@Override
	public void transactionRequiresExtraChargeConfirmation(final ECLTransactionInterface transaction,
		final ECLTenderInterface tender, final ECLExtraChargeLookupOutcome extraChargeLookupOutcome,
		final ECLTransactionProcessingCallbackListener surchargeDecisionListener) {
		// A null outcome is logged as the text null; otherwise its extra charge type is logged.
		commerceLogger.info( "transactionRequiresExtraChargeConfirmation: {}", extraChargeLookupOutcome==null?"null":extraChargeLookupOutcome.getExtraChargeType());

		dispatcher.postRunnable(() -> listener.transactionRequiresExtraChargeConfirmation(transaction, tender, extraChargeLookupOutcome, surchargeDecisionListener));
	}

	@Override
	public void requireExtraChargeDecision(final ECLTransactionInterface transaction, final ECLTenderInterface tender,
			final ECLExtraChargeLookupOutcome extraChargeLookupOutcome,
			final ECLTransactionProcessingCallbackListener transactionProcessingCallbackListener) {
		commerceLogger.info( "requireExtraChargeDecision: {}", extraChargeLookupOutcome==null?"null":extraChargeLookupOutcome.getExtraChargeType());

		dispatcher.postRunnable(() -> listener.requireExtraChargeDecision(transaction, tender, extraChargeLookupOutcome, transactionProcessingCallbackListener));
	}

	@Override
	public void transactionProgress(final ECLTransactionProgress progress, final ECLTransactionInterface transaction, final ECLTenderInterface tender) {
		// Progress updates are posted without any log line, unlike every other callback in this
		// class.
		dispatcher.postRunnable(() -> listener.transactionProgress(progress, transaction, tender));
	}

	@Override
	public void requireAvsFieldInformation(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLAVSField eclAvsField,
			final ECLTransactionProcessingCallbackListener eclTransactionProcessingCallbackListener) {
		commerceLogger.info("requireAvsFieldInformation: {}", eclAvsField);

		dispatcher.postRunnable(() -> listener.requireAvsFieldInformation(transaction, tender, eclAvsField, eclTransactionProcessingCallbackListener));
	}

	@Override
	public void handleBinLookupComplete(final ECLTransactionInterface transaction, final ECLTenderInterface tender, final ECLBinLookupResult binLookupResult) {
		commerceLogger.info("handleBinLookupComplete");

		dispatcher.postRunnable(() -> listener.handleBinLookupComplete(transaction, tender, binLookupResult));
	}

	// For a tokenized card tender, an invalid card number error is reported as an invalid token
	private static List<ECCError> convertErrorsForToken(ECLTenderInterface tender, List<ECCError> errors) {
		// Conversion needs all three of these: a non-empty list, a CardTender, and a non-null,
		// non-empty tokenized card number. Otherwise the original list object is returned as is.
		if(!errors.isEmpty() && tender instanceof CardTender ) {
			CardTender cardTender = (CardTender)tender;
			String token = cardTender.getTokenizedCardNumber();
			if(token != null && !token.isEmpty()) {
				// A new list is built, so the caller's list is left unmodified. Example:
				// [InvalidCardNumber, other] becomes [InvalidToken, other], with the same order
				// and length.
				List<ECCError> convertedErrors = new ArrayList<>();
				for(ECCError error : errors) {
					if(error instanceof ECLCommerceError) {
						// Only ECLCommerceError entries carrying the invalid card number code are
						// replaced, each by a fresh error with the invalid token code; every other
						// error is added unchanged.
						if(((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLTransactionInvalidCardNumber) {
							convertedErrors.add(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionInvalidToken));
							continue;
						}
					}
					convertedErrors.add(error);
				}
				return convertedErrors;
			}
		}
		return errors;
	}
}

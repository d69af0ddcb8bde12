/*
 * Receives finished transport requests for one transaction and tender, and turns each into exactly
 * one listener call: transactionDidComplete with an outcome, transactionDidFail with an error, or
 * extraChargeLookupComplete. requestDone dispatches by request class. It sends EMV update requests
 * to finishUpdateRequest, sends extra charge lookups straight to completeRequest, and sends other
 * Converge requests to handleRequestError or completeRequest depending on getError.
 * completeRequest picks an outcome factory from the request class and its ssl_transaction_type
 * string. Cancellation and non-issue mark the request failed and re-enter requestDone. The
 * firstAttempt flag allows a signature request to be resent once after a transport communication
 * failure.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLCurrencyCode;
import com.fenterio.commerce.datatype.ECLExtraChargeType;

import java.util.Collections;

class TransactionResultRouter implements ECCTransportReceiver {

	/**
	 * Most paths call this without a null check; only failTransaction guards against null.
	 */
	public ECLTransactionProcessingListener listener;

    /**
     * This currency is passed to every outcome factory and to every amount set on extra charge
     * lookup outcomes.
     */
    protected ECLCurrencyCode currencyCode;

    private ECLTenderInterface tender;
    private ECLTransactionInterface transaction;
    private HttpTransport transport;

    /**
     * Stays true until a signature retry has been used or ruled out. It is shared by all signature
     * requests this router handles, so at most one resend happens per instance.
     */
    private boolean firstAttempt;

    public TransactionResultRouter(ECLTransactionProcessingListener listenerParam, ECLTransactionInterface transactionParam, ECLTenderInterface tenderParam,  ECLCurrencyCode currencyCode, HttpTransport transport) {
        this.tender = tenderParam;
        this.transaction = transactionParam;
        this.listener = listenerParam;
        this.currencyCode = currencyCode;
        this.transport = transport;
        this.firstAttempt = true;
    }

	protected void completeTransaction(ECLTransactionOutcome outcome) {
        // This is the single exit for successful and partly failed outcomes alike, so a reversal,
        // update or signature error still reports a completed transaction.
        listener.transactionDidComplete(transaction, tender, outcome);
	}

	private void handleRequestError(ConvergeBaseRequest request)
	{

        if(request instanceof EmvReverseRequest) {

            // Even on error, a reversal completes the transaction. The original outcome is merged
            // with whatever response the reverse request holds, the reversal error is attached and
            // the reverse is marked finished.
            ECLEmvCardTransactionOutcome outcome = ConvergeResponseMapper.applyReverseResult(((EmvReverseRequest) request).getOriginalOutcome(), ((EmvReverseRequest) request).response);
            outcome.setReversalError(request.getError());
            outcome.reverseFinished();

            completeTransaction(outcome);
        }

        else if (request instanceof  SignatureRequest) {
            SignatureRequest signatureRequest = (SignatureRequest)request;
            handleSignatureError(signatureRequest);
        }
        else if (request instanceof ConvergeExtraChargeLookupRequest) {

			// A failed extra charge lookup is reported as a lookup that allows no extra charge,
			// rather than as a failed transaction.
			ECLExtraChargeLookupOutcome binLookupOutcome = new ECLExtraChargeLookupOutcome.Builder()
					.allowExtraCharge(false)
					.build();

			listener.extraChargeLookupComplete(transaction, tender, binLookupOutcome);
		} else {
            // Any other request error fails the whole transaction with that single error.
            failTransaction(request.getError());
        }

		
	}

	private void failTransaction(ECCError error) {
		if (listener != null) {
			listener.transactionDidFail(transaction, tender, Collections.singletonList(error));
		}
	}
	
	private void handleSignatureError(SignatureRequest request)
	{
        if(firstAttempt)
        {
            // Trace: the first failure with ECLTransportCommunicationFailure keeps firstAttempt
            // true, so the next block clears it and resends. A second failure, or any other error
            // on the first try, goes to the else branch instead.
            ECCError error = request.getError();
            // only a transport communication failure allows a retry
            if(!(error instanceof ECLCommerceError) || !(((ECLCommerceError) error).getCode() == ECLCommerceError.Codes.ECLTransportCommunicationFailure))
            {
                firstAttempt = false;
            }
        }

        if(firstAttempt)
        {
            firstAttempt = false;
            sendSignatureRequest(request);
        }
        else
        {
			// The transaction still completes, not fails. Its original outcome carries the
			// signature error and is marked as signature sent.
			ECLTransactionOutcome outcome = request.getOriginalOutcome();
        	outcome.setSignatureError(request.getError());
        	outcome.setSignatureSent(true);
            listener.transactionDidComplete(transaction, tender, outcome);
        }	
	}
	
    public void requestDone(TransportRequest request) {
    	
        // ConvergeExtraChargeLookupRequest is tested before the ConvergeTransactionRequest branch.
        // As a result, a lookup with an error skips handleRequestError and reaches
        // completeRequest, which builds a non-allowing outcome when the response is null.
        if (request instanceof EmvUpdateRequest) {
        	finishUpdateRequest((EmvUpdateRequest)request);
        }
		else if(request instanceof ConvergeExtraChargeLookupRequest) {
			ConvergeTransactionRequest vmRequest = (ConvergeTransactionRequest)request;
			completeRequest(vmRequest);
		}
		else if (request instanceof ConvergeTransactionRequest) {
            ConvergeTransactionRequest vmRequest = (ConvergeTransactionRequest)request;
			if (vmRequest.getError() != null)
				handleRequestError(vmRequest);
			else
				completeRequest(vmRequest);
		}
        else if (request instanceof ConvergeBaseRequest) {
            ConvergeBaseRequest vmRequest = (ConvergeBaseRequest)request;
            if (vmRequest.getError() != null)
                handleRequestError(vmRequest);
            else
					completeRequest(vmRequest);
        }
        else {
        	// A request that is not a Converge request cannot be mapped, so it fails as
        	// ECLTransactionResponseWrongRecipient.
        	failTransaction(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseWrongRecipient));
		}

    }

    protected void finishUpdateRequest(EmvUpdateRequest updateRequest)
    {
        ECLEmvCardTransactionOutcome outcome = updateRequest.getOutcome();

        ECCError error = updateRequest.getError();

        if ( error != null ) {
            // An update error is only recorded on the outcome, and the outcome is still finished
            // and completed.
            outcome.setUpdateTransactionError(error);
        }

        outcome.updateFinished();

        completeTransaction( outcome );

    }

    protected void completeRequest(ConvergeBaseRequest vmRequest) {

        // These request classes carry card transactions. Within them the outcome type is chosen by
        // comparing ssl_transaction_type, ignoring case, against TransactionType names, checked in
        // the order below.
        if ((vmRequest instanceof ConvergeMagStripeCardTransactionRequest)
                || (vmRequest instanceof EmvCardTransactionRequest)
                || (vmRequest instanceof TokenizedTransactionRequest)
                || (vmRequest instanceof VoidTransactionRequest)
                || (vmRequest instanceof TransactionCompletionRequest)
                || (vmRequest instanceof TipAdjustRequest)
                || (vmRequest instanceof OctFundingRequest)
				|| (isManualKeyedRequest(vmRequest))) {
            // EMV chip sales, preauths and refunds, plus any MoneyTransferEmvRequest, get an EMV
            // outcome built from the request alone.
            if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SALE_EMVCARD.toString())
                    || vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.PREAUTH_EMVCARD.toString())
                    || vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.REFUND_DEBIT_EMV_CHIP.toString())
                    || vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.REFUND_EMV_CHIP.toString())
                    || vmRequest instanceof MoneyTransferEmvRequest) {
                //send request response without card data
                completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLEmvCardTransactionOutcome((ConvergeTransactionRequest) vmRequest, currencyCode));
            } else if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SALE_EMV_SWIPE.toString())
                    || vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.PREAUTH_EMV_SWIPE.toString())) {


					// EMV swipe types take source, card type and account type from the tender's
					// mag stripe data, and the cast assumes a CardTender. A swipe-typed request
					// that is not a MagStripeCardRequest fails as wrong recipient.
					if (vmRequest instanceof MagStripeCardRequest) {
                    CardTender readCardTender = (CardTender) tender;
                    ECLMagStripeCardData magCardData = readCardTender.getMagStripeCardData();

						completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLCardTransactionOutcome((ConvergeTransactionRequest) vmRequest, magCardData.getSource(), magCardData.getCardType(),
							magCardData.getAccountType(), ((MagStripeCardRequest)vmRequest).isFallback(), currencyCode));
					} else {
						failTransaction(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseWrongRecipient));
					}
            }
            else if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SALE_CREDITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SALE_DEBITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.STANDALONE_REFUND_CREDITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.LINKED_REFUND_CREDITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SALE_CREDITCARD_FORCE.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.LINKED_REFUND_DEBITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.STANDALONE_REFUND_GIFTCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.VOID_CREDITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.PREAUTH_COMPLETE.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.PREAUTH_DELETE.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.PREAUTH_CREDITCARD.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.TIP_ADJUST.toString()) ||
                    vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.BALANCEINQUIRY_DEBITCARD.toString()) || vmRequest instanceof MoneyTransferOctRequest
                    ) {

                //the different card types all get routed to the same response path
                ECLCardEntryType entryType = ECLCardEntryType.UNKNOWN;
                // Each value stays UNKNOWN unless one of the branches below applies. A tokenized
                // tender sets only entry TOKEN. Mag stripe data supplies all three values. A card
                // tender with its reader disabled gives CREDIT and MANUALLY_ENTERED. Otherwise
                // only the card type comes from the debit or credit flags. Example: a credit
                // tender with no mag data and the reader enabled gives CREDIT, entry UNKNOWN,
                // account UNKNOWN.
                ECLAccountType debitAccountType = ECLAccountType.UNKNOWN;
                ECLCardType cardType = ECLCardType.UNKNOWN;

                // results for manual entry don't get read card type
                if (this.tender.isTokenizedCard()) {
                    entryType = ECLCardEntryType.TOKEN;
                } else if (this.tender instanceof CardTender && this.tender.hasMagStripeData()) {
                    CardTender readCardTender = (CardTender) this.tender;

                    ECLMagStripeCardData magCardData = readCardTender.getMagStripeCardData();

                    debitAccountType = magCardData.getAccountType();
                    cardType = magCardData.getCardType();
                    entryType = magCardData.getSource();


                }else if(this.tender instanceof CardTender && ((CardTender)tender).isCardReaderDisabled()){
                    cardType = ECLCardType.CREDIT;
                    entryType = ECLCardEntryType.MANUALLY_ENTERED;
                }
                else if(this.tender.isDebitCard()) {
                    cardType = ECLCardType.DEBIT;
                }
                else if(this.tender.isCreditCard()) {
                    cardType = ECLCardType.CREDIT;
                }

                // On this path the fallback flag is always false; only the EMV swipe path passes a
                // real fallback value.
                completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLCardTransactionOutcome((ConvergeTransactionRequest) vmRequest, entryType,
                        cardType, debitAccountType, false, currencyCode));
            } else if (vmRequest instanceof OctFundingRequest) {
                // An OctFundingRequest whose type matched none of the strings above gets its own
                // outcome. Any other listed request gets a generic outcome with card.
                completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLOctFundingTransactionOutcome((ConvergeTransactionRequest) vmRequest, currencyCode));
            } else {
                completeTransaction(ECLConvergeExtension.Instance.getConvergeFactory().createECLTransactionOutcomeWithCard((ConvergeTransactionRequest) vmRequest, currencyCode));
            }
		}
        else if (vmRequest instanceof EmvReverseRequest) {
			EmvReverseRequest reverseRequest = (EmvReverseRequest) vmRequest;
			// This is the same merge as the reversal error path, but with no error attached.
			ECLEmvCardTransactionOutcome outcome = ConvergeResponseMapper.applyReverseResult(reverseRequest.getOriginalOutcome(), reverseRequest.response);
			outcome.reverseFinished();
			completeTransaction(outcome);
		}
        else if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SIGNATURE.toString())) {
            // Signature requests are recognised by their transaction type string, not their class,
            // and then cast. A non-signature request with that type would throw here.
            SignatureRequest signatureRequest = (SignatureRequest)vmRequest;
            ECLTransactionOutcome outcome = signatureRequest.getOriginalOutcome();
            outcome.setSignatureSent(true);
            completeTransaction(outcome);
        }

        else if (vmRequest instanceof ConvergeExtraChargeLookupRequest) {
			// The lookup outcome is built per lookup type. A type that is neither BIN_LOOKUP nor
			// SERVICEFEE_LOOKUP produces no listener call.
			ECLExtraChargeLookupOutcome extraChargeLookupOutcome = null;
			ConvergeExtraChargeLookupRequest extraChargeLookupRequest = (ConvergeExtraChargeLookupRequest) vmRequest;
            if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.BIN_LOOKUP.toString())) {
                // A null response, for example on a request marked failed by requestCancelled,
                // yields an outcome that allows no extra charge.
                if (vmRequest.response != null) {

	                ConvergeBinLookupResponse binLookupResponse = (ConvergeBinLookupResponse)vmRequest.response;
	                extraChargeLookupOutcome = new ECLExtraChargeLookupOutcome.Builder()
			                .extraChargeType(ECLExtraChargeType.CREDIT_SURCHARGE)
			                .allowExtraCharge(binLookupResponse.surchargeAllowed)
			                .extraChargePercent(binLookupResponse.ssl_credit_surcharge_percent)
			                .extraChargeAmount(currencyCode, binLookupResponse.ssl_credit_surcharge_amount)
			                .totalAmount(currencyCode, binLookupResponse.ssl_total_amount)
			                .baseAmount(currencyCode, binLookupResponse.ssl_amount)
			                .extraChargeAmountRequired(extraChargeLookupRequest.originalExtraChargeLookupData.isExtraChargeAmountRequired())
			                .extraChargeConfirmationOption(extraChargeLookupRequest.originalExtraChargeLookupData.getExtraChargeConfirmationOption())
			                .build();

					// For card tenders, the mapped BIN lookup result is also stored on the tender.
					if(tender.isCard()) {
						CardTender cardTender = (CardTender)tender;
						cardTender.setBinLookupResult(ConvergeResponseMapper.toBinLookupResult(binLookupResponse));
					}

                } else {
	                extraChargeLookupOutcome = new ECLExtraChargeLookupOutcome.Builder()
			                .allowExtraCharge(false)
			                .build();
                }

				listener.extraChargeLookupComplete(transaction, tender, extraChargeLookupOutcome);
            } else if (vmRequest.ssl_transaction_type.equalsIgnoreCase(TransactionType.SERVICEFEE_LOOKUP.toString())) {
				if (vmRequest.response != null) {
					ConvergeServiceFeeLookupResponse serviceFeeLookupResponse = (ConvergeServiceFeeLookupResponse) vmRequest.response;
					// A successful service fee lookup carries an ECLNone operation result. A null
					// response carries ECLTransactionResponseBad, whereas the BIN path sets no
					// operation result.
					extraChargeLookupOutcome = new ECLExtraChargeLookupOutcome.Builder()
							.extraChargeType(ECLExtraChargeType.SERVICE_FEE_P)
							.allowExtraCharge(serviceFeeLookupResponse.serviceFeeAllowed)
							.extraChargePercent(serviceFeeLookupResponse.ssl_service_fee_percent)
							.extraChargeAmount(currencyCode, serviceFeeLookupResponse.ssl_service_fee_amount)
							.extraChargeAmountRequired(extraChargeLookupRequest.originalExtraChargeLookupData.isExtraChargeAmountRequired())
							.totalAmount(currencyCode, serviceFeeLookupResponse.ssl_total_amount)
							.baseAmount(currencyCode, serviceFeeLookupResponse.ssl_amount)
							.extraChargeConfirmationOption(extraChargeLookupRequest.originalExtraChargeLookupData.getExtraChargeConfirmationOption())
							.operationResult(new ECLCommerceError(ECLCommerceError.Codes.ECLNone))
							.build();
				} else {
					extraChargeLookupOutcome = new ECLExtraChargeLookupOutcome.Builder()
							.allowExtraCharge(false)
		                .operationResult(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseBad))
							.build();
				}

				listener.extraChargeLookupComplete(transaction, tender, extraChargeLookupOutcome);
            }
		} else {
            // A request that is neither a card transaction, a reversal, a signature nor a lookup
            // fails as wrong recipient.
            failTransaction(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionResponseWrongRecipient));
        }
	}

    public void requestCancelled(TransportRequest request) {
        ECLCommerceError cancelError = new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionCanceled);
        // Converge requests are marked failed and dispatched again, so the normal per-type error
        // handling applies. For example, a cancelled signature request is not retried, because its
        // error code is ECLTransactionCanceled.
        if( request instanceof ConvergeBaseRequest) {
            ConvergeBaseRequest convergeRequest = (ConvergeBaseRequest) request;
            convergeRequest.failed(cancelError);
            requestDone(convergeRequest);
        } else {
        	failTransaction(cancelError);
        }
    }

    public void requestNotIssued(TransportRequest request, ECCError error) {
        // Unlike requestCancelled, every request type is dispatched again; a non-Converge request
        // then ends in a wrong-recipient failure.
        request.failed(error);
        requestDone(request);
    }


    protected void sendSignatureRequest(SignatureRequest request)
    {
        try {
            // The resend registers this router as the receiver again, so its result comes back
            // through requestDone. A false return completes the transaction with
            // ECLTransactionRequestBad as the signature error.
            if ( !transport.sendRequest(request, this) ) {
                ECLTransactionOutcome originalOutcome = request.getOriginalOutcome();
                originalOutcome.setSignatureError(new ECLCommerceError(ECLCommerceError.Codes.ECLTransactionRequestBad));
                listener.transactionDidComplete(transaction, tender, originalOutcome);
            }
        }
        catch (Exception e) {
            // An exception while sending is reported the same way, but with
            // ECLSignatureTransactionFailed; the transaction still completes rather than fails.
            ECLTransactionOutcome originalOutcome = request.getOriginalOutcome();
            originalOutcome.setSignatureError(new ECLCommerceError(ECLCommerceError.Codes.ECLSignatureTransactionFailed));
            listener.transactionDidComplete(transaction, tender, originalOutcome);
        }
   }

	// the manual keyed request class may be absent, so it is looked up by name
	private boolean isManualKeyedRequest(ConvergeBaseRequest request){
		boolean instanceOf = false;
		try {
			// Passing false for initialize loads the class without running its static
			// initializers. Any lookup failure is caught and leaves the result false.
			Class<?> convergeManualKeyedCardTransactionRequestClass = Class.forName("com.fenterio.commerce.ConvergeManualKeyedCardTransactionRequest",false,getClass().getClassLoader());
			if (convergeManualKeyedCardTransactionRequestClass != null) {
				instanceOf = convergeManualKeyedCardTransactionRequestClass.isInstance(request);
			}
		} catch (Exception ex) {}

		return instanceOf;

	}

}

/*
 * Builds the Converge request object for a transaction and its tender, choosing the concrete
 * request class and TransactionType from the transaction type and from how the card data was
 * captured (mag stripe, EMV, token, cash, manual key entry). createTransactionRequest dispatches
 * to one create method per transaction type, then copies shared fields such as invoice number,
 * merchant reference, note, surcharge bypass, healthcare amounts and card OAR/PS2000 data onto the
 * result. Credentials and terminal configuration come from a weakly held ConvergeAccount;
 * loadCredentials checks them and caches the configuration in a field that every request
 * constructor reads. A null return means no request could be built for that combination.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLExtraChargeType;
import com.fenterio.commerce.datatype.ECLHealthcareAmount;
import com.fenterio.commerce.datatype.ECLLanguageInformation;
import com.fenterio.commerce.datatype.ECLMoney;
import com.fenterio.commerce.datatype.ECLStringUtil;
import com.fenterio.commerce.datatype.ECLTax;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collection;

/**
 *
 * FACTORY
 *
 * The TransactionRequestFactory creates the appropriate version of the ConvergeTransactionRequest class based on the transaction and tender types.
 *
 */
class TransactionRequestFactory {

    /**
     * Assigned only by loadCredentials, even when that call then throws
     * MissingConfigurationException; until the first create call that loads credentials it is
     * null, and the EMV outcome, signature and empty-outcome builders pass whatever value it holds
     * at that moment.
     */
    private ECLTerminalConfiguration terminalConfiguration;
    /**
     * Held weakly so the factory does not keep the account reachable; once the account is
     * collected, getCredentials returns null and loadCredentials throws
     * MissingCredentialsException.
     */
    private WeakReference<ConvergeAccount> accountRef;

    public TransactionRequestFactory(ConvergeAccount account) {
        this.accountRef = new WeakReference<>(account);
    }

    public ConvergeCardLookupRequest createCardLookupRequest(CurrencyTransaction transaction, ECLCardLookupData cardLookupData) throws MissingCredentialsException, MissingVendorException, MissingConfigurationException {
        MerchantCredentials requestCredentials = loadCredentials();
        // Card lookups always use BIN_LOOKUP, whatever the lookup data contains.
        return new ConvergeCardLookupRequest(terminalConfiguration, requestCredentials, TransactionType.BIN_LOOKUP, cardLookupData, transaction);
    }

    public ConvergeTransactionRequest createExtraChargeLookupRequest(CurrencyTransaction transaction, ECLExtraChargeLookupData extraChargeLookupData) throws MissingCredentialsException, MissingVendorException, MissingConfigurationException {
        MerchantCredentials requestCredentials = loadCredentials();
        // Service fee lookups map to SERVICEFEE_LOOKUP and credit surcharge lookups to BIN_LOOKUP;
        // any other lookup type yields null, so the method returns null instead of a request.
        TransactionType transactionType = resolveExtraChargeLookupType(extraChargeLookupData.getExtraChargeLookupType());
        if (transactionType != null) {
            return new ConvergeExtraChargeLookupRequest(terminalConfiguration, requestCredentials, transactionType, extraChargeLookupData, transaction);
        }
        return null;
    }

    public ConvergeTransactionRequest createTransactionRequest(Transaction transaction, Tender tender, ECLCardReaderAttributes cardReaderAttributes) throws MissingCredentialsException, MissingVendorException, MissingConfigurationException {
        ConvergeTransactionRequest request = null;
        // Validation runs before any dispatch, so missing credentials, vendor data or
        // configuration throw here and no request is built.
        MerchantCredentials requestCredentials = loadCredentials();
        ECLTransactionType transactionType = transaction.getType();

        // Each case casts the transaction to the subclass its create method expects; a transaction
        // whose type does not match its class throws ClassCastException.
        switch(transactionType) {
        case SALE:
            request = createSaleRequest(requestCredentials, (CurrencyTransaction)transaction, tender, cardReaderAttributes);
            break;
        case VOID:
            request = createVoidRequest(requestCredentials, (VoidTransaction)transaction, tender);
            break;
        case OCT_FUNDING:
            request = createOctFundingRequest(requestCredentials, (OctFundingTransaction)transaction, tender);
            break;
        case MONEY_TRANSFER_OCT:
            request = createMoneyTransferRequest(requestCredentials, (OctMoneyTransferTransaction)transaction, tender, cardReaderAttributes);
            break;
        case STANDALONE_REFUND:
            request = createStandaloneRefundRequest(requestCredentials, (StandaloneRefundTransaction)transaction, tender, cardReaderAttributes);
            break;
        case TIP_ADJUST:
            request = createTipAdjustRequest(requestCredentials, (TipAdjustTransaction)transaction);
            break;
        case LINKED_REFUND:
            request = createLinkedRefundRequest(requestCredentials, (LinkedRefundTransaction) transaction, tender);
            break;
        case BALANCE_INQUIRY:
            request = createBalanceInquiryRequest(requestCredentials, (BalanceInquiryTransaction) transaction, tender);
            break;
        case PRE_AUTH:
            request = createPreAuthRequest(requestCredentials, (CurrencyTransaction) transaction, tender, cardReaderAttributes);
            break;
        case PRE_AUTH_INCREMENT:
            request = createPreAuthIncrementRequest(requestCredentials, (CurrencyTransaction)transaction, tender);
            break;
        case PRE_AUTH_COMPLETE:
        case PRE_AUTH_DELETE:
            // Completion and deletion share one builder, which picks PREAUTH_COMPLETE or
            // PREAUTH_DELETE from the transaction type.
            request = createPreAuthModifyRequest(requestCredentials, (PreAuthTransaction)transaction, tender);
            break;
        default:
            // Any other transaction type leaves request null, and the method returns null without
            // post-processing.
            break;
        }

        if (request != null) {
            // Copy attributes of the base transaction to the ConvergeTransactionRequest.
            if (transaction instanceof CurrencyTransaction) {
                // Merchant reference, note, surcharge bypass and healthcare amounts apply only to
                // currency transactions; void, tip adjust and other non-currency transactions skip
                // them.
                applyTransactionFields(request, (CurrencyTransaction)transaction);
            }
            String invoiceNumber = transaction.getInvoiceNumber();
            // The invoice number is copied, trimmed, only when ECLStringUtil reports it non-empty;
            // otherwise the field keeps whatever the request constructor set.
            if (!ECLStringUtil.isNullOrEmpty(invoiceNumber, true)) {
                request.ssl_invoice_number = invoiceNumber.trim();
            }

            // If the request is for a card, set the OAR and PS2000 data if we have it.
            if (tender.isCard()) {
                // The cast relies on isCard() being true only for CardTender instances.
                CardTender cardTender = (CardTender)tender;
                request.ssl_oar_data = cardTender.getOriginalAuthorizationResponseData();
                request.ssl_ps2000_data = cardTender.getPs2000Data();
            }
            // Runs after the card block and sets the lane number for card tenders; for any other
            // tender the field is explicitly cleared to null.
            request.ssl_lane_number = tender.isCard() ? transaction.getTransactionLaneNumber() : null;
        }

        return request;
    }

    // set response after signature
    public ConvergeBaseRequest createSignedEmvOutcomeRequest(SignatureImage signature, ECLEmvCardTransactionOutcome outcome) {
        // Uses the unchecked credentials from getCredentials and the cached terminal
        // configuration, so it may pass null credentials when the account is gone.
        return new EmvUpdateRequest(terminalConfiguration, getCredentials(), outcome, signature);
    }

    public ConvergeBaseRequest createEmvOutcomeRequest(ECLEmvCardTransactionOutcome outcome) {
        return new EmvUpdateRequest(terminalConfiguration, getCredentials(), outcome);
    }

    public ConvergeBaseRequest createEmptyOutcomeRequest() {
        // Carries no outcome, only configuration and credentials.
        return new EmvUpdateKeysRequest(terminalConfiguration, getCredentials());
    }

    public ConvergeBaseRequest createDeclinedEmvOutcomeRequest(ECLEmvCardTransactionOutcome outcome) {
        // Declined EMV outcomes become a reversal request, not an update.
        return new EmvReverseRequest(terminalConfiguration, getCredentials(), outcome);
    }

    /**
     * Branches are tried in a fixed order (mag stripe, EMV, tokenized, cash, disabled card reader,
     * then no card reader required by default), and the first match wins, so a tender with both
     * mag stripe and EMV data is treated as mag stripe. A tender matching no branch, or a
     * mag-stripe tender that is neither credit nor debit, returns null.
     */
    public ConvergeTransactionRequest createSaleRequest(MerchantCredentials credentials, CurrencyTransaction transaction, Tender tender, ECLCardReaderAttributes cardReaderAttributes) {
        ConvergeTransactionRequest request = null;
        if (transaction.getType() == ECLTransactionType.SALE) {
            if (tender.hasMagStripeData()) {
                TransactionType transactionType = resolveSaleType(tender);
                if (transactionType != null) {
                    // Example: a swiped credit card whose voice referral was handled and approved
                    // resolves to SALE_CREDITCARD_FORCE and gets a CreditCardForceRequest carrying
                    // the full subtotal, discount, taxes, gratuity and extra charges.
                    if (transactionType == TransactionType.SALE_CREDITCARD_FORCE) {
                        request = new CreditCardForceRequest(terminalConfiguration, credentials, transaction.getSubtotal(),
                                                             transaction.getDiscount(), transaction.getTaxes(),
                                                             transaction.getGratuity(), transaction.getExtraChargeInfo(),
                                                             transaction.getIsTaxInclusive(),  (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
                    } else if(transactionType == TransactionType.SALE_EMV_SWIPE){
                        // SALE_EMV_SWIPE, chosen for a credit card read by an EMV-capable reader
                        // without manual entry or for a debit card with EMV entry support, uses
                        // the MagStripeCardRequest class.
                        request = new MagStripeCardRequest(terminalConfiguration, credentials, TransactionType.SALE_EMV_SWIPE,
                                                           transaction.getSubtotal(), transaction.getDiscount(), transaction.getTaxes(),
                                                           transaction.getGratuity(), transaction.getExtraChargeInfo(),
                                                           transaction.getIsTaxInclusive(), (CardTender) tender, transaction.getLanguageInformation(), cardReaderAttributes);
                    }else {
                        request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, transactionType,
                                                                              transaction.getSubtotal(), transaction.getDiscount(), transaction.getTaxes(),
                                                                              transaction.getGratuity(), transaction.getExtraChargeInfo(),
                                                                              transaction.getIsTaxInclusive(), (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
                    }
                }
            } else if (tender.hasEmvData()) {
                // EMV data always maps to SALE_EMVCARD; the card type is not consulted.
                request = new EmvCardTransactionRequest(terminalConfiguration, credentials, TransactionType.SALE_EMVCARD, transaction.getSubtotal(),
                                                        transaction.getDiscount(), transaction.getTaxes(), transaction.getGratuity(),
                                                        transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(),
                                                        (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
            } else if (tender.isTokenizedCard()) {
                // The resolved type only decides whether a request is built (it must be non-null,
                // so credit or debit); the request itself is always created as SALE_CREDITCARD.
                TransactionType transactionType = resolveSaleType(tender);
                if (transactionType != null) {
                    request = new TokenizedTransactionRequest(terminalConfiguration, credentials, TransactionType.SALE_CREDITCARD, transaction, (CardTender)tender);
                }
            } else if (tender.getType() == ECLTenderType.CASH) {
                request = new CashTransactionRequest(terminalConfiguration, credentials, TransactionType.SALE_CASH, transaction.getSubtotal(),
                                                     transaction.getDiscount(), transaction.getTaxes(), transaction.getGratuity(),
                                                     transaction.getIsTaxInclusive(), (CashTender)tender, transaction.getLanguageInformation());
            } else if ((tender instanceof CardTender) && ((CardTender)tender).isCardReaderDisabled()) {
                // The manual-keyed request class is loaded reflectively, so this returns null when
                // that class cannot be loaded or constructed.
                request = createManualKeyedRequest(terminalConfiguration, credentials, TransactionType.SALE_CREDITCARD,
                                                   transaction.getSubtotal(), transaction.getDiscount(), transaction.getTaxes(),
                                                   transaction.getGratuity(), transaction.getIsTaxInclusive(),
                                                   (CardTender)tender, transaction.getLanguageInformation());
            } else if (!transaction.requireCardReaderByDefault()) {
                // Reached for card data that needs no card reader; when resolveSaleType gives
                // null, the fallback is a force sale if voice referral was approved, otherwise a
                // plain SALE_CREDITCARD.
                TransactionType transactionType = resolveSaleType(tender);
                if (transactionType == null) {
                    transactionType = isForceEligible(tender) ? TransactionType.SALE_CREDITCARD_FORCE : TransactionType.SALE_CREDITCARD;
                }
                if (transactionType == TransactionType.SALE_CREDITCARD_FORCE) {
                    request = new CreditCardForceRequest(terminalConfiguration, credentials, transaction.getSubtotal(),
                                                         transaction.getDiscount(), transaction.getTaxes(),
                                                         transaction.getGratuity(), transaction.getExtraChargeInfo(),
                                                         transaction.getIsTaxInclusive(), (CardTender) tender, transaction.getLanguageInformation(), cardReaderAttributes);
                } else {
                    request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, transactionType,
                                                                          transaction.getSubtotal(), transaction.getDiscount(),
                                                                          transaction.getTaxes(), transaction.getGratuity(),
                                                                          transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(),
                                                                          (CardTender) tender, transaction.getLanguageInformation(), cardReaderAttributes);
                }
            }

        }
        return request;
    }

    /**
     * Refunds send only the refund amount: discount, taxes and gratuity are passed as null and tax
     * inclusion as false.
     */
    public ConvergeTransactionRequest createStandaloneRefundRequest(MerchantCredentials credentials, StandaloneRefundTransaction transaction, Tender tender, ECLCardReaderAttributes cardReaderAttributes) {
        ConvergeTransactionRequest request = null;
        if (transaction.getType() == ECLTransactionType.STANDALONE_REFUND) {
            if (tender.isCard() && tender.hasEmvData()) {
                CardTender cardTender = (CardTender)tender;
                request = new EmvCardTransactionRequest(terminalConfiguration, credentials, TransactionType.REFUND_EMV_CHIP, transaction.getAmount(), null, null, null,
                                                        null, false, cardTender, transaction.getLanguageInformation(), cardReaderAttributes);
                // The early return means an EMV refund never receives the transaction note as its
                // description, unlike the other branches below.
                return request;
            } else if (tender.hasMagStripeData()) {
                TransactionType transactionType = resolveStandaloneRefundType(tender);
                if (transactionType == null) {
                    // Only credit cards have a standalone refund type, so a swiped debit or other
                    // card stops here with null.
                    return null;
                }
                request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, transactionType, transaction.getAmount(), null, null, null,
                                                                      transaction.getExtraChargeInfo(), false, (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
            } else if (tender.getType() == ECLTenderType.CASH) {
                // Cash refunds use STANDALONE_REFUND_CASH and no extra-charge information.
                request = new CashTransactionRequest(terminalConfiguration, credentials, TransactionType.STANDALONE_REFUND_CASH, transaction.getAmount(), null, null, null,
                                                     false, (CashTender)tender, transaction.getLanguageInformation());
            } else if (!transaction.requireCardReaderByDefault()) {
                request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, TransactionType.STANDALONE_REFUND_CREDITCARD,
                                                                      transaction.getAmount(), null, null, null,
                                                                      transaction.getExtraChargeInfo(), false,
                                                                      (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
            }
            if (request != null) {
                // The note is copied as-is, without the trimming applied elsewhere, and overrides
                // any description the constructor set.
                request.ssl_description = transaction.getNote();
            }
        }
        return request;
    }




    /**
     * Linked refunds refer back to the original transaction identifier, so only the amount and,
     * for some tenders, card data are sent.
     */
    public ConvergeTransactionRequest createLinkedRefundRequest(MerchantCredentials credentials, LinkedRefundTransaction transaction, Tender tender) {
		ConvergeTransactionRequest request = null;
		if (transaction.getType() == ECLTransactionType.LINKED_REFUND) {
            if (tender.isCard() && tender.hasEmvData()) {
                CardTender cardTender = (CardTender)tender;
                request = new CardReferenceRequest(terminalConfiguration, credentials, TransactionType.REFUND_EMV_CHIP, transaction.getAmount(),
                                                                      cardTender, transaction.getOriginalTransactionIdentifier(), transaction.getLanguageInformation());
            } else if (tender.isDebitCard() && !tender.hasMagStripeData()) {
                // A debit card without mag stripe data cannot be refunded by reference here, so no
                // request is built.
                request = null;
            } else {
                TransactionType transactionType = resolveLinkedRefundType(tender);

                if (transactionType == null) {
                    request = null;
                } else if (tender.isDebitCard()) {
                    // Debit refunds carry the card tender with its swiped data, while credit
                    // refunds rely on the original transaction identifier alone.
                    request = new MagStripeReferenceRequest(terminalConfiguration, credentials, transactionType, transaction.getAmount(),
                                                            (CardTender)tender, transaction.getOriginalTransactionIdentifier(), transaction.getLanguageInformation());
                } else {
                    request = new MagStripeReferenceRequest(terminalConfiguration, credentials, transactionType, transaction.getAmount(),
                                                            transaction.getOriginalTransactionIdentifier(), transaction.getLanguageInformation());
                }
            }
        }
        return request;
    }

    public ConvergeTransactionRequest createTipAdjustRequest(MerchantCredentials credentials, TipAdjustTransaction transaction) {
        ConvergeTransactionRequest request = null;
        // The tip amount must be non-null, since its currency code is read to build the request.
        ECLMoney tipAmount = transaction.getTipAmount();
        request = new TipAdjustRequest(terminalConfiguration, credentials,
                                       tipAmount.getCurrencyCode(), transaction.getLanguageInformation(),
                                       transaction.getOriginalTransactionIdentifier(),
                                       tipAmount, transaction.isIssuerVerify());
        return request;
    }

    public ConvergeTransactionRequest createBalanceInquiryRequest(MerchantCredentials credentials, BalanceInquiryTransaction transaction, Tender tender) {
        ConvergeTransactionRequest request = null;
        // Always built as a debit card balance inquiry, and the tender must be a CardTender or the
        // cast fails.
        request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, TransactionType.BALANCEINQUIRY_DEBITCARD,
                                                              (CardTender)tender, transaction.getLanguageInformation());
        return request;
    }

    /**
     * Pre-authorizations send subtotal, taxes and extra charges, never discount or gratuity, which
     * are passed as null. A tender matching no branch yields null.
     */
    public ConvergeTransactionRequest createPreAuthRequest(MerchantCredentials credentials, CurrencyTransaction transaction, Tender tender, ECLCardReaderAttributes cardReaderAttributes) {
        ConvergeTransactionRequest request = null;

        if (transaction.getType() == ECLTransactionType.PRE_AUTH) {
            if (tender.hasMagStripeData()) {
                // Swiped data that was not keyed manually becomes PREAUTH_EMV_SWIPE; manually
                // keyed data takes the plain credit card pre-auth path.
                if(!tender.isManualCardEntry()) {
                    request = new MagStripeCardRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_EMV_SWIPE,
                                                       transaction.getSubtotal(),null, transaction.getTaxes(),
                                                       null, transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(),
                                                       (CardTender) tender, transaction.getLanguageInformation(), cardReaderAttributes);
                }else {
	                request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_CREDITCARD,
	                                                                      transaction.getSubtotal(), null, transaction.getTaxes(),
	                                                                      null, transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(),
	                                                                      (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
	            }
            } else if (tender.hasEmvData()) {
                request = new EmvCardTransactionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_EMVCARD, transaction.getSubtotal(),
                                                        null, transaction.getTaxes(), null, transaction.getExtraChargeInfo(),
                                                        transaction.getIsTaxInclusive(), (CardTender)tender,
                                                        transaction.getLanguageInformation(), cardReaderAttributes);
            } else if (tender.isTokenizedCard()) {
                // Tokenized cards are always pre-authorized as credit cards, with the whole
                // transaction passed to the request.
                request = new TokenizedTransactionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_CREDITCARD, transaction, (CardTender)tender);
            } else if (!transaction.requireCardReaderByDefault()){
                request = new ConvergeMagStripeCardTransactionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_CREDITCARD,
                                                                      transaction.getSubtotal(),null, transaction.getTaxes(),
                                                                      null, transaction.getExtraChargeInfo(), transaction.getIsTaxInclusive(),
                                                                      (CardTender)tender, transaction.getLanguageInformation(), cardReaderAttributes);
            } 
        }

        return request;
    }

    /**
     * Completion sends the amount with the transaction identifier; deletion sends only the
     * identifier and the currency code of the amount, so getAmount must be non-null in both cases.
     * Other transaction types return null.
     */
    public TransactionCompletionRequest createPreAuthModifyRequest(MerchantCredentials credentials, PreAuthTransaction transaction,
                                                                   Tender tender) {
        TransactionCompletionRequest request = null;

        if (transaction.getType() == ECLTransactionType.PRE_AUTH_COMPLETE) {
            request = new TransactionCompletionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_COMPLETE,
                                                       transaction.getAmount(), transaction.getTransactionIdentifier(),
                                                       transaction.getLanguageInformation());
        } else if (transaction.getType() == ECLTransactionType.PRE_AUTH_DELETE) {
            request = new TransactionCompletionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_DELETE,
                                                       transaction.getTransactionIdentifier(),
                                                       transaction.getAmount().getCurrencyCode(), transaction.getLanguageInformation());
        }

        return request;
    }

    public TransactionCompletionRequest createPreAuthIncrementRequest(MerchantCredentials credentials, CurrencyTransaction transaction, Tender tender) {
        TransactionCompletionRequest request = null;

        if (transaction.getType() == ECLTransactionType.PRE_AUTH_INCREMENT) {
            // The increment refers to the original transaction and adds subtotal and taxes; the
            // tender must be a CardTender.
            request = new TransactionCompletionRequest(terminalConfiguration, credentials, TransactionType.PREAUTH_INCREMENT,
                                                       transaction.getOriginalTransactionIdentifier(), transaction.getSubtotal(),
                                                       transaction.getTaxes(), transaction.getIsTaxInclusive(),
                                                       (CardTender)tender, transaction.getLanguageInformation());
        }

        return request;
    }

    public VoidTransactionRequest createVoidRequest(MerchantCredentials credentials, VoidTransaction transaction, ECLTenderInterface tender) {
        VoidTransactionRequest request = null;

        if (transaction.getType() == ECLTransactionType.VOID) {
            // Every void is sent as VOID_CREDITCARD, whatever the tender, and only the currency
            // code of the amount is used.
            request = new VoidTransactionRequest(terminalConfiguration, credentials, TransactionType.VOID_CREDITCARD,
                                                 transaction.getTransactionIdentifier(), transaction.getAmount().getCurrencyCode(),
                                                 transaction.getLanguageInformation());
        }

        return request;
    }

    public OctFundingRequest createOctFundingRequest(MerchantCredentials credentials, OctFundingTransaction transaction, ECLTenderInterface tender) {
        OctFundingRequest request = null;
        if (transaction.getType() == ECLTransactionType.OCT_FUNDING) {
            // The funding request carries no amount or card data, only configuration, credentials
            // and language.
            request = new OctFundingRequest(terminalConfiguration, credentials, TransactionType.OCT_FUNDING, transaction.getLanguageInformation());
        }
        return request;
    }

    public ConvergeTransactionRequest createMoneyTransferRequest(MerchantCredentials credentials, OctMoneyTransferTransaction transaction, ECLTenderInterface tender, ECLCardReaderAttributes cardReaderAttributes) {
        ConvergeTransactionRequest request = null;
        if (transaction.getType() == ECLTransactionType.MONEY_TRANSFER_OCT) {
            // Only card tenders with EMV or mag stripe data produce a request, EMV being checked
            // first; any other tender returns null.
            if (tender.isCard()) {
                if (tender.hasEmvData()) {
                    request = new MoneyTransferEmvRequest(terminalConfiguration, credentials, transaction.getAmount(),
                                                          (CardTender)tender, transaction.getLanguageInformation(),
                                                          transaction.getOctRefNumber(), cardReaderAttributes);
                } else if (tender.hasMagStripeData()) {
                    request = new MoneyTransferOctRequest(terminalConfiguration, credentials, transaction.getAmount(),
                                                          (CardTender)tender, transaction.getLanguageInformation(),
                                                          transaction.getOctRefNumber(), cardReaderAttributes);
                }
            }
        }
        return request;
    }

    // set response after signature
    public ConvergeBaseRequest createFullOutcomeRequest(SignatureImage signature, ECLTransactionOutcome outcome) {
        // Like the EMV outcome builders, this uses unchecked credentials and the cached terminal
        // configuration.
        return new SignatureRequest(terminalConfiguration, getCredentials(), signature, outcome);
    }

    /**
     * Checks run in a fixed order, so the exception type shows the first failing group: absent
     * account or empty merchant ID, user ID or PIN give MissingCredentialsException, empty vendor
     * ID, app name or version give MissingVendorException, and configuration without country or
     * currency code gives MissingConfigurationException. A field counts as empty when it is null
     * or has length zero.
     */
    private MerchantCredentials loadCredentials() throws MissingCredentialsException, MissingVendorException, MissingConfigurationException {
        MerchantCredentials requestCredentials;
        requestCredentials = getCredentials();
        if (requestCredentials == null) {
            throw new MissingCredentialsException();
        } else if (requestCredentials.getMerchantId() == null || requestCredentials.getMerchantId().getLength() == 0 ||
                   requestCredentials.getUserId() == null || requestCredentials.getUserId().getLength() == 0 ||
                   requestCredentials.getPin() == null || requestCredentials.getPin().getLength() == 0) {
            throw new MissingCredentialsException();
        } else if (requestCredentials.getVendorId() == null || requestCredentials.getVendorId().getLength() == 0 ||
                   requestCredentials.getVendorAppName() == null || requestCredentials.getVendorAppName().getLength() == 0 ||
                   requestCredentials.getVendorAppVersion() == null || requestCredentials.getVendorAppVersion().getLength() == 0) {
            throw new MissingVendorException();
        }
        // get the terminal config used by the requests
        terminalConfiguration = getTerminalConfiguration();
        if (terminalConfiguration == null || terminalConfiguration.getCountryCode() == null ||
            terminalConfiguration.getCurrencyCode() == null) {
            throw new MissingConfigurationException();
        }
        return requestCredentials;
    }

    private MerchantCredentials getCredentials() {
        ConvergeAccount actualAccount = accountRef.get();
        if (actualAccount == null) {
            return null;
        }
        
        // A new credentials object is requested from the account on every call, so changes to the
        // account appear in later requests.
        return actualAccount.createCredentials();
    }

    private ECLTerminalConfiguration getTerminalConfiguration() {
        ECLTerminalConfiguration terminalConfiguration = null;
        ConvergeAccount actualAccount = accountRef.get();
        if (actualAccount != null) {
            terminalConfiguration = actualAccount.getTerminalConfiguration();
        }
        return terminalConfiguration;
    }

    private boolean isForceEligible(Tender tender) {
        // Both flags must be true: a voice referral that was handled but declined is not
        // force-eligible, and non-card tenders never are.
        return (tender instanceof CardTender) && ((CardTender)tender).isVoiceReferralHandled() && ((CardTender)tender).isVoiceReferralApproved();
    }

    private boolean isNotEmvCardReader(ECLCardReaderAttributes cardReaderAttributes) {
        // A null attributes object is treated the same as a reader without EMV support.
        return (null == cardReaderAttributes || ! cardReaderAttributes.isEmvCardReader());
    }

    private static boolean  isManualEntry(Tender tender) {
        // A null tender counts as not manually entered.
        return (tender != null) && tender.isManualCardEntry();
    }

    private boolean isNonCardReaderEntry(Tender tender) {
        boolean nonCardReaderEntry = true;
        if (tender != null && tender instanceof CardTender) {
            CardTender cardTender = (CardTender)tender;
            // Defaults to true for null or non-card tenders; for a card tender it is true exactly
            // when EMV entry is not supported.
            nonCardReaderEntry = (false == cardTender.isEmvEntrySupported());
        }

        return nonCardReaderEntry;
    }

    /**
     * Example: a credit card with no approved voice referral, EMV entry supported and not keyed
     * manually resolves to SALE_EMV_SWIPE; the same card keyed manually resolves to
     * SALE_CREDITCARD. Debit cards skip the force and manual-entry checks, and tenders that are
     * neither credit nor debit return null.
     */
    private TransactionType resolveSaleType(Tender tender) {
        TransactionType transactionType = null;

        if (tender.isCreditCard()) {
            if (isForceEligible(tender)) {
                transactionType = TransactionType.SALE_CREDITCARD_FORCE;
            } else if (isNonCardReaderEntry(tender) ||
                        isManualEntry(tender)) {
                transactionType = TransactionType.SALE_CREDITCARD;
            } else {
                transactionType = TransactionType.SALE_EMV_SWIPE;
            }

        } else if (tender.isDebitCard()) {
            if (isNonCardReaderEntry(tender)) {
                transactionType = TransactionType.SALE_DEBITCARD;
            }else {
            	transactionType = TransactionType.SALE_EMV_SWIPE;
            }
        }

        return transactionType;
    }

    private TransactionType resolveStandaloneRefundType(Tender tender) {
        TransactionType transactionType = null;

        if (tender.isCreditCard()) {
            transactionType = TransactionType.STANDALONE_REFUND_CREDITCARD;
        }

        return transactionType;
    }

    private TransactionType  resolveLinkedRefundType(Tender tender) {
        TransactionType transactionType = null;

        if (tender.isCreditCard()) {
            transactionType = TransactionType.LINKED_REFUND_CREDITCARD;
        } else if (tender.isDebitCard()) {
            transactionType = TransactionType.LINKED_REFUND_DEBITCARD;
        }

        return transactionType;
    }

    private TransactionType resolveExtraChargeLookupType(ECLExtraChargeType extraChargeLookupType) {
        TransactionType transactionType = null;

        // Both service fee variants share one lookup type, and any type without a case returns
        // null.
        switch(extraChargeLookupType) {
        case SERVICE_FEE_A:
        case SERVICE_FEE_P:
            transactionType = TransactionType.SERVICEFEE_LOOKUP;
            break;
        case CREDIT_SURCHARGE:
            transactionType = TransactionType.BIN_LOOKUP;
            break;
        default:
            break;
        }

        return transactionType;
    }

    private ConvergeTransactionRequest createManualKeyedRequest(ECLTerminalConfiguration terminalConfiguration, MerchantCredentials credentials,
                                                                TransactionType transactionType, ECLMoney subTotal,
                                                                ECLMoney discount, Collection<ECLTax> taxes,
                                                                ECLMoney gratuity, boolean isTaxInclusive,
                                                                CardTender tender, ECLLanguageInformation transactionLanguage) {
        ConvergeTransactionRequest request = null;

        // Returns an instance of the manual keyed request class if the binary contains it,
        // otherwise null.
        try {
            // The initialize flag is false, so the class is located through this class's loader
            // without running its static initializers.
            Class<?> convergeManualKeyedCardTransactionRequestClass = Class.forName("com.fenterio.commerce.ConvergeManualKeyedCardTransactionRequest", false, this.getClass().getClassLoader());
            if (convergeManualKeyedCardTransactionRequestClass != null) {
                // The constructor must have exactly these parameter types in this order;
                // getDeclaredConstructor throws if no such constructor exists.
                Constructor<?> convergeManualKeyedCardTransactionRequestConstructor = convergeManualKeyedCardTransactionRequestClass.getDeclaredConstructor(ECLTerminalConfiguration.class, MerchantCredentials.class, TransactionType.class, ECLMoney.class, ECLMoney.class, Collection.class, ECLMoney.class, boolean.class, CardTender.class, ECLLanguageInformation.class);
                request = (ConvergeTransactionRequest) convergeManualKeyedCardTransactionRequestConstructor.newInstance(terminalConfiguration, credentials, transactionType, subTotal, discount, taxes, gratuity, isTaxInclusive, tender, transactionLanguage);
            }
        } catch (Exception e) {
            // caller will return null if request is null
        }

        // Any failure to find, access or invoke the constructor is caught above, so this returns
        // null and the sale produces no request.
        return request;
    }

    /**
     * Each healthcare component is copied only when present; absent components leave the matching
     * request field as the constructor set it, and a null healthcare amount changes nothing.
     */
    protected void applyHealthcareAmounts(ConvergeTransactionRequest request, CurrencyTransaction transaction) {
        ECLHealthcareAmount healthcareAmount = transaction.getHealthcareAmount();

        if (healthcareAmount != null) {
            ECLMoney otcAmount = healthcareAmount.getOverTheCounterAmount();
            if (otcAmount != null) {
                request.ssl_otc_amount = otcAmount.getAmount();
            }

            ECLMoney prescriptionAmount = healthcareAmount.getPrescriptionAmount();
            if (prescriptionAmount != null) {
                request.ssl_prescription_amount = prescriptionAmount.getAmount();
            }

            ECLMoney clinicAmount = healthcareAmount.getClinicAmount();
            if (clinicAmount != null) {
                request.ssl_clinic_other_amount = clinicAmount.getAmount();
            }

            ECLMoney dentalAmount = healthcareAmount.getDentalAmount();
            if (dentalAmount != null) {
                request.ssl_dental_amount = dentalAmount.getAmount();
            }

            ECLMoney visionAmount = healthcareAmount.getVisionAmount();
            if (visionAmount != null) {
                request.ssl_vision_amount = visionAmount.getAmount();
            }

            ECLMoney transitAmount = healthcareAmount.getTransitAmount();
            if (transitAmount != null) {
                request.ssl_transit_amount = transitAmount.getAmount();
            }

        }
    }

    private void applyTransactionFields(ConvergeTransactionRequest request, CurrencyTransaction transaction) {
        String mtr = transaction.getMerchantTransactionReference();
        if (!ECLStringUtil.isNullOrEmpty(mtr, true)) {
            // Copied trimmed, only when non-empty per ECLStringUtil.
            request.ssl_merchant_txn_id = mtr.trim();
        }

        String note = transaction.getNote();
        if (!ECLStringUtil.isNullOrEmpty(note, true)) {
            // Overrides any description set by the request constructor, but only when the note is
            // non-empty.
            request.ssl_description = note.trim();
        }

        // Assigning the transaction's value before applyCreditSurchargeBypass matters: the next
        // call may turn it into "Y", and reversing the order would overwrite that adjustment.
        request.ssl_bypass_credit_surcharge = transaction.getBypassCreditSurcharge();
        applyCreditSurchargeBypass(request);

        applyHealthcareAmounts(request, transaction);
    }

    private void applyCreditSurchargeBypass(ConvergeTransactionRequest request) {
        // Example: a SALE whose transaction gives "N" and whose request has no surcharge amount
        // ends with "Y"; with a surcharge amount set, or for a PREAUTH_INCREMENT, the "N" is kept.
        // A value already "Y" is never changed.
        if (!"Y".equals(request.ssl_bypass_credit_surcharge)) {
           if ((request.ssl_credit_surcharge_amount == null) && (request.transactionType != TransactionType.PREAUTH_INCREMENT)) {
               request.ssl_bypass_credit_surcharge = "Y";
           }
        }
    }
}

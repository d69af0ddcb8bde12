/*
 * Settings and in-transaction answers for paying by card. It sets the allowed card and entry types
 * along with the token, AVS, partial approval and duplicate check options. The EMV application,
 * payment type and account type selections each have a getter for the allowed choices, a getter
 * and setter for the choice, and a cancel method. Voice referral and signature verification are
 * each settled by one of two setters that mark them handled.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.datatype.ECLAVSField;
import com.fenterio.commerce.datatype.ECLAccountType;
import com.fenterio.commerce.datatype.ECLEmvApplication;
import com.fenterio.commerce.datatype.ECLPaymentType;
import com.fenterio.commerce.datatype.ECLSignatureOption;
import com.fenterio.commerce.datatype.ECLTriState;

import java.util.EnumSet;
import java.util.List;

/**
 * Payment by card: the card types and entry modes allowed, signature and voice referral handling,
 * EMV application, payment and account type selection, and token options.
 */
public interface ECLCardTenderInterface extends ECLTenderInterface {

    void setAllowedCardTypes(EnumSet<ECLCardType> cardTypes);

    void setAllowedCardEntryTypes(EnumSet<ECLCardEntryType> cardEntryTypes);

    /**
     * Marks a voice referral as required.
     */
    void requiresVoiceReferral();

    /**
     * The approved variant carries authorizationCode, and the denied variant takes no argument.
     */
    void setVoiceReferralHandledAndApproved(String authorizationCode);

    void setVoiceReferralHandledAndDenied();

    boolean isPartialApprovalAllowed();

    void setPartialApprovalAllowed(boolean partialApprovalAllowed);

    ECLSignatureData getDigitalSignature();

    void setDigitalSignature(ECLSignatureData signature);

    void cancelSignature();

    void setSignatureVerificationHandledAndVerified();

    void setSignatureVerificationHandledAndUnverified();

    void setSignatureOption(ECLSignatureOption signatureOption);

    boolean isGenerateToken();

    void setGenerateToken(boolean generateToken);

    boolean isAddToken();

    void setAddToken(boolean addToken);

    void setTokenizedCardNumber(String tokenizedCardNumber);

    /**
     * The only token setter declared to throw ECLCommerceException.
     */
    void setTokenExpirationDate(String tokenExpirationDate) throws ECLCommerceException;

    void setOriginalAuthorizationResponseData(String originalAuthorizationResponseData);

    void setPs2000Data(String ps2000Data);

    /**
     * Uses ECLTriState rather than a boolean.
     */
    ECLTriState getCardPresent();

    void setCardPresent(ECLTriState cardPresent);

    void setRequiredAvsFields(EnumSet<ECLAVSField> requiredAvsFields);

    boolean isBypassDuplicationTransactionCheckOnCardReader();

    void setBypassDuplicationTransactionCheckOnCardReader(boolean bypassDuplicationTransactionCheckOnCardReader);

    List<ECLEmvApplication> getEmvApplications();

    ECLEmvApplication getSelectedEmvApplication();

    void setSelectedEmvApplication(ECLEmvApplication emvApplication);

    void cancelEmvApplicationSelection();

    /**
     * The same EnumSet type that cardReaderNeedsPaymentTypeSelection receives.
     */
    EnumSet<ECLPaymentType> getTransactionPaymentTypesAllowed();

    ECLPaymentType getTransactionPaymentTypeSelected();

    void setTransactionPaymentTypeSelected(ECLPaymentType paymentType);

    void cancelTransactionPaymentTypeSelection();

    /**
     * The same EnumSet type that cardReaderNeedsAccountTypeSelection receives.
     */
    EnumSet<ECLAccountType> getTransactionAccountTypesAllowed();

    ECLAccountType getTransactionAccountTypeSelected();

    void setTransactionAccountTypeSelected(ECLAccountType accountType);

    void cancelTransactionAccountTypeSelection();
}

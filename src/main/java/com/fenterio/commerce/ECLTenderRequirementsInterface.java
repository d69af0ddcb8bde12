package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

/**
 * What a tender still needs before the transaction can go on: card data, a signature, a voice
 * referral, an EMV application, payment or account type, session keys, card presence or AVS data.
 */
public interface ECLTenderRequirementsInterface {

    boolean isDigitalSignatureRequired();

    ECLDimension getMinimumDigitalSignatureSize();

    boolean isCardDataRequired();

    String getVoiceReferralPhoneNumber();

    ECLVoiceReferralRequirement getRequiresVoiceReferral();

    ECLSignatureVerificationRequirement getRequiresSignatureVerification();

    boolean canCancelSignature();

    boolean isEmvApplicationSelectionRequired();

    ECLEmvApplicationSelectionRequirement getEmvApplicationSelectionRequirement();

    boolean isTransactionPaymentTypeSelectionRequired();

    ECLPaymentTypeSelectionRequirement getPaymentTypeSelectionRequirement();

    boolean isTransactionAccountTypeSelectionRequired();

    ECLAccountTypeSelectionRequirement getAccountTypeSelectionRequirement();

    ECCError getLastSignatureError();

    ECCError getLastVoiceReferralError();

    boolean requiresSpecifyingCardPresence();

    boolean requiresCardReaderConfigurationSessionKeys();

    ECLCardReaderConfigurationSessionKeysRequirement getCardReaderConfigurationSessionKeysRequirement();

    boolean requiresAvs();
}

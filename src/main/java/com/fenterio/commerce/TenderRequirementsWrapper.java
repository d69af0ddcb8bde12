/*
 * Wraps another tender-requirements object so that two of its answers can be suppressed locally.
 * Every query goes to the delegate except isDigitalSignatureRequired and isCardDataRequired, which
 * return false while the matching block flag is set. Flags start cleared, so a new wrapper answers
 * exactly as its delegate until setBlockCardData or setBlockDigitalSignature is called with true.
 */
package com.fenterio.commerce;

import com.fenterio.commerce.common.ECCError;

import java.util.EnumSet;

class TenderRequirementsWrapper implements ECLTenderRequirementsInterface {
    private ECLTenderRequirementsInterface delegate;
    /**
     * Holds the block flags currently set; as an EnumSet, adding a flag twice changes nothing and
     * removing an absent one does nothing.
     */
    private EnumSet<BlockFlag> blockFlags;


    private enum BlockFlag {
        BlockCardDataRequired,
        BlockDigitalSignature
    }

    TenderRequirementsWrapper(ECLTenderRequirementsInterface tenderRequires) {
        delegate = tenderRequires;
        blockFlags = EnumSet.noneOf(BlockFlag.class);
    }

    /**
     * Adds the flag for true and removes it for false, so a later call with false undoes an
     * earlier block.
     */
    private void setFlag(boolean value, BlockFlag block) {
        if (value) {
            blockFlags.add(block);
        } else {
            blockFlags.remove(block);
        }
    }

    void setBlockCardData(boolean blockCardDataRequired) {
        setFlag(blockCardDataRequired, BlockFlag.BlockCardDataRequired);
    }

    void setBlockDigitalSignature(boolean blockDigitalSignature) {
        setFlag(blockDigitalSignature, BlockFlag.BlockDigitalSignature);
    }

    @Override
    public boolean isDigitalSignatureRequired() {
        // The block is checked before the delegate is asked, so a blocked query returns false even
        // when the delegate is null.
        if (blockFlags.contains(BlockFlag.BlockDigitalSignature)) {
            return false;
        }
        return delegate.isDigitalSignatureRequired();
    }

    @Override
    public ECLDimension getMinimumDigitalSignatureSize() {
        // Passed on even while signatures are blocked; the block affects only
        // isDigitalSignatureRequired.
        return delegate.getMinimumDigitalSignatureSize();
    }

    @Override
    public boolean isCardDataRequired() {
        // Blocking card data changes only this answer; requiresSpecifyingCardPresence and the
        // other queries still come from the delegate.
        if (blockFlags.contains(BlockFlag.BlockCardDataRequired)) {
            return false;
        }
        return delegate.isCardDataRequired();
    }

    @Override
    public String getVoiceReferralPhoneNumber() {
        return delegate.getVoiceReferralPhoneNumber();
    }

    @Override
    public ECLVoiceReferralRequirement getRequiresVoiceReferral() {
        return delegate.getRequiresVoiceReferral();
    }

    @Override
    public ECLSignatureVerificationRequirement getRequiresSignatureVerification() {
        // The signature verification requirement is passed on unchanged even while the digital
        // signature block is set.
        return delegate.getRequiresSignatureVerification();
    }

    @Override
    public boolean canCancelSignature() {
        return delegate.canCancelSignature();
    }

    @Override
    public boolean isEmvApplicationSelectionRequired() {
        return delegate.isEmvApplicationSelectionRequired();
    }

    @Override
    public ECLEmvApplicationSelectionRequirement getEmvApplicationSelectionRequirement() {
        return delegate.getEmvApplicationSelectionRequirement();
    }

    @Override
    public boolean isTransactionPaymentTypeSelectionRequired() {
        return delegate.isTransactionPaymentTypeSelectionRequired();
    }

    @Override
    public ECLPaymentTypeSelectionRequirement getPaymentTypeSelectionRequirement() {
        return delegate.getPaymentTypeSelectionRequirement();
    }

    @Override
    public boolean isTransactionAccountTypeSelectionRequired() {
        return delegate.isTransactionAccountTypeSelectionRequired();
    }

    @Override
    public ECLAccountTypeSelectionRequirement getAccountTypeSelectionRequirement() {
        return delegate.getAccountTypeSelectionRequirement();
    }

    @Override
    public ECCError getLastSignatureError() {
        return delegate.getLastSignatureError();
    }

    @Override
    public ECCError getLastVoiceReferralError() {
        return delegate.getLastVoiceReferralError();
    }

    @Override
    public boolean requiresSpecifyingCardPresence() {
        return delegate.requiresSpecifyingCardPresence();
    }

    @Override
    public boolean requiresCardReaderConfigurationSessionKeys() {
        return delegate.requiresCardReaderConfigurationSessionKeys();
    }

    @Override
    public ECLCardReaderConfigurationSessionKeysRequirement getCardReaderConfigurationSessionKeysRequirement() {
        return delegate.getCardReaderConfigurationSessionKeysRequirement();
    }

    @Override
    public boolean requiresAvs() {
        return delegate.requiresAvs();
    }
}

package com.fenterio.commerce;

/**
 * Whether a tender still needs a voice referral.
 */
public enum ECLVoiceReferralRequirement {
    NOT_REQUIRED,
    REQUIRED
}

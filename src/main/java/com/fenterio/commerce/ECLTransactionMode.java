package com.fenterio.commerce;

/**
 * Whether a chip transaction runs on the chip or fell back to the swipe.
 */
public enum ECLTransactionMode {
    ICC_MODE,
    ICC_FALLBACK_TO_SWIPE_MODE
}

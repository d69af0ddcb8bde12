package com.fenterio.commerce;

/**
 * Optional features a card reader may offer.
 */
public enum ECLCardReaderOption {
    GRATUITY,
    SIGNATURE,
    DISPLAYLESS
}

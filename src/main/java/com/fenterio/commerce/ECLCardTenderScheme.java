package com.fenterio.commerce;

/**
 * The card scheme (brand) reported by the host for a card tender.
 */
public enum ECLCardTenderScheme {
    VISA,
    MASTERCARD,
    AMEX,
    DISCOVER,
    DINERS,
    JCB,
    CHINA_UNION_PAY,
    MAESTRO,
    PAYPAL,
    GIFT_CARD,
    MBNA,
    CARTE_BLANC,
    CARTE_BLEUE,
    DK12,
    LASER,
    RPS,
    STYLE,
    VOYAGER,
    WEX,
    CITY_OF_OTTOWA,
    TORONTO_PARKING_AUTHORITY,
    UNKNOWN
}

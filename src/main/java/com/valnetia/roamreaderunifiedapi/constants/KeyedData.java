/*
 * Seven choices of which card data to collect and how it is entered.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum KeyedData {
    AllDataSwipeOrKeyed, ExceptCVVSwipeOrKeyed, ExceptCVVChipOrSwipeOrKeyed, OnlyCVV, OnlyCVVFourDigitsAllowed, AllDataKeyedOnly, ExceptCVVKeyedOnly
}

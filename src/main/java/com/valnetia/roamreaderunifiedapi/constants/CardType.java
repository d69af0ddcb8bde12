/*
 * Card read methods: magnetic stripe, contact EMV, or contactless EMV.
 */
package com.valnetia.roamreaderunifiedapi.constants;

public enum CardType {
    MagneticStripe, ContactEMV, ContactlessEMV
}
